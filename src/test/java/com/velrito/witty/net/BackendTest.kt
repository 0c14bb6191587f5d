package com.velrito.witty.net

import com.velrito.host.HostApplication
import com.velrito.witty.manager.account.accountManager
import com.velrito.stub.backend.BackendServer
import com.velrito.stub.backend.StubProtocol
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.HandlerPoster
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs the backend stand-in in this JVM on a free loopback port and points the app's hosts at it.
 */
@Config(application = HostApplication::class)
abstract class BackendTest {

    lateinit var server: BackendServer

    @Before
    fun startBackend() {
        server = BackendServer.start(BackendServer.Options().apply {
            port = 0
            wsPort = 0
        })
        System.setProperty(StubProtocol.BACKEND_PROPERTY, server.baseUrl())
        resetMainThreadPoster()
        // the app fetched its certificate as it started, before this backend ran: it fetches this one's
        SecurityPolicy.INSTANCE.reset()
    }

    /**
     * Robolectric empties the main looper after each test: EventBus's main-thread poster may have lost its
     * message there and, waiting for it, would hand no later event to the main thread. Its posts were the
     * earlier test's: they are dropped.
     */
    /** What the teacher's app does (the backend stand-in's teacher side): a plain JSON POST. */
    protected fun teacher(action: String, body: String) {
        val c = URL(server.baseUrl() + "/teacher/" + action).openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(200, c.responseCode)
        c.inputStream.close()
    }

    private fun resetMainThreadPoster() {
        val poster = EventBus::class.java.getDeclaredField("mainThreadPoster").apply { isAccessible = true }
            .get(EventBus.getDefault()) as HandlerPoster
        synchronized(poster) {
            val queue = HandlerPoster::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(poster)
            val poll = queue.javaClass.getDeclaredMethod("poll").apply { isAccessible = true }
            while (poll.invoke(queue) != null) Unit
            HandlerPoster::class.java.getDeclaredField("handlerActive").apply { isAccessible = true }.setBoolean(poster, false)
        }
    }

    @After
    fun stopBackend() {
        // the app's singletons outlive a test in Robolectric's sandbox: sign this phone out locally
        if (accountManager.hasAccount) {
            accountManager.destroyCurrentAccount()
        }
        BackendServer.stop()
    }
}
