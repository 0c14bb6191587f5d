/*
 * Gives screens one place to share text, web links, image files, bitmaps or moments to WeChat chat
 * or Moments by mapping a SharePlatform onto a ShareFactory type. Each call builds a new
 * ShareFactory, and with it a new WXShare, so nothing is kept between shares except shareType.
 * Moment sharing chooses a link and sends a web page when one exists, otherwise plain text.
 */
package com.velrito.witty.common.share

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import androidx.core.content.ContextCompat

import com.velrito.witty.R

import com.velrito.witty.common.ext.save
import com.velrito.witty.common.ext.tempPathForExt
import com.velrito.witty.manager.media.MediaType
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.senderName
import com.velrito.witty.view.dialog.ShareDialog
import kotlinx.coroutines.CoroutineScope
import java.io.File

class ShareTools {
    constructor(activity: Activity) {
        this.activity = activity
    }

    val activity: Activity

    /**
     * Updated only by the image-file share, so it records the platform of the last image share,
     * not of text or link shares.
     */
    var shareType = SharePlatform.NONE

    /**
     * A null thumbnail falls back to the launcher icon's bitmap; NONE sends nothing.
     */
    fun share(url: String, title: String, desc: String, thumbnail: Bitmap?, to: SharePlatform) {
        when (to) {
            SharePlatform.WECHAT -> {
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

    /**
     * NONE does nothing; each other platform gets a fresh factory for one text message.
     */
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

    fun sharedFriends(bitmap: Bitmap) = share(bitmap, SharePlatform.WECHAT)

    fun sharedFriendsCircle(bitmap: Bitmap) = share(bitmap, SharePlatform.TIMELINE)

    /**
     * Writes the bitmap to a temporary jpg with recycle = false so the caller's bitmap stays
     * usable; if save returns false nothing is shared.
     */
    private fun share(bitmap: Bitmap, to: SharePlatform) {
        val file = File(tempPathForExt("jpg"))
        if (bitmap.save(file.absolutePath, recycle = false)) {
            share(file, to)
        }
    }

    /**
     * Shares the moment to a WeChat chat as a link to its first video or image, or as its text.
     */
    fun shareToMomentToMiniProgram(moment: MomentModel, shareType: ShareDialog.ShareType) {
        // The video URL is passed only when the first content item is a video; every item's image
        // is passed as the image list, and the url is always empty.
        val first = moment.contents?.firstOrNull()
        shareToMoment(moment.category, null, "", "${moment.senderName} 来自自己的小纸条", moment.text,
            if (first?.type == MediaType.VIDEO) first.video else null, moment.contents?.map { it.image }, shareType)
    }

    /**
     * Shares a moment: as a web page when there is a link (the url, else the video, else the first image),
     * otherwise as its text; [images] is a list of image URLs or empty.
     */
    fun shareToMoment(category: Int, scope: CoroutineScope?, url: String, title: String, text: String, video: String?,
                      images: Any?, shareType: ShareDialog.ShareType) {
        // Any share type other than WX_TIMELINE goes to a chat.
        val to = if (shareType == ShareDialog.ShareType.WX_TIMELINE) SharePlatform.TIMELINE else SharePlatform.WECHAT
        // Takes the first non-empty of url, video and the first image's string; for example url
        // "", video null and images ["a.jpg", "b.jpg"] give "a.jpg", and a null first image gives
        // "".
        val link = url.ifEmpty { video.orEmpty() }.ifEmpty { (images as? List<*>)?.firstOrNull()?.toString().orEmpty() }
        if (link.isEmpty()) {
            // With no link, empty text falls back to the title.
            share(text.ifEmpty { title }, to)
        } else {
            share(link, title, text, null, to)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }
}
