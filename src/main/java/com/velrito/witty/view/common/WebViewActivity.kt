/*
 * Hosts a full-screen web page whose address arrives as an intent extra, wiring the page's events
 * back into native UI and payment code. onCreate runs the init steps and only then loads the URL,
 * so the stored address and the page and script handlers exist before the first request. Page
 * callbacks drive the progress bar, the title and the close icon. Script actions can close the
 * screen, pay an order or toggle the right title button. File-chooser requests park the WebView's
 * callback in uploadCallback until onActivityResult answers it.
 */
package com.velrito.witty.view.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velrito.witty.R
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.util.L
import com.velrito.witty.model.wallet.OrderModel
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.curriculum.ConfirmOrderVM
import com.velrito.witty.view.dialog.RichTextDialog
import com.velrito.witty.widget.JSAction
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyJSAction
import com.velrito.witty.widget.WittyWebClient
import com.velrito.witty.widget.WittyWebView

class WebViewActivity : BaseActivity() {
    companion object {
        private const val TAG = "WebViewActivity"
        private const val REQUEST_CODE = 6666
        private const val WEB_URL = "web_url"
        fun launch(
            context: Context,
            url: String
        ) {
            L.d(TAG, "load: $url")
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(WEB_URL, url)
            // The new-task flag lets callers pass a non-Activity context, such as an application
            // context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    private lateinit var url: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // initData must run first because it assigns the lateinit url that loadUrl reads below.
        initData()
        initTitleBar()
        initListener()
        initWebView()
        val webView = findViewById<WittyWebView>(R.id.webview)
        webView.loadUrl(url)
    }

    /**
     * System back walks the page history first and closes the screen only when there is none.
     */
    override fun onBackPressed() {
        if (findViewById<WittyWebView>(R.id.webview).canGoBack()) {
            findViewById<WittyWebView>(R.id.webview).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WittyWebView>(R.id.webview).destroy()
    }

    private fun initData() {
        // A missing extra becomes an empty string, so loadUrl still receives a non-null value.
        url = intent.getStringExtra(WEB_URL) ?: ""
        // The right button starts hidden and is shown only when the page sends a navigation action
        // without hideButton set.
        findViewById<TextView>(R.id.tv_right).visibility = View.GONE
        findViewById<TextView>(R.id.tv_right).text = "积分规则"
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            RichTextDialog(this).setContentUrl("https://www.speech-app.example/dist/cdn/policy/speech-app/3.html")
                .show()
        }
        // Pull-to-refresh is switched off here, so the refresh listener in initListener stays idle
        // unless the layout is enabled again.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isEnabled = false
    }

    private fun initTitleBar() {
        findViewById<TextView>(R.id.tb_title).setLines(1)
        findViewById<TextView>(R.id.tb_title).setMaxEms(10)
        // The title is kept to one line of about ten ems, with long page titles cut off by a
        // trailing ellipsis.
        findViewById<TextView>(R.id.tb_title).ellipsize = TextUtils.TruncateAt.END
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            if (findViewById<WittyWebView>(R.id.webview).canGoBack()) {
                findViewById<WittyWebView>(R.id.webview).goBack()
            } else {
                finish()
            }
        }

        // The close icon ends the screen at once, skipping any page history the title-bar back
        // button would walk.
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }

        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false

