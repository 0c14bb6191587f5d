/*
 * Keeps the app's single logged-in account and builds or tears down the set of per-account
 * managers around it. The account id is persisted in default MMKV, and on construction the saved
 * account is reloaded from the common database, made current and activated. Login and register
 * pass the server result through syncWhenLogin. That method releases any previous account, stores
 * the new one with its token, rebuilds every manager through setCurrent and connects the socket.
 * Logout only releases state, while cancel also deletes the account's storage. EventBus events
 * about version, device, network and app activity trigger update dialogs, forced logout and socket
 * reconnects.
 */
package com.velrito.witty.manager.account

import com.velrito.api_tools.SZAPITool
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.getAppVersionName
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.isUrl
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.common.util.Keychain
import com.velrito.witty.common.util.L
import com.velrito.witty.db.CommonDatabase
import com.velrito.witty.db.Database
import com.velrito.witty.manager.chat.MessageManager
import com.velrito.witty.manager.chat.SessionManager
import com.velrito.witty.manager.course.CourseManager
import com.velrito.witty.manager.family.FamilyManager
import com.velrito.witty.manager.moment.MomentManager
import com.velrito.witty.manager.notice.NoticeManager
import com.velrito.witty.manager.other.PushCenter
import com.velrito.witty.manager.other.RefreshCenter
import com.velrito.witty.manager.silenttask.SilentTasker
import com.velrito.witty.manager.wallet.ShoppingCart
import com.velrito.witty.manager.wallet.WalletManager
import com.velrito.witty.model.account.AccountInfo
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.account.getFolderPath
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.net.hasNetwork
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.UrlProvider
import com.velrito.witty.net.http.cancel
import com.velrito.witty.net.http.login
import com.velrito.witty.net.http.logout
import com.velrito.witty.net.http.quickLogin
import com.velrito.witty.net.http.register
import com.velrito.witty.net.http.response.LoginResultModel
import com.velrito.witty.net.http.response.UpdateNotice
import com.velrito.witty.net.websocket.WSResponseHandler
import com.velrito.witty.net.websocket.core.WSRequestProvider
import com.tencent.mmkv.MMKV
import java.io.File
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The constructor is private, so the only instance is the one created by the nested Singleton
 * object and exposed as INSTANCE.
 */
class AccountManager private constructor() {
    companion object {
        /**
         * Event actions posted on EventBus. WILL_CHANGE is posted at the start of setCurrent,
         * DID_CHANGED after a successful login sync, and LOGOUT after logout, cancel or a forced
         * device logout.
         */
        const val EVENT_CURRENT_ACCOUNT_WILL_CHANGE = "event_current_account_will_change"
        const val EVENT_CURRENT_ACCOUNT_DID_CHANGED = "event_current_account_did_changed"
        const val EVENT_CURRENT_ACCOUNT_INFO_CHANGED = "event_current_account_info_changed"
        const val EVENT_CURRENT_ACCOUNT_LOGOUT = "event_current_account_logout"

        private const val TAG = "AccountManager"

        val INSTANCE: AccountManager = Singleton.value
    }

    private object Singleton {
        val value = AccountManager()
    }

    // 当前的account
    var currentAccount: AccountModel? = null
        private set
    /**
     * True only when the persisted id is longer than five characters. After release the id is "",
     * so this is false and connectSocket stops early.
     */
    val hasAccount: Boolean
        get() = currentId.length > 5
    /**
     * Reads and writes default MMKV on every access, so the id survives process restarts. A
     * missing key reads as "".
     */
    internal var currentId: String
        get() = mmkv.decodeString("AccountManager/currentId") ?: ""
        private set(value) {
            mmkv.encode("AccountManager/currentId", value)
        }
    // 当前的urlProvider
    var currentUrlProvider: UrlProvider? = null
        private set
    // 当前的familyManager
    var currentFamilyManager: FamilyManager? = null
        private set
    // 当前的courseManager
    var currentCourseManager: CourseManager? = null
        private set
    // 当前的sessionManager
    var currentSessionManager: SessionManager? = null
        private set
    // 当前的messageManager
    var currentMessageManager: MessageManager? = null
        private set
    // 当前的momentManager
    var currentMomentManager: MomentManager? = null
        private set
    // 当前的deviceManager
    var currentDevice: DeviceManager? = null
        private set
    // 当前的silentTasker
    var currentSilentTasker: SilentTasker? = null
        private set
    // 当前的walletManager
    var currentWalletManager: WalletManager? = null
        private set
    // 当前的购物车
    var currentShoppingCart: ShoppingCart? = null
        private set
    // 当前的noticeManager
    var currentNoticeManager: NoticeManager? = null
        private set
    // 当前的refreshCenter
    var currentRefreshCenter: RefreshCenter? = null
        private set
    // 当前的Socket
    var currentSocket: WSRequestProvider<WSResponseHandler>? = null
        private set
    // 数据库
    val db: CommonDatabase = Database.INSTANCE.common

