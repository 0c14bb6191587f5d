/*
 * In the main process only, this application class runs startup setup: crash reporting,
 * certificate loading, push, MMKV storage, a promotion activity report and NTP time sync. It also
 * tracks foreground state and the resumed activity. Process start and stop events flip foreground
 * and post activation or passivation events over EventBus. Login redirects, family invite dialogs
 * and the update dialog all need the resumed activity; while none is resumed, each retries on the
 * main queue every 1500 ms. Invites are queued and shown one at a time.
 */
package com.velrito.witty

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.velrito.push.PushAgent
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.impl.SimpleActivityLifecycleCallbacks
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.common.util.L
import com.velrito.witty.manager.account.AuthResult
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.other.PromotionCenter
import com.velrito.witty.manager.other.PushCenter
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.net.SecurityPolicy
import com.velrito.witty.net.http.response.UpdateNotice
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.dialog.UpdateVersionDialog
import com.velrito.witty.view.login.LoginActivity
import com.instacart.library.truetime.TrueTime
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV

import kotlinx.coroutines.GlobalScope

import org.greenrobot.eventbus.EventBus

open class WittyApplication : Application(), LifecycleObserver {

    companion object {
        private const val TAG = "WittyApplication"
        /**
         * This is assigned only in onCreate of the main process, and reading it before assignment
         * throws.
         */
        lateinit var appContext: WittyApplication
            private set
    }

    var foreground = false

    /**
     * Holds the activity between its resume and its pause, and is null otherwise.
     */
    var frontActivity: Activity? = null

    override fun onCreate() {
        //if child process return
        val currentProcessName = getProcessName(android.os.Process.myPid())
        // Secondary processes have a different process name, so they return before super.onCreate
        // and skip all initialization.
        if (packageName != currentProcessName) {
            return
        }
        super.onCreate()
        appContext = this
        registerActivityLifecycleCallbacks(object : SimpleActivityLifecycleCallbacks() {
            override fun onActivityResumed(activity: Activity) {
                frontActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // Pause clears the reference before the next activity resumes, so it is briefly
                // null during transitions.
                frontActivity = null
            }
        })
        // Process-wide start and stop events call onStart and onStop below, independent of
        // individual activities.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        initialize()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        L.d(TAG, "WITTY FOREGROUND")
        foreground = true
        EventBus.getDefault().post(Event("event_application_active"))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        L.d(TAG, "WITTY BACKGROUND")
        foreground = false
        EventBus.getDefault().post(Event("event_application_passive"))
    }

    private fun initialize() {
        L.init(this)
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        SecurityPolicy.INSTANCE.loadCert()
        PushAgent.INSTANCE.init(this) {
            accountManager.currentAccount?.id?.let { PushCenter.INSTANCE.preparePush(it) }
        }
        MMKV.initialize(this)
        PromotionCenter.INSTANCE.sendActive()
        // Network time setup does network I/O, so it runs on the global queue. A failure is
        // swallowed and leaves TrueTime uninitialized.
        DispatchQueue.global.postRunnable({
            try {
                TrueTime.build()
                        .withNtpHost("ntp1.aliyun.com")
                        .initialize()
            } catch (e: Exception) {

            }
        })
    }


    /**
     * Matches the pid against the running app processes. It returns null if the service or the
     * process list is missing, or if no entry matches.
     */
    private fun getProcessName(pid: Int): String? {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        activityManager?.runningAppProcesses?.let { processes ->
            for (process in processes) {
                if (process.pid == pid) {
                    return process.processName
                }
            }
        }
        return null
    }

    fun handleLoginInvalid(result: Int) {
        // With no resumed activity, the call reschedules itself after 1500 ms and keeps retrying
        // until an activity resumes.
        frontActivity.let {
            if (it != null) {
                LoginActivity.launch(it, if (result == 0) AuthResult.getError(result) else null)
            } else {
                DispatchQueue.main.postDelayed({
                    handleLoginInvalid(result)
                }, 1500L)
            }
        }
    }

    /**
     * Holds pending invites in arrival order. The head is the invite whose dialog is showing, and
     * it is removed only after a successful reply.
     */
    internal var inviteQueue = arrayListOf<InviteModel>()

    fun handleInvites(invites: List<InviteModel>) {
        if (invites.isEmpty()) {
            return
        }
        val wasEmpty = inviteQueue.isEmpty()
        inviteQueue.addAll(invites)
        // A dialog opens only when the queue was empty beforehand. For example, with one invite
        // showing, adding two more shows nothing now; they appear one by one after each dismissal.
        if (wasEmpty) inviteQueue.firstOrNull()?.let { showInviteDialog(it) }
    }

    private fun showInviteDialog(invite: InviteModel) {
        frontActivity.let {
            if (it != null) {
                val inviteDialog = CustomDialog(it, false)
                        .setTitle("提示")
                        .setMessage("${invite.senderName}邀请你加入TA的亲友团")
                        .setConfirmListener("接受", false) { dialog ->
                            (it as? BaseActivity)?.showLoading()
                            // Reply code 1 accepts the invite. On failure, only a toast is shown:
                            // this code does not dismiss the dialog, and the invite stays queued.
                            familyManager.replyInvite(GlobalScope, invite, 1) { success, message ->
                                (it as? BaseActivity)?.dismissLoading()
                                if (success) {
                                    toast("您已加入成功亲友团")
                                    inviteQueue.remove(invite)
                                    dialog.dismiss()
                                } else {
                                    toast(message ?: "操作失败，请重试")
                                }
                            }
                        }
                        .setCancelListener("拒绝", false) { dialog ->
                            (it as? BaseActivity)?.showLoading()
                            // Reply code -1 declines the invite, with the same success and failure
                            // handling as accepting.
                            familyManager.replyInvite(GlobalScope, invite, -1) { success, message ->
                                (it as? BaseActivity)?.dismissLoading()
                                if (success) {
                                    inviteQueue.remove(invite)
                                    dialog.dismiss()
                                } else {
                                    toast(message ?: "操作失败，请重试")
                                }
                            }
                        }
                // A successful reply has already removed this invite, so dismissal shows the next
                // head of the queue, if there is one.
                inviteDialog.setOnDismissListener {
                    inviteQueue.firstOrNull()?.let { next ->
                        showInviteDialog(next)
                    }
                }
                inviteDialog.show()
            } else {
                DispatchQueue.main.postDelayed({
                    showInviteDialog(invite)
                }, 1500L)
            }
        }
    }

    var uploadShowing = false

    fun showUpdateDialog(notice: UpdateNotice) {

        // A notice that arrives while the flag is set is dropped, not queued.
        if (uploadShowing) {
            return
        }

        frontActivity.let {

            if (it != null) {
                UpdateVersionDialog(it, notice).show()
                uploadShowing = true
            } else {
                // The flag is set only once a dialog actually shows, so of several pending retries
                // the first to find an activity shows its dialog and the rest return.
                DispatchQueue.main.postDelayed({
                    showUpdateDialog(notice)
                }, 1500L)
            }
        }
    }

}