            L.d(TAG, "reload: ${findViewById<WittyWebView>(R.id.webview).url}")
            findViewById<WittyWebView>(R.id.webview).reload()
        }
    }


    private fun initWebView() {
        findViewById<WittyWebView>(R.id.webview).setWittyWebClient(object : WittyWebClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                findViewById<TitleBar>(R.id.title_bar).setTitleText(
                    view.title ?: ""
                )
                // A finished load empties the bar instead of leaving it full; 40 shows as 40,
                // while 100 becomes 0.
                findViewById<ProgressBar>(R.id.progress).progress = if (newProgress == 100) 0 else newProgress
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                if (filePathCallback == null) {
                    L.d(TAG, "filePathCallback is null}")
                }
                //保存选择图片回传的接口对象
                uploadCallback = filePathCallback
                //调用图库API
                if (uploadCallback != null) {
                    takePhoto()
                }
                // Returning true tells the WebView the app owns the callback, which is answered
                // later in chooseAbove.
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The close icon is rechecked on start, finish and error, so it tracks whether the
                // page history allows going back.
                checkCloseIconIsAvailable()
            }

            override fun onPageFinished(view: WebView, url: String) {
                findViewById<ProgressBar>(R.id.progress).progress = 0
                checkCloseIconIsAvailable()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                checkCloseIconIsAvailable()
            }

        })

        findViewById<WittyWebView>(R.id.webview).setWittyJSAction(object: WittyJSAction() {
            override fun onQuit(action: JSAction) {
                finish()
            }

            override fun onPay(action: JSAction) {
                // The order is read from the action's linkPar object under the order key; if it is
                // absent or fails to parse, nothing is sent back to the page.
                val orderElement = action.linkPar?.asJsonObject?.get("order")?.asJsonObject

                val order = orderElement?.fromJson(OrderModel::class.java)
                order?.let {
                    showLoading()
                    val map = HashMap<String, Any>()
                    val confirmOrderVM = ConfirmOrderVM()
                    // Whichever of these two callbacks payOrder runs, it hides the loading
                    // indicator and returns a JSON object with a boolean result to the page
                    // through the action's callback.
                    confirmOrderVM.payOrder(lifecycleScope, this@WebViewActivity, order, order.payType, {
                        dismissLoading()
                        map["result"] = true

                        val i = toJson(map)
                        action.startCallback(i,findViewById<WittyWebView>(R.id.webview))
                    }, {
                        dismissLoading()
                        map["result"] = false

                        val i = toJson(map)
                        action.startCallback(i,findViewById<WittyWebView>(R.id.webview))
                    })
                }
            }

            override fun onNavi(action: JSAction) {
                // When the flag is missing the default is false, so the right button becomes
                // visible.
                val hideButton = action.linkPar?.asJsonObject?.get("hideButton")?.asBoolean ?: false
                findViewById<TextView>(R.id.tv_right).visibility = if (hideButton) View.GONE else View.VISIBLE
            }

        })

    }

    private lateinit var imageUri: Uri
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Asks for any openable image through a system chooser, and REQUEST_CODE ties the reply to
     * onActivityResult.
     */
    private fun takePhoto() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, "请选择图片"), REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only replies carrying this screen's request code are routed to the pending file
        // callback.
        if (requestCode == REQUEST_CODE) {
            if (uploadCallback != null) {
                chooseAbove(resultCode, data)
            } else {
                L.e(TAG, "onActivityResult------uploadCallback is null")
            }
        }
    }

    /**
     * Each path answers uploadCallback exactly once; null means the pick was cancelled or nothing
     * usable came back, and the callback is cleared afterwards so a later chooser request starts
     * fresh.
     */
    private fun chooseAbove(resultCode: Int, data: Intent?) {
        if (RESULT_OK == resultCode) {
            if (data != null) {
                //多选
                val clipData = data.clipData
                // Multi-selection clipData is checked before the single data URI; for example,
                // three clip items produce an array of three URIs.
                if (clipData != null) {
                    val count: Int = clipData.itemCount
                    if (count > 0) {
                        val uris: MutableList<Uri> = ArrayList()
                        for (i in 0 until count) {
                            val item = clipData.getItemAt(i)
                            val uri = item.uri
                            uris.add(uri)
                        }
                        uploadCallback!!.onReceiveValue(uris.toTypedArray())
                    } else {
                        uploadCallback!!.onReceiveValue(null)
                    }
                }
                //单选
                else if (data.data != null) {
                    uploadCallback!!.onReceiveValue(arrayOf(data.data!!))
                } else {
                    uploadCallback!!.onReceiveValue(null)
                }
            } else {
                uploadCallback!!.onReceiveValue(null)
            }
        }
        //用户点击取消选择图片时调用
        else {
            uploadCallback!!.onReceiveValue(null)
        }
        uploadCallback = null
    }

    private fun checkCloseIconIsAvailable() {
        // The close icon is shown only while there is history to go back through, since otherwise
        // back already leaves the screen.
        if (findViewById<WittyWebView>(R.id.webview).canGoBack()) {
            findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
        }
    }


}
