/*
 * A WebView subclass that applies fixed settings, forwards page events to an optional
 * WittyWebClient, and exposes itself to page script as a bridge whose JSON actions go to an
 * optional WittyJSAction or to app helpers. Before loading a URL, loadUrl makes sure a client
 * certificate and private key have been loaded, blocking until that attempt ends, so the
 * client-certificate callback can answer with them. Every non-javascript URL loaded through
 * loadUrl becomes the trusted host, and onPageStarted tracks the host now shown. Bridge actions
 * run on the main thread only while those two hosts match.
 */
package com.velrito.witty.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.AttributeSet
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.common.util.L
import com.velrito.witty.manager.other.LinkHandler
import com.velrito.witty.net.CertProvider
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.jsApi
import com.velrito.witty.view.dialog.CustomDialog

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * The default style is looked up by name from the platform's webViewStyle attribute, so instances
 * built from XML through the generated overloads get the same default style as a plain WebView.
 */
class WittyWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                             defStyleAttr: Int = Resources.getSystem().getIdentifier("webViewStyle", "attr", "android")
) : WebView(context, attrs, defStyleAttr) {
    /**
     * Cancelled in onDetachedFromWindow, so it cannot start work after the view is detached.
     */
    private val scope = MainScope()
    private var wittyWebClient: WittyWebClient? = null
    private var wittyJSAction: WittyJSAction? = null
    // The host of the page the app itself loaded, and of the page now shown: a page reached from
    // it on another host gets no bridge actions.
    private var trustedHost: String? = null
    /**
     * Set by loadUrl for app loads and by onPageStarted for every page start, including
     * navigations made by the page itself.
     */
    private var pageHost: String? = null

    /**
     * Both listeners start as null and are called only through safe calls, so events that arrive
     * before a setter is called are dropped.
     */
    fun setWittyWebClient(client: WittyWebClient) {
        wittyWebClient = client
    }

    fun setWittyJSAction(action: WittyJSAction) {
        wittyJSAction = action
    }

    init {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        settings.run {
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            databaseEnabled = true
            setAppCacheEnabled(true)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true  //将图片调整到适合webView的大小
            allowFileAccess = true  // 是否允许访问文件
            loadsImagesAutomatically = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            loadWithOverviewMode = true  // 缩放至屏幕的大小
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // The suffix is appended to the default agent, so pages can tell they run inside this
            // app.
            userAgentString = "$userAgentString com.velrito.witty.android"
        }

        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                wittyWebClient?.onProgressChanged(view, newProgress)
            }

            // Without a client this returns false, so the view does not take over the file
            // request.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                return wittyWebClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams) ?: false
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                request?.let {
                    // Only the camera is asked of the user; other resources are denied at once.
                    if ("android.webkit.resource.VIDEO_CAPTURE" !in it.resources) it.deny()
                    // A request that holds the camera along with other resources is not denied
                    // first; the dialog grants only the camera resource.
                    for (s in it.resources) {
                        if (s == "android.webkit.resource.VIDEO_CAPTURE") {
                            CustomDialog(context = context, cancelAble = false)
                                    .setMessage("请求相机权限")
                                    .setConfirmListener(text = "授权") {
                                        request.grant(arrayOf("android.webkit.resource.VIDEO_CAPTURE"))
                                    }.setCancelListener("取消") {
                                        request.deny()
                                    }.show()

                        }
                    }
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                super.onPermissionRequestCanceled(request)
                request?.run {
                    context.toast("需要相机权限")
                }
            }
        }
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returns true, blocking the load, for any URL that is not http or https (for
                // example a tel: link). A null request gives the text "null", which is blocked
                // too. Network URLs load in this view.
                return !URLUtil.isNetworkUrl(request?.url.toString())
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // If a link leads from the app's host to another host, pageHost changes here and
                // handleAction stops passing actions on until the app loads a URL again.
                pageHost = Uri.parse(url).host
                wittyWebClient?.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                wittyWebClient?.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                wittyWebClient?.onReceivedError(view, request, error)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Only the base class's default handling runs, which cancels the load on an SSL
                // error.
                super.onReceivedSslError(view, handler, error)
            }

            override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
                // Uses the key and chain that loadUrl loaded. If they are absent, the request is
                // cancelled.
                if (certKey != null && certChain != null && request != null)
                    request.proceed(certKey, certChain)
                else
                    request?.cancel()
            }
        }
        // Page script calls handleAction on the object registered under this name.
        addJavascriptInterface(this, JAVASCRIPT_INTERFACE)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scope.cancel()
    }

    override fun loadUrl(url: String?) {
        // The fields live in the companion, so a certificate loaded once serves every instance.
        // The wait is skipped from then on.
        if (certKey == null || certChain == null) {
            val countDownLatch = CountDownLatch(1)
            // Load the client certificate off the main thread and wait until it is ready, or until
            // the attempt fails: a certificate that cannot be read must not hold the main thread
            DispatchQueue.global.postRunnable(Runnable {
                try {
                    initCert {}
                } finally {
                    countDownLatch.countDown()
                }
            })
            try {
                // Blocks the calling thread until the worker counts down. If the wait is
                // interrupted, loading goes on without a certificate.
                countDownLatch.await()
            } catch (e: Exception) {
                //do nothing
            }
        }
        if (url?.startsWith("javascript:") != true) {
            trustedHost = Uri.parse(url ?: "").host
            pageHost = trustedHost
        }
        super.loadUrl(url)
    }

    /**
     * The provider's bytes are read as a PKCS12 store, and the same key string serves as the store
     * password and the entry password. If data or key is null, nothing is set and the next loadUrl
     * tries again.
     */
    private fun initCert(success: () -> Unit) {
        CertProvider.cert().run {
            if (data != null && key != null) {
                val inputStream = ByteArrayInputStream(data)
                val keyStore = KeyStore.getInstance("PKCS12")
                keyStore.load(inputStream, key?.toCharArray())
                val enumeration = keyStore.aliases()
                while (enumeration.hasMoreElements()) {
                    val keyAlias = enumeration.nextElement()
                    // Each alias overwrites the key, so the stored pair comes from the aliases
                    // enumerated last.
                    certKey = keyStore.getKey(keyAlias, key?.toCharArray()) as? PrivateKey
                    if (certKey != null) {
                        certChain = keyStore.getCertificateChain(keyAlias).run {
                            // Copies the chain into a typed array, casting each entry to
                            // X509Certificate.
                            Array(size, init = { index: Int -> get(index) as X509Certificate })
                        }
                    }
                }
                success()
            }
        }
    }

    /**
     * Called from the page's script on a WebView thread rather than the main thread. The action is
     * posted to the main thread because it touches the view and the UI.
     */
    @JavascriptInterface
    fun handleAction(json: String) {
        try {
            fromJson(json, JSAction::class.java)?.run {
                DispatchQueue.main.post {
                    // The host check runs when the posted task runs, not when the call arrived.
                    if (pageHost == trustedHost) handleJSAction(this)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            context.toast("非法的JavaScript调用")
        }
    }

    /**
     * Each numeric code is routed to a WittyJSAction callback or handled here. Any other code is
     * only logged.
     */
    private fun handleJSAction(jsAction: JSAction) {
        when (jsAction.action) {
            9 -> wittyJSAction?.onPost(jsAction)
            8 -> wittyJSAction?.onNavi(jsAction)
            4 -> jsAction.link?.run {
                // The text the request returns is run in the page as a javascript: URL on the main
                // thread. Entries without a link do nothing.
                ApiHelper.INSTANCE.jsApi(jsAction) {
                    DispatchQueue.main.post {
                        loadUrl("javascript:$it")
                    }
                }
            }
            3 -> jsAction.link?.run {
                // The link is handed to LinkHandler with this view's context.
                LinkHandler.handleSchema(context, this)
            }
            2 -> wittyJSAction?.onQuit(jsAction)
            7 -> wittyJSAction?.onPay(jsAction)
            else -> L.w(TAG, "invalid js action:$jsAction")
        }
    }

    companion object {
        private const val TAG = "WittyWebView"
        private const val JAVASCRIPT_INTERFACE = "_Android_QChat"
        /**
         * The key and chain are static, so they are shared by all instances and stay for the life
         * of the process once set.
         */
        private var certChain: Array<X509Certificate>? = null
        private var certKey: PrivateKey? = null
    }
}
