package com.velrito.witty.common.share

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import androidx.core.content.ContextCompat

import com.velrito.witty.R

import java.io.File

class ShareTools {
    constructor(activity: Activity) {
        this.activity = activity
    }

    val activity: Activity

    /**
     * Of the methods here, only the image share writes this, so it holds the target of the last
     * image share.
     */
    var shareType = SharePlatform.NONE

    /**
     * A null thumbnail falls back to the launcher icon. The cast needs that icon to resolve to a
     * BitmapDrawable, or it throws ClassCastException.
     */
    fun share(url: String, title: String, desc: String, thumbnail: Bitmap?, to: SharePlatform) {
        when (to) {
            SharePlatform.WECHAT -> {
                // Each call builds a new ShareFactory, and with it a new WXShare and API handle.
                ShareFactory(activity, ShareFactory.SHARE_TYPE_WX_IM).shareWebPage(
                    url,
                    title,
                    desc,
                    thumbnail ?: (ContextCompat.getDrawable(
                        activity,
                        R.mipmap.ic_launcher
                    ) as BitmapDrawable).bitmap
                )
            }
            SharePlatform.TIMELINE -> {
                ShareFactory(activity, ShareFactory.SHARE_TYPE_WX_TIMELINE).shareWebPage(
                    url,
                    title,
                    desc,
                    thumbnail ?: (ContextCompat.getDrawable(
                        activity,
                        R.mipmap.ic_launcher
                    ) as BitmapDrawable).bitmap
                )
            }
            else -> {
            }
        }
    }

    fun share(text: String, to: SharePlatform) {
        when (to) {
            SharePlatform.WECHAT -> {
                ShareFactory(activity, ShareFactory.SHARE_TYPE_WX_IM).shareText(text)
            }
            SharePlatform.TIMELINE -> {
                ShareFactory(activity, ShareFactory.SHARE_TYPE_WX_TIMELINE).shareText(text)
            }
            else -> {
            }
        }
    }

    fun share(imageFile: File, to: SharePlatform) {
        shareType = to
        when (to) {
            SharePlatform.WECHAT -> {
                ShareFactory(activity, ShareFactory.SHARE_TYPE_WX_IM).shareImage(imageFile.absolutePath)
            }
            SharePlatform.TIMELINE -> {
                ShareFactory(activity, ShareFactory.SHARE_TYPE_WX_TIMELINE).shareImage(imageFile.absolutePath)
            }
            else -> {
            }
        }
    }

    /**
     * This does nothing, so share results are not handled here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }
}
