/*
 * Shows the current child's avatar, name, age and a QR code built from an invite URL, and lets the
 * user save or share that card as an image. The URL comes from the launch intent, or from saved
 * state if present; the QR bitmap is encoded on an IO thread and then set on the main thread. Both
 * the save and share buttons first go through checkPermissions, then call downloadQrcode, which
 * renders the on-screen card layout to a PNG file. The save button passes that file to savePhoto,
 * and the share button hands it to ShareTools for WeChat.
 */
package com.velrito.witty.view.me

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.launchAppSettings
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.runGlobalIO
import com.velrito.witty.common.ext.runMain
import com.velrito.witty.common.ext.save
import com.velrito.witty.common.ext.savePhoto
import com.velrito.witty.common.ext.screenWidth
import com.velrito.witty.common.ext.tempPathForExt
import com.velrito.witty.common.ext.toAgeStr
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.share.ShareTools
import com.velrito.witty.common.share.SharePlatform
import com.velrito.witty.common.util.QRCodeEncoder
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.widget.TitleBar
import java.io.File
import java.util.Date

class MyQrCodeActivity : BaseActivity() {

    private var inviteUrl: String? = null

    val sharedTools: ShareTools by lazy {
        ShareTools(this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_qr_code)
        // Saved state wins over the intent, and the empty-string fallback means inviteUrl is never
        // null after this line.
        inviteUrl = savedInstanceState?.getString(EXTRA_INVITE_URL) ?: intent.getStringExtra(
            EXTRA_INVITE_URL
        ) ?: ""
        initView()
        initListener()
    }

    private fun initView() {
        findViewById<RoundedImageView>(R.id.avatar).loadImageForAvatar(
            familyManager.currentChildInfo?.avatar
        )
        findViewById<TextView>(R.id.tv_name).text = familyManager.currentChildInfo?.name ?: ""
        // A missing birthday becomes epoch time zero; the age view is hidden whenever toAgeStr
        // returns an empty string.
        val ageStr = Date(familyManager.currentChildInfo?.birthday ?: 0L).toAgeStr()
        if (ageStr.isEmpty()) {
            findViewById<TextView>(R.id.tv_age).gone()
        } else {
            findViewById<TextView>(R.id.tv_age).text = ageStr
        }

        inviteUrl?.let {
            runGlobalIO {
                // The QR side is 80% of the screen width, for example 1080 px gives 864 px;
                // encoding runs off the main thread, so the image appears only after it finishes.
                val qrcodeBitmap = QRCodeEncoder.syncEncodeQRCode(
                    it,
                    (screenWidth * 0.8).toInt(),
                    Color.BLACK
                )
                runMain {
                    findViewById<ImageView>(R.id.iv_qrcode).setImageBitmap(qrcodeBitmap)
                }
            }
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            it.repeatClickLock()
            checkPermissions {
                val path = downloadQrcode()
                // A null path means rendering or writing the PNG failed. The loading indicator
                // covers only the async savePhoto call and is dismissed in its callback.
                if (path.isNullOrEmpty()) {
                    toast("保存失败")
                } else {
                    showLoading()
                    path.savePhoto { isSuccess, msg ->
                        dismissLoading()
                        // On failure the message from savePhoto is shown if there is one;
                        // otherwise the generic failure text is used.
                        toast(
                            if (isSuccess)
                                "保存成功"
                            else
                                msg ?: "保存失败"
                        )
                    }
                }
            }
        }

        findViewById<TextView>(R.id.tv_share).setOnClickListener {
            it.repeatClickLock()
            checkPermissions {
                val path = downloadQrcode()
                // Unlike saving, a failed render here is silent: nothing is shared and no toast
                // appears.
                if (path != null) {
                    sharedTools.share(File(path), SharePlatform.WECHAT)
                }
            }
        }
    }

    /**
     * Requests read and write storage together and runs callBack only when they are granted. On
     * denial a dialog is shown, and its confirm button opens the app's system settings if the user
     * chose never to be asked again; otherwise it re-requests with the same callback, which can
     * repeat any number of times.
     */
    fun checkPermissions(callBack: (() -> Unit)? = null) {
        requestPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) { granted, neverAgain ->
            if (granted) {
                callBack?.invoke()
            } else {
                CustomDialog(this)
                    .setMessage(
                        "当前状态无法存储，请尝试以下方案解决：\n" +
                                "1、未开启存储权限：在设置应用权限中允许使用存储权限", Gravity.START
                    )
                    .setConfirmListener("设置权限") {
                        if (neverAgain) {
                            launchAppSettings()
                        } else {
                            checkPermissions(callBack)
                        }
                    }
                    .setCancelListener("取消")
                    .show()
            }
        }
    }

    fun downloadQrcode(): String? {
        return try {

            // The bitmap matches the card layout's current measured size. If the layout has not
            // been laid out yet, its width is 0 and createBitmap throws, which the catch turns
            // into null.
            val mLongImage: Bitmap = Bitmap.createBitmap(
                findViewById<ConstraintLayout>(R.id.layout_qr_code).width,
                findViewById<ConstraintLayout>(R.id.layout_qr_code).height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(mLongImage)
            // Drawing the view captures exactly what is on screen, including the avatar, name, age
            // and the QR code once it has loaded.
            findViewById<ConstraintLayout>(R.id.layout_qr_code).draw(canvas)
            val path = tempPathForExt("png")
            mLongImage.save(path)
            path
        } catch (e: Exception) {
            null
        }
    }

    companion object {

        private const val EXTRA_INVITE_URL = "extra_invite_url"

        /**
         * The only entry point that supplies the invite URL extra read in onCreate.
         */
        fun launch(context: Context, inviteUrl: String) {
            context.startActivity(Intent(context, MyQrCodeActivity::class.java).apply {
                putExtra(EXTRA_INVITE_URL, inviteUrl)
            })
        }
    }
}
