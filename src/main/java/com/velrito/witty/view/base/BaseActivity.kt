/*
 * Base activity that forces a font scale of 1, wraps RxPermissions requests into a callback with
 * two flags, switches system bar flags for fullscreen and immersive layouts, and shows a loading
 * dialog that cannot be cancelled. The permission subscription is stored so that onDestroy can
 * dispose it. The loading view and dialog are built lazily the first time showLoading or
 * dismissLoading is called, then reused. Later calls only replace the message text.
 */
package com.velrito.witty.view.base

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velrito.witty.R
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.Disposable

@SuppressLint("CheckResult")
open class BaseActivity : AppCompatActivity() {

    /**
     * Holds the subscription from the most recent requestPermissions call, so onDestroy can
     * dispose it.
     */
    private var permissionDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionDisposable?.dispose()
    }

    // Ignore the system font scale setting
    override fun getResources(): Resources {
        val resources = super.getResources()
        // Sets the configuration's scale to 1, then builds a new context from it. Text sized in sp
        // then renders as if the user's font scale were 1.
        resources.configuration.fontScale = 1f
        return createConfigurationContext(resources.configuration).resources
    }

    fun requestPermissions(permissions: Array<String>, callback: ((Boolean, Boolean) -> Unit)) {
        permissionDisposable = RxPermissions(this)
            .requestEachCombined(*permissions)
            .subscribe {
                // The result combines every requested permission. The callback gets (true, false)
                // when granted, (false, false) when denied but a rationale should be shown, and
                // (false, true) when denied with no rationale left.
                when {
                    it.granted -> callback(true, false)
                    it.shouldShowRequestPermissionRationale -> callback(false, false)
                    else -> callback(false, true)
                }
            }
    }

    fun fullscreen(lightStatusBar: Boolean) {
        // Both branches lay content out behind the status bar. Only the light variant adds the
        // flag for dark status-bar icons.
        val flags =
            (if (lightStatusBar) View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.decorView.systemUiVisibility = flags
    }

    protected fun hideStatusBar() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Also hides any view in the decor tagged TAG_STATUS_BAR. If there is none, the null check
        // skips this step.
        window.decorView.findViewWithTag<View>("TAG_STATUS_BAR")?.visibility = View.GONE
    }

    protected fun hideNavigation() {
        // ORs onto the current flags, so layout flags set by fullscreen stay. Sticky immersive
        // lets a swipe show the bars for a short time.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    protected fun translucentNavigation() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.navigationBarColor = Color.TRANSPARENT
    }

    private val loadingView by lazy {
        View.inflate(this, R.layout.dialog_loading_bar, null)
    }
    private val loadingBar by lazy {
        AlertDialog.Builder(this, R.style.LoadingDialog)
            .setView(loadingView)
            .setCancelable(false)
            .create()
    }

    fun showLoading(message: String = "请稍候...") {
        // The id comes from com.velrito.push.R. If no view matches, the previous text stays and
        // the dialog still shows.
        loadingView.findViewById<TextView>(com.velrito.push.R.id.message)?.let {
            it.text = message
        }
        loadingBar.show()
    }

    fun dismissLoading() {
        loadingBar.dismiss()
    }
}