    private val mmkv: MMKV by lazy { MMKV.defaultMMKV() }

    /**
     * Stored in default MMKV under a fixed key rather than per account. releaseCurrentAccount
     * overwrites it with "" instead of removing the key.
     */
    var childPassword: String?
        get() = mmkv.decodeString("AccountManager/childPassword")
        set(value) {
            mmkv.encode("AccountManager/childPassword", value)
        }

    /**
     * Runs once, when INSTANCE is first created. The account is restored only if the persisted id
     * matches a stored record. EventBus registration comes last, so onEventBus cannot fire before
     * the restore finishes.
     */
    init {
        // 恢复上次登录的账号
        db.getAccountById(currentId)?.let {
            setCurrent(it)
            activeCurrentAccount()
        }
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Delivered on the main thread. The version event passes null for a non-String payload,
        // and updateInvalidVersion ignores null. The device event expects obj1 to be an Int.
        when (event.action) {
            "event_current_version_invalid" -> updateInvalidVersion(event.obj1 as? String)
            "event_current_device_invalid" -> logoutInvalidDevice(event.obj1 as Int)
            "event_network_changed" -> connectSocket()
            "event_application_active" -> connectSocket()
        }
    }

    /**
     * Accepts only an account with a non-empty id and a non-null token, and returns false with no
     * side effects otherwise. On success it stamps loginTime, replaces the database row, saves the
     * token under "<id>.token" and makes the account current.
     */
    private fun sync(account: AccountModel): Boolean {
        if (account.id.isEmpty()) return false
        val token = account.token
        if (token != null) {
            account.loginTime = getTrueTime(Date())
            db.insertOrReplace(account)
            Keychain.set("${account.id}.token", token)
            setCurrent(account)
            return true
        } else {
            return false
        }
    }

