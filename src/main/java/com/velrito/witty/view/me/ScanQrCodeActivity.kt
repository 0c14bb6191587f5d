/*
 * Scans QR codes from live camera frames or from one image picked in the gallery, and passes the
 * first successful decode to QRCodeManager.handleQRCode. The camera fragment pushes frames to a
 * callback that decodes YUV planes through the shared QrcodeManager. The gallery path decodes the
 * file in a background IO task, then switches to the main thread for UI work. Both paths share the
 * isDecoding flag, so once one result has been handled, every later successful decode is ignored.
 * The activity finishes when handleQRCode returns true.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.velrito.witty.R
import com.velrito.witty.common.GlideEngine
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.runGlobalIO
import com.velrito.witty.common.ext.runMain
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.util.QrcodeManager
import com.velrito.witty.manager.other.QRCodeManager
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.camera.CameraAnalysisFragment
import com.velrito.witty.view.camera.CameraPlane
import com.velrito.witty.view.camera.CameraPlaneCallback
import com.velrito.witty.widget.TitleBar

class ScanQrCodeActivity : BaseActivity() {

    private val fragment by lazy {
        CameraAnalysisFragment.newInstance(false)
    }

    internal val manager by lazy {
        QrcodeManager()
    }

    /**
     * Set to true after the first handled result from either path and never reset, so a second
     * code in the same session is not processed.
     */
    internal var isDecoding = false
    /**
     * Holds the torch state on the activity side. It starts false, so the first tap on the
     * flashlight icon asks the fragment to turn the torch on.
     */
    var torched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr_code)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        fullscreen(false)
        findViewById<TitleBar>(R.id.title_bar).padding(top = getStatusBarHeight())
        initCamera()
        initListener()
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_flashlight).setOnClickListener {
            // The fragment receives the opposite of the current state before the flag flips: with
            // torched false it calls enableTorch(true), then torched becomes true.
            fragment.enableTorch(!torched)
            torched = !torched
        }
        findViewById<TextView>(R.id.tv_gallery).setOnClickListener {
            // Uses single selection with no camera capture, so the result list normally holds one
            // image.
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .isCamera(false)
                .selectionMode(PictureConfig.SINGLE)
                .forResult(object :
                    OnResultCallbackListener<LocalMedia?> {
                    override fun onResult(list: MutableList<LocalMedia?>?) {
                        list?.forEach {
                            // A loading indicator is shown for each picked item and dismissed
                            // inside the decode callback on the main thread.
                            showLoading()
                            runGlobalIO {
                                // File decoding runs off the main thread. Its callback returns
                                // through runMain because it touches views and may finish the
                                // activity.
                                manager.decodeQrCodeWithFile(it!!.realPath) { isSuccess, content ->
                                    this@ScanQrCodeActivity.runMain {
                                        dismissLoading()
                                        if (isSuccess) {
                                            if (!isDecoding) {
                                                if (QRCodeManager.handleQRCode(
                                                        this@ScanQrCodeActivity,
                                                        content
                                                    )
                                                ) {
                                                    finish()
                                                }
                                                isDecoding = true
                                            }
                                        } else {
                                            // A failed gallery decode gives feedback through a
                                            // toast. A failed camera frame is silently skipped,
                                            // since new frames keep arriving.
                                            toast("未识别到有效内容")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    override fun onCancel() {
                    }
                })
        }
    }

    private fun initCamera() {
        // The fragment is attached and shown first, and its frame callback is assigned right after
        // the commit.
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment).show(fragment).commit()
        fragment.callback = object : CameraPlaneCallback {
            override fun onFrame(
                width: Int,
                height: Int,
                rotation: Int,
                cameraPlane: Array<CameraPlane>
            ) {
                // Each frame is decoded using its width and height. The rotation value is not
                // passed on.
                manager.decodeQrCodeWithYuv(cameraPlane, width, height) { isSuccess, content ->
                    if (isSuccess) {
                        if (!isDecoding) {
                            if (QRCodeManager.handleQRCode(this@ScanQrCodeActivity, content)) {
                                finish()
                            }
                            isDecoding = true
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Starts this activity from any Context with a plain explicit Intent that carries no
         * extras.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, ScanQrCodeActivity::class.java))
        }
    }
}
