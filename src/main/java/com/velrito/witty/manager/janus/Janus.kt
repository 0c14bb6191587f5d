/*
 * Keeps one Janus session and a set of plugin handles on top of a request provider, and routes
 * each outgoing message through them. send first gets a session id, running create when it is
 * missing, then a handle id for the given handler, running attach when it is missing. It adds both
 * ids to a copy of the parameters and issues the request, clearing the handle or the session and
 * resending on codes 459 and 458. Polled messages go to the handler registered under the sender
 * id, or else to every attached handler of the same plugin. Timeouts, code 458 and each reopening
 * of the socket run handleReset. locker guards the attached map and the handle ids, and two
 * semaphores allow one create at a time and one attach at a time per handler.
 */
package com.velrito.witty.manager.janus

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.janus.network.JanusError
import com.velrito.witty.manager.janus.network.JanusRequestProvider
import com.velrito.witty.manager.janus.network.JanusResponse
import com.velrito.witty.manager.janus.network.result.CreateSessionResult
import com.velrito.witty.net.websocket.core.WSState
import java.util.concurrent.Semaphore

class Janus(val url: String) {

    companion object {
        /**
         * Passed to send's failure callback when no usable session id exists even after create has
         * run.
         */
        val INVALID_SESSION_ID = JanusError(code = 995, description = "invalid session id")
        val INVALID_HANDLE_ID = JanusError(code = 994, description = "invalid handle id")
    }

    /**
     * Read and written only through sessionId, which takes locker.
     */
    private var _sessionId: String? = null

    /**
     * Null means no session. createInternal sets it, while handleReset and a 458 response clear
     * it.
     */
    private var sessionId: String?
        get() = synchronized(locker) {
            return@synchronized _sessionId
        }
        set(value) = synchronized(locker) {
            _sessionId = value
        }

    /**
     * The init block touches this first, so the provider exists from construction on.
     */
    internal val requestProvider: JanusRequestProvider by lazy { JanusRequestProvider(url) }

    private val locker = Any()
    /**
     * Has a single permit, so concurrent sends that all lack a session queue here and share the
     * one session the first create makes.
     */
    private val createLocker = Semaphore(1)

    /**
     * Keys are the ids returned by attach. Incoming events are matched to them through
     * response.sender, and every change happens under locker.
     */
    var attached = HashMap<String, JanusHandler>()
        private set

    /**
     * Invoked at the end of every handleReset, after each attached handler has been reset.
     */
    var needReset: (() -> Unit)? = null

    init {
        requestProvider.handlePoll = handleWSResponse@{ response ->
            when (response.janus) {
                "event",
                "hangup",
                "slowlink",
                "media",
                -> {
                    // If the sender is not registered, the plugin-name fallback below may deliver
                    // one event to several handlers of that plugin.
                    val handler = synchronized(locker) { attached[response.sender] };
                    if (handler != null) {
                        handler.handleEvent(response);
                    } else {
                        val plugin = response.plugindata?.get("plugin") as? String;
                        if (plugin != null) {
                            // Iterates over a copy taken under locker, so the lock is not held
                            // while handlers run, and a handler that changes attached does not
                            // disturb the loop.
                            synchronized(locker) { HashMap(attached) }.forEach {
                                if (it.value.plugin.plugin == plugin) {
                                    it.value.handleEvent(response);
                                }
                            }
                        }
                    }
                }
                "timeout" -> {
                    handleReset();
                }
                "error" -> {
                    val errorCode = response.error?.code;
                    if (errorCode == 458) { //session not found, need reconnect
                        handleReset()
                    }
                }
                else -> {
                }
            }
        }
        requestProvider.statusChanged = { state ->
            if (state == WSState.OPEN) {
                // Runs on each transition to OPEN, on the socket's thread before the requests that
                // waited for the connection go out. It drops the current session, so the next send
                // creates a new one (posted to the main thread, it could drop the session just
                // created on the new socket, and the request waiting for it failed).
                handleReset()
            }
        }
    }

