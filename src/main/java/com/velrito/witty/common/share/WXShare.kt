/*
 * Sends text, image and web page messages to WeChat through its OpenSDK, aimed at chat or Moments
 * by the Scene fixed at construction. Every share method first runs checkWeChatClient, which
 * toasts and stops when WeChat is absent. It then builds a media object, wraps it in a
 * WXMediaMessage, tags a SendMessageToWX.Req with a timestamped transaction and the scene, and
 * hands it to the IWXAPI. The install check asks the SDK first, then scans installed packages.
 */
package com.velrito.witty.common.share

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.toast
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXShare constructor(val activity: Activity, private val scene: Scene) : Share {

    /**
     * Created once per instance with signature checking enabled by the third argument.
     */
    private val mWXApi: IWXAPI = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true)

    override fun shareText(text: String) {
        if (!checkWeChatClient()) return
        val textObject = WXTextObject()
        textObject.text = text
        val msg = WXMediaMessage()
        msg.mediaObject = textObject
        // The text doubles as the message description.
        msg.description = text
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("text")
        req.message = msg
        // SESSION maps to WXSceneSession; anything else to WXSceneTimeline.
        if (scene == Scene.SESSION)
            req.scene = SendMessageToWX.Req.WXSceneSession
        else
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        mWXApi.sendReq(req)
    }

    override fun shareImage(path: String) {
        if (!checkWeChatClient()) return
        val bmp = BitmapFactory.decodeFile(path)
        val imgObject = WXImageObject(bmp)
        val msg = WXMediaMessage()
        msg.mediaObject = imgObject
        //设置缩略图
        val thumbBmp = Bitmap.createScaledBitmap(bmp, 200, 200, true)
        bmp.recycle()
        msg.setThumbImage(thumbBmp)
        thumbBmp.recycle()
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("img")
        req.message = msg
        if (scene == Scene.SESSION)
            req.scene = SendMessageToWX.Req.WXSceneSession
        else
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        mWXApi.sendReq(req)
    }

    override fun shareWebPage(url: String, title: String, content: String, icon: Bitmap) {
        if (!checkWeChatClient()) return
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url
        val msg = WXMediaMessage(webpage)
        msg.title = title
        msg.description = content
        // Only the scaled copy is recycled; the caller's icon bitmap is left alone.
        val thumbBmp = Bitmap.createScaledBitmap(icon, 200, 200, true)
        msg.setThumbImage(thumbBmp)
        thumbBmp.recycle()
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("webpage")
        req.message = msg
        if (scene == Scene.SESSION)
            req.scene = SendMessageToWX.Req.WXSceneSession
        else
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        mWXApi.sendReq(req)
    }

    override fun shareWebPage(url: String, title: String, content: String, icon: String) {
        if (!checkWeChatClient()) return
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url
        val msg = WXMediaMessage(webpage)
        msg.title = title
        msg.description = content
        // Unlike the Bitmap overload, the icon here is a file path decoded and recycled locally.
        val bmp = BitmapFactory.decodeFile(icon)
        val thumbBmp = Bitmap.createScaledBitmap(bmp, 200, 200, true)
        bmp.recycle()
        msg.setThumbImage(thumbBmp)
        thumbBmp.recycle()
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("webpage")
        req.message = msg
        if (scene == Scene.SESSION)
            req.scene = SendMessageToWX.Req.WXSceneSession
        else
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        mWXApi.sendReq(req)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    private fun buildTransaction(type: String?): String {
        // Builds a type prefix plus the current milliseconds, e.g. "img" at 1234 ms gives
        // "img1234"; a null type gives just the milliseconds.
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    /**
     * 检测微信客户端
     */
    private fun checkWeChatClient(): Boolean {
        // Shows a toast and returns false so the caller sends nothing.
        if (!isWXAppInstalled) {
            activity.toast("请安装微信客户端")
            return false
        }
        return true
    }

    /**
     * 检测微信客户端是否已经安装
     */
    val isWXAppInstalled: Boolean
        get() {
            // When the SDK says no, scans installed packages for com.tencent.mm, ignoring case,
            // and stops at the first match.
            if (mWXApi.isWXAppInstalled) {
                return true
            }
            var isWxAppInstalled = false
            val pm = appContext.packageManager
            val installedPackages = pm.getInstalledPackages(0)
            for (pi in installedPackages) {
                if (pi.packageName.equals("com.tencent.mm", ignoreCase = true)) {
                    isWxAppInstalled = true
                    break
                }
            }
            return isWxAppInstalled
        }

}
