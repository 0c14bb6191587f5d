/*
 * Builds and reads QR codes whose text is one of three fixed URL prefixes plus a par query value
 * in URL-safe Base64. The create methods encode the code, render it on the global DispatchQueue
 * and return the bitmap on the main queue. handleQRCode checks scanned text, and decodePath and
 * decodeBitmap turn an image into a ZXing Result.
 */
package com.velrito.witty.manager.other

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.velrito.witty.common.ext.fromURLBase64
import com.velrito.witty.common.ext.parseUrlParams
import com.velrito.witty.common.ext.toURLBase64
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.common.util.QRCodeEncoder
import com.velrito.witty.view.common.WebViewActivity

object QRCodeManager {

    /**
     * handleQRCode matches these prefixes with startsWith, so the query string follows each one
     * directly.
     */
    private val USER_URL = "http://www.qrcode.example/user"

    private val CIRCLE_URL = "http://www.qrcode.example/circle"

    private val INTEREST_URL = "http://www.qrcode.example/interest"

    // 处理二维码
    fun handleQRCode(context: Context, result: String): Boolean {
        // Returns true once the text is dealt with, and empty input is rejected before any
        // parsing.
        if (result.isEmpty()) return false
        val params = result.parseUrlParams()
        // Text without parsable parameters is treated as a plain link and opened in the web view.
        if (params == null) {
            WebViewActivity.launch(context, result)
            return true
        }
        when {
            // A known prefix needs a par value that decodes, or control falls through to return
            // false; the decoded text is only tested for null.
            result.startsWith(USER_URL) -> {
                val par = params["par"] ?: return false
                if (decode(par) != null) return true
            }
            result.startsWith(CIRCLE_URL) -> {
                val par = params["par"] ?: return false
                if (decode(par) != null) return true
            }
            result.startsWith(INTEREST_URL) -> {
                val par = params["par"] ?: return false
                if (decode(par) != null) return true
            }
            else -> {
                // Any other URL with parameters is opened as a web page.
                WebViewActivity.launch(context, result)
                return true
            }
        }

        return false
    }

    private fun decode(str: String): String? {
        return str.fromURLBase64()
    }

    private fun encode(str: String): String? {
        return str.toURLBase64()
    }

    /**
     * If encoding fails, completion runs at once with null on the caller's thread. Otherwise the
     * bitmap, possibly null, arrives on the main queue, e.g. code u1 yields USER_URL?par= plus
     * encoded u1.
     */
    fun createUserCode(code: String, size: Int, completion: (Bitmap?) -> Unit) {
        val encode = encode(code)
        if (encode == null) {
            completion(null)
            return
        }
        val userCode = "$USER_URL?par=$encode"
        DispatchQueue.global.postRunnable(Runnable {
            val bitmap = QRCodeEncoder.syncEncodeQRCode(userCode, size, Color.BLACK)
            DispatchQueue.main.post(Runnable {
                completion(bitmap)
            })
        })
    }

    /**
     * Same flow as createUserCode, with the circle prefix.
     */
    fun createCircleCode(code: String, size: Int, completion: (Bitmap?) -> Unit) {
        val encode = encode(code)
        if (encode == null) {
            completion(null)
            return
        }
        val circleCode = "$CIRCLE_URL?par=$encode"

        DispatchQueue.global.postRunnable(Runnable {
            val bitmap = QRCodeEncoder.syncEncodeQRCode(circleCode, size, Color.BLACK)
            DispatchQueue.main.post(Runnable {
                completion(bitmap)
            })
        })
    }

    fun createInterestCode(code: String, size: Int, completion: (Bitmap?) -> Unit) {
        val encode = encode(code)
        if (encode == null) {
            completion(null)
            return
        }
        val interestCode = "$INTEREST_URL?par=$encode"

        DispatchQueue.global.postRunnable(Runnable {
            val bitmap = QRCodeEncoder.syncEncodeQRCode(interestCode, size, Color.BLACK)
            DispatchQueue.main.post(Runnable {
                completion(bitmap)
            })
        })
    }

    /**
     * Any exception while loading or scanning is printed and yields null.
     */
    fun decodePath(path: String, recycle: Boolean = true): Result? {
        try {
            val bitmap = BitmapFactory.decodeFile(path)
            return decodeBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * With recycle true, the bitmap is recycled in finally even on failure, so callers must not
     * reuse it.
     */
    fun decodeBitmap(bitmap: Bitmap, recycle: Boolean = true): Result? {
        try {
            val pixels = IntArray(bitmap.byteCount)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // HybridBinarizer binarizes the ARGB pixels before QRCodeReader searches them; a
            // missing code throws and so returns null.
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (recycle) bitmap.recycle()
        }
        return null
    }
}