    /**
     * handlePoll is cleared first, so messages that arrive while the provider shuts down are
     * ignored.
     */
    fun deinit() {
        requestProvider.handlePoll = {}
        requestProvider.stopKeepAlive()
        requestProvider.deinit()
    }

    /**
     * Forgets the handle only locally, with no request to the server. The next send for this
     * handler attaches it again.
     */
    fun reset(handler: JanusHandler?) {
        val handleId = handler?.handleId ?: return
        synchronized(locker) {
            attached.remove(handleId)
            handler.handleId = null
        }
    }

    /**
     * The session is cleared before the callbacks run, so any send they make creates a new
     * session. The attached map itself is left as it is.
     */
    internal fun handleReset() {
        sessionId = null;
        var handlers = synchronized(locker) { HashMap(attached) }
        handlers.forEach {
            it.value.handleReset()
        }
        needReset?.invoke()
    }

    /**
     * create and attach post their work to DispatchQueue.global, because the internal versions
     * block on semaphores.
     */
    fun create(completion: (JanusError?) -> Unit) {
        DispatchQueue.global.postRunnable {
            createInternal(completion)
        }
    }

    fun attach(handler: JanusHandler, completion: (JanusError?) -> Unit) {
        DispatchQueue.global.postRunnable {
            attachInternal(handler, completion)
        }
    }

    fun detach(handler: JanusHandler, completion: (JanusError?) -> Unit) {
        // A handler without a handle id has nothing to detach, so it completes successfully
        // without any request.
        val handleId = handler.handleId ?: return completion(null);
        val parameter = hashMapOf(
            "janus" to "detach",
            "plugin" to handler.plugin
        )
        // Because the handler is passed, send adds its handle_id. Only on success is the entry
        // removed from attached.
        send(
            parameter,
            handler,
            success = {
                synchronized(locker) {
                    attached.remove(handleId)
                }
                completion(null)
            }, failure = { error ->
                completion(error)
            })
    }

    private fun createInternal(completion: (JanusError?) -> Unit) {
        try {
            createLocker.acquire();
        } catch (e: Exception) {
        }
        // This check comes after acquiring the permit, so a caller that waited while another
        // caller created the session completes at once without a second create.
        if (sessionId != null) {
            completion(null);
            createLocker.release()
            return;
        }
        val parameter = hashMapOf(
            "janus" to "create"
        )
        // The request has no session_id. The new id is read by serializing data to JSON and
        // parsing that as CreateSessionResult.
        requestProvider.request(parameter, completion = { result ->
            var session: CreateSessionResult? = null
            val data = result.value as? JanusResponse
            if (data != null) {
                val json = data.data?.toJson();
                if (json != null) {
                    session = json.fromJson(CreateSessionResult::class.java)
                }
            }
            if (session != null) {
                sessionId = session?.id;
                // Keep-alive is started for the newly created session.
                requestProvider.keepAlive(session?.id!!)
            }
            createLocker.release();
            completion(result.failure)
        })
    }

    private fun attachInternal(handler: JanusHandler, completion: (JanusError?) -> Unit) {
        try {
            // This per-handler semaphore makes parallel sends for a handler that is not yet
            // attached produce a single attach.
            handler.handleLocker.acquire();
        } catch (e: Exception) {
        }
        // Checked again after acquiring, the same pattern as in createInternal.
        val handleId = synchronized(locker) { handler.handleId }
        if (handleId != null) {
            completion(null)
            handler.handleLocker.release();
            return;
        }
        val parameter = hashMapOf(
            "janus" to "attach",
            "plugin" to handler.plugin.plugin
        )
        // The handler is passed as null because it has no handle yet, so only session_id is added.
        send(parameter, null, success = { result ->
            val data = result.data
            val json = data?.toJson()
            val session: CreateSessionResult? =
                if(data != null && json != null) json.fromJson(CreateSessionResult::class.java) else null
            if (session != null) {
                synchronized(locker) {
                    // Registered under the returned id, which is the key that event routing
                    // compares with response.sender.
                    attached[session.id] = handler;
                    handler.handleId = session.id
                }
                handler.handleLocker.release();
                completion(null)
            } else {
                handler.handleLocker.release();
                completion(null)
            }
        }, failure = { error ->
            handler.handleLocker.release();
            completion(error)
        })
    }

