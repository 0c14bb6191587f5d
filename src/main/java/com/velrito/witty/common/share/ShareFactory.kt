/*
 * Picks a Share backend from an integer share type and forwards every call to it unchanged. Both
 * known types create a WXShare and differ only in the Scene passed, chat or Moments.
 */
package com.velrito.witty.common.share

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap

class ShareFactory(activity: Activity, shareType: Int) {
    /**
     * Assigned only in init; any shareType other than the two constants leaves it unset, so every
     * later call throws UninitializedPropertyAccessException.
     */
    private lateinit var share: Share

    init {
        when (shareType) {
            SHARE_TYPE_WX_IM -> {
                share = WXShare(activity, Scene.SESSION)
            }
            SHARE_TYPE_WX_TIMELINE -> {
                share = WXShare(activity, Scene.TIMELINE)
            }
        }
    }

    fun shareText(text: String) {
        share.shareText(text)
    }

    fun shareImage(path: String) {
        share.shareImage(path)
    }

    fun shareWebPage(url: String, title: String, content: String, bitmap: Bitmap) {
        share.shareWebPage(url, title, content, bitmap)
    }

    fun shareWebPage(url: String, title: String, content: String, path: String) {
        share.shareWebPage(url, title, content, path)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        share.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * 分享到微信聊天界面
         */
        const val SHARE_TYPE_WX_IM = 1

        /**
         * 分享到微信朋友圈
         */
        const val SHARE_TYPE_WX_TIMELINE = 2
    }
}