    /**
     * Creates a fresh manager set for the account but does not deinit the existing one, so callers
     * release first. syncWhenLogin does this; at startup in init the fields are still null.
     */
    private fun setCurrent(account: AccountModel) {
        EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_WILL_CHANGE))
        // Must be written before initAccountStore and the manager constructors below, because all
        // of them take currentId.
        currentId = account.id
        currentAccount = account
        // 添加account文件
        addFolder(account)
        // 初始化account的db
        Database.INSTANCE.initAccountStore(currentId)
        // 注册http-sdk的config
        val token = Keychain.string("${currentId}.token")
        // With no stored token, the SDK is registered with the device id for this account instead.
        SZAPITool.registerApp(currentId, token ?: DeviceManager.deviceId(currentId))
        // 注册各种manager
        currentUrlProvider = UrlProvider(currentId)
        currentFamilyManager = FamilyManager(currentId)
        currentCourseManager = CourseManager(currentId)
        currentSessionManager = SessionManager(currentId)
        currentMessageManager = MessageManager(currentId)
        currentMomentManager = MomentManager(currentId)
        currentDevice = DeviceManager(currentId)
        currentSilentTasker = SilentTasker(currentId)
        currentWalletManager = WalletManager(currentId)
        currentNoticeManager = NoticeManager(currentId)
        currentShoppingCart = ShoppingCart(currentId)
        currentRefreshCenter = RefreshCenter(currentId)
        currentSocket = WSRequestProvider(currentId)

        L.i(TAG, "当前账号: $currentId, 设备id: ${currentDevice?.deviceId}")
        L.i(TAG, "当前主目录: ${currentAccount?.getFolderPath() ?: "error"}")
    }

    /**
     * Called after setCurrent both at startup and after a successful login sync. It opens the
     * socket and starts the wallet manager.
     */
    private fun activeCurrentAccount() {
        // 连接Socket
        connectSocket()
        // 激活钱包管理器
        currentWalletManager?.active()
    }

    /**
     * Clears the persisted id, so hasAccount turns false, then deinits and nulls each manager. It
     * also deletes every account row from the common database, so the next launch has nothing to
     * restore. Per-account files and MMKV data are kept; destroyCurrentAccount removes those.
     */
    internal fun releaseCurrentAccount() {
        currentId = ""
        currentAccount = null
        childPassword = ""
        // socket的释放
        currentSocket?.clean(true)
        // currentUrlProvider的释放
        currentUrlProvider?.deinit()
        currentUrlProvider = null
        // currentFamilyManager的释放
        currentFamilyManager?.deinit()
        currentFamilyManager = null
        // currentCourseManager的释放
        currentCourseManager?.deinit()
        currentCourseManager = null
        // currentSessionManager的释放
        currentSessionManager?.deinit()
        currentSessionManager = null
        // currentMessageManager的释放
        currentMessageManager?.deinit()
        currentMessageManager = null
        // currentMomentManager的释放
        currentMomentManager?.deinit()
        currentMomentManager = null
        // currentRefreshCenter的释放
        currentRefreshCenter?.deinit()
        currentRefreshCenter = null
        // currentDevice的释放
        currentDevice?.deinit()
        currentDevice = null
        // currentSilentTasker的释放
        currentSilentTasker?.deinit()
        currentSilentTasker = null
        // currentWalletManager的释放
        currentWalletManager?.deinit()
        currentWalletManager = null
        // currentNoticeManager的释放
        currentNoticeManager?.deinit()
        currentNoticeManager = null
        // currentShoppingCart的释放
        currentShoppingCart?.deinit()
        currentShoppingCart = null
        // socket
        // 除去注册的各种回调
        currentSocket?.deinit()
        currentSocket = null
        // 除去noti相关配置
        PushCenter.INSTANCE.clean()
        // 删除当前的api申请的config
        SZAPITool.unregisterApp()

        db.deleteAllAccounts()
    }

    /**
     * Must run before releaseCurrentAccount, which it calls last. After release, currentId is ""
     * and currentAccount is null, so the MMKV file names and the folder path could no longer be
     * built.
     */
    internal fun destroyCurrentAccount() {
        // 删除MMKV对应的id
        MMKV.mmkvWithID(currentId).clearAll()
        // Deletes the per-account MMKV file and its .crc companion inside filesDir/mmkv.
        File(appContext.filesDir, "mmkv/$currentId").delete()
        File(appContext.filesDir, "mmkv/$currentId.crc").delete()
        mmkv.removeValueForKey("AccountManager/currentId")
        mmkv.removeValueForKey("AccountManager/setupClass/$currentId")
        // 删除账号的数据库
        Database.INSTANCE.account?.destroy()
        Database.INSTANCE.account = null
        // 设备对应的目录删除
        currentAccount?.let { File(it.getFolderPath()).deleteRecursively() }
        // 释放当前账号参数
        releaseCurrentAccount()
    }

    /**
     * Creates the account folder, including missing parents, only when it does not already exist.
     */
    private fun addFolder(account: AccountModel) {
        val folderFile = File(account.getFolderPath())
        if (!folderFile.exists()) {
            folderFile.mkdirs()
        }
    }

    /**
     * With no network it disconnects even when there is no account. Otherwise it needs an account.
     * It is re-run on every network change and app activation.
     */
    private fun connectSocket() {
        if (!hasNetwork) {
            currentSocket?.disconnect()
            return
        }
        if (!hasAccount) return

        // deviceId and appVersion are captured here, and the URI-change listener below keeps
        // reusing these values. Example: id "a1b2c3", device "d9" gives
        // "<socketUri>?id=a1b2c3&deviceId=d9&os=ANDROID&version=<versionName>".
        val deviceId = currentDevice?.deviceId ?: "noneid"
        val appVersion = appContext.getAppVersionName()

        currentUrlProvider?.sync(true) {
            // Connect and update are posted to the global DispatchQueue, so the callback returns
            // without waiting on the socket.
            DispatchQueue.global.postRunnable {
                currentSocket?.connect("$it?id=${currentId}&deviceId=${deviceId}&os=ANDROID&version=${appVersion}")
            }
        }
        currentUrlProvider?.setSocketUriChanged {
            DispatchQueue.global.postRunnable {
                currentSocket?.update("$it?id=${currentId}&deviceId=${deviceId}&os=ANDROID&version=${appVersion}")
            }
        }
    }

    /**
     * Returns without showing anything for a null, empty or non-URL link.
     */
    private fun updateInvalidVersion(url: String?) {
        if (url.isNullOrEmpty() || !url.isUrl()) return
        val updateNotice = UpdateNotice().apply {
            link = url
            content = "你的应用版本已失效，请更新到最新版"
            count = -1
        }
        appContext.showUpdateDialog(
            updateNotice
        )
    }

    /**
     * Releases the account locally without a server logout call. The Int from the event is passed
     * unchanged to handleLoginInvalid.
     */
    private fun logoutInvalidDevice(result: Int) {
        // 账号清除
        releaseCurrentAccount()
        // 发送通知
        EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_LOGOUT))
        // 提示界面
        appContext.handleLoginInvalid(result)
    }

    /**
     * Logs out on the server with this account's device id. Local state is released only on
     * success, and the LOGOUT event is skipped when post is false. With an account, completion
     * runs on Main with the failure text. Without one, it runs immediately on the caller's thread.
     */
    fun logout(scope: CoroutineScope, post: Boolean = true, completion: (Boolean, String?) -> Unit) {
        currentAccount?.let {
            val deviceId = DeviceManager.deviceId(it.id)
            ApiHelper.INSTANCE.logout(scope, deviceId) { result ->
                withContext(Dispatchers.Main) {
                    if (result.isSuccess) {
                        // 账号清除
                        releaseCurrentAccount()
                        // 发送通知
                        if (post) {
                            EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_LOGOUT))
                        }
                    }
                    completion(result.isSuccess, result.failure?.localizedDescription)
                }
            }
        } ?: kotlin.run {
            completion(false, "未登录")
        }
    }

    /**
     * Same flow as logout, but a successful server cancel destroys the account's local data and
     * always posts LOGOUT.
     */
    fun cancel(scope: CoroutineScope, completion: (Boolean, String?) -> Unit) {
        currentAccount ?: run {
            completion(false, "未登录")
            return
        }
        ApiHelper.INSTANCE.cancel(scope) { result ->
            withContext(Dispatchers.Main) {
                if (result.isSuccess) {
                    // 数据删除
                    destroyCurrentAccount()
                    // 发送通知
                    EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_LOGOUT))
                }
                completion(result.isSuccess, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * Completion codes: 1 means logged in and synced. 0 means the server succeeded but
     * syncWhenLogin returned false (no account or no token). -1 means failure, with a message.
     */
    fun login(
        scope: CoroutineScope,
        phone: String?,
        code: String?,
        jcode: String?, // 一键登录的code
        completion: (Int, String?, List<InviteModel>?, String?) -> Unit
    ) {
        val handle: suspend (ApiResult<LoginResultModel>) -> Unit = { result ->
            if (result.isSuccess) {
                if (syncWhenLogin(result.success)) {
                    // 开始login
                    currentSessionManager?.welcome()
                    withContext(Dispatchers.Main) {
                        completion(
                            1,
                            result.success?.phone,
                            result.success?.invites,
                            null
                        )
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        completion(
                            0,
                            result.success?.phone,
                            result.success?.invites,
                            null
                        )
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    completion(-1, null, null, result.failure?.localizedDescription)
                }
            }
        }
        // jcode takes precedence over phone and code. If jcode is null and either phone or code is
        // null, nothing is requested and completion is never called.
        if (jcode != null) {
            ApiHelper.INSTANCE.quickLogin(
                scope,
                jcode,
                handle
            )
        } else if (phone != null && code != null) {
            // Re-logging into the current phone reports -1 on Main without a network call.
            if (phone == currentAccount?.phone) {
                scope.launch(Dispatchers.Main) {
                    completion(-1, phone, null, "这个账号已经登录")
                }
                return
            }
            // A new random device id is sent on each attempt. syncWhenLogin stores the id the
            // server returns.
            val deviceId = UUID.randomUUID().toString()
            ApiHelper.INSTANCE.login(
                scope,
                phone,
                code,
                deviceId,
                handle
            )
        }
    }

    fun register(
        scope: CoroutineScope,
        phone: String,
        info: AccountInfo,
        completion: (Boolean, List<InviteModel>?, String?) -> Unit
    ) {
        val deviceId = UUID.randomUUID().toString()
        ApiHelper.INSTANCE.register(
            scope,
            phone,
            info,
            deviceId
        ) {
            // Server failure and sync failure both report the fixed message, and the server's own
            // error text is not passed on.
            if (it.isSuccess && syncWhenLogin(it.success)) {
                // 开始login
                currentSessionManager?.welcome()
                withContext(Dispatchers.Main) {
                    completion(true, it.success?.invites, null)
                }
            } else {
                withContext(Dispatchers.Main) {
                    completion(false, null, "注册失败")
                }
            }
        }
    }

    /**
     * Returns true only when the result has an account that sync accepts.
     */
    internal fun syncWhenLogin(loginResult: LoginResultModel?): Boolean {
        // 设置deviceId相关
        val accountId = loginResult?.id
        val deviceId = loginResult?.deviceId
        // Stored before the account check, so it applies even when the result has no account.
        if (accountId != null && deviceId != null) {
            DeviceManager.setDeviceId(deviceId, accountId)
        }
        return loginResult?.account?.let {
            // The previous account is released before sync runs. If sync then rejects the new
            // account, for example because its token is null, no account remains current.
            releaseCurrentAccount()
            // Only on success are family and wallet data seeded from the login result, push
            // prepared, the socket activated and DID_CHANGED posted.
            sync(it).apply {
                if (this) {
                    familyManager.sync(loginResult.families, loginResult.currentChild, loginResult.invites)
                    walletManager.sync(loginResult.wallet)
                    PushCenter.INSTANCE.preparePush(it.id)
                    activeCurrentAccount()
                    EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_DID_CHANGED))
                }
            }
        } ?: false
    }

    /**
     * Disconnects socketProvider and unregisters from EventBus, so the subscriber stops receiving
     * events.
     */
    fun deinit() {
        socketProvider.disconnect()
        EventBus.getDefault().unregister(this)
    }
}