    fun send(
        parameter: Any,
        handler: JanusHandler? = null,
        success: (JanusResponse) -> Unit,
        failure: (JanusError) -> Unit
    ) {
        // Turns any serializable object into a map through a JSON round trip. If that yields null,
        // the method returns without calling either callback.
        val hashMap =
            parameter.toJson().fromJson(object : TypeToken<HashMap<String, Any>>() {}) ?: return
        send(hashMap, handler, success, failure);
    }

    fun send(
        parameter: HashMap<String, Any>,
        handler: JanusHandler? = null,
        success: (JanusResponse) -> Unit,
        failure: (JanusError) -> Unit
    ) {
        // The session comes before the handle because attach is itself a send that needs a
        // session.
        provideSessionId { sid, error ->
            if (error != null) {
                failure(error)
                return@provideSessionId
            }
            if (sid == null) {
                failure(INVALID_SESSION_ID)
                return@provideSessionId
            }
            provideHandleId(handler) { hid, error ->
                if (error != null) {
                    failure(error)
                    return@provideHandleId
                }
                // The caller's map is copied, so the retries below resend it without the ids added
                // here and fetch fresh ones.
                var realParameter = parameter.clone() as HashMap<String, Any>
                realParameter["session_id"] = sid
                if (hid != null) {
                    realParameter["handle_id"] = hid
                }

                this.requestProvider.request(realParameter) { result ->
                    var realValue = result.value;
                    if (realValue is JanusResponse) {
                        val error = realValue.error?.code
                        if (error == 459) { // handle not found, reattach and retry
                            // reset drops the handle id, so the resend goes through
                            // provideHandleId and attaches again.
                            this.reset(handler)
                            this.send(parameter, handler, success, failure)
                        } else if (error == 458) { //session not found, need reconnect
                            sessionId = null
                            this.send(parameter, handler, success, failure)
                        } else {
                            // Any other response is passed to success, including one with a
                            // different error code.
                            success(realValue)
                        }
                    } else if (realValue is JanusError) {
                        failure(realValue)
                    }
                }
            }
        }
    }

    /**
     * Ids are stored as strings and converted with jInt. For example, "12345" gives 12345, while
     * "0" gives null and sends the call into create. createInternal then finds the session set and
     * completes without an error, so the second read is null and send reports INVALID_SESSION_ID.
     */
    private fun provideSessionId(completion: (Long?, JanusError?) -> Unit) {
        val test = this.sessionId?.jInt
        if (test != null) {
            completion(test, null)
            return
        }
        this.create { error ->
            val test = this.sessionId?.jInt
            completion(test, error)
        }
    }

    internal fun provideHandleId(
        handler: JanusHandler?,
        completion: (Long?, JanusError?) -> Unit
    ) {
        // Without a handler the request is session-level: the completion gets no id and no error,
        // so no handle_id is added.
        if (handler == null) {
            completion(null, null)
            return
        }
        val test = handler.handleId?.jInt
        if (test != null) {
            completion(test, null)
            return
        }
        // The id is read again once attach completes. If it is still missing, completion receives
        // null along with attach's error.
        this.attach(handler, completion = { error ->
            val test = handler.handleId?.jInt
            completion(test, error)
        })
    }
}

/** The string parsed as a Janus id; unparseable or zero values yield null. */
val String.jInt: Long?
    get() {
        // For example, "00" parses to 0 and is dropped, while "-5" yields -5.
        return this.toLongOrNull()?.takeIf { it != 0L }
    }
