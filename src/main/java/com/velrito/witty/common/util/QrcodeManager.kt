/*
 * Builds QR code bitmaps with ZXing and reads QR codes back from image files or camera frames.
 * Encoding runs on the IO dispatcher and hands the bitmap to its callback on the Main dispatcher.
 * Both decoders run on the caller's thread and report through a callback with a success flag and
 * either the decoded text or the name of the ZXing exception. The HINTS map, filled once in init,
 * is used only by encoding. The file decoder first turns ARGB pixels into one gray byte each,
 * while the camera decoder copies luminance bytes from the first plane directly.
 */
package com.velrito.witty.common.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.EncodeHintType
import com.google.zxing.FormatException
import com.google.zxing.MultiFormatWriter
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.velrito.witty.view.camera.CameraPlane

import java.util.EnumMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QrcodeManager {
    //二维码图形编码器
    var writer = MultiFormatWriter()

    //二维码图像解码器
    var reader = QRCodeReader()


    /**
     * Encoding hints: UTF-8 text, the highest error correction level H, and a margin of 0, so no
     * quiet zone is drawn around the modules.
     */
    val HINTS: MutableMap<EncodeHintType, Any?> = EnumMap(EncodeHintType::class.java)

    init {
        HINTS[EncodeHintType.CHARACTER_SET] = "utf-8"     //默认是ISO-8859-1
        HINTS[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
        HINTS[EncodeHintType.MARGIN] = 0
    }

    fun addLogoToQRCode(src: Bitmap?, logo: Bitmap?): Bitmap? {
        var ret: Bitmap? = src
        if (src != null && logo != null) {
            val srcWidth = src.width
            val srcHeight = src.height
            val logoWidth = logo.width
            val logoHeight = logo.height
            // Makes the logo one fifth of the code's width, e.g. a 500 px code and a 200 px logo
            // give 500/5/200 = 0.5, so the logo is drawn 100 px wide; height uses the same factor
            // to keep the aspect ratio.
            val scaleFactor = srcWidth * 1f / 5f / logoWidth
            ret = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(ret!!)
                canvas.drawBitmap(src, 0f, 0f, null)
                // Scaling about the centre, then drawing the logo at its centred unscaled
                // position, keeps the shrunken logo centred.
                canvas.scale(scaleFactor, scaleFactor, (srcWidth / 2).toFloat(), (srcHeight / 2).toFloat())
                canvas.drawBitmap(logo,
                        ((srcWidth - logoWidth) / 2).toFloat(),
                        ((srcHeight - logoHeight) / 2).toFloat(), null)
                canvas.save()
                canvas.restore()
            } catch (e: Exception) {
                // Failure yields null, whereas a null src or logo returns src unchanged.
                ret = null
            }

        }
        return ret
    }

    /**
     * The default colours -0x1000000 and -1 are opaque black (0xFF000000) and opaque white
     * (0xFFFFFFFF).
     */
    fun createQrCode(content: String, size: Int, complete: (Bitmap) -> Unit, foregroundColor: Int = -0x1000000, backgroundColor: Int = -1) {
        GlobalScope.launch(Dispatchers.IO) {
            //编码QR_CODE，图片大小size*size，参数hints
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, HINTS)
            val pixels = IntArray(size * size)
            //bitMatrix.get(j, i)方法返回true是前景色块，false是背景色块
            for (i in 0 until size)
                for (j in 0 until size)
                    // get(x, y) takes the column first, so j is x and i is y, matching the
                    // row-major index i * size + j.
                    if (bitMatrix.get(j, i))
                        pixels[i * size + j] = foregroundColor
                    else
                        pixels[i * size + j] = backgroundColor

            //生成二维码图片的格式，使用ARGB_8888
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
            // The callback is posted to the Main dispatcher so it can touch views.
            GlobalScope.launch(Dispatchers.Main) {
                complete(bitmap)
            }
        }
    }

    fun decodeQrCodeWithFile(path: String, complete: (Boolean, String) -> Unit) {
        // An unreadable or missing file is reported the same way as a code that is not found.
        val bitmap: Bitmap = BitmapFactory.decodeFile(path) ?: run {
            complete(false, "NotFoundException")
            return
        }
        val width = bitmap.width
        val height = bitmap.height
        // The gray bytes stand in for a Y plane; the final true mirrors the image horizontally.
        val source = PlanarYUVLuminanceSource(toGray(bitmap), width, height, 0, 0, width, height, true)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))

        try {
            val result = reader.decode(binaryBitmap)
            complete(true, result.text)
        } catch (e: FormatException) {
            complete(false, "FormatException")
        } catch (e: ChecksumException) {
            complete(false, "ChecksumException")
        } catch (e: NotFoundException) {
            complete(false, "NotFoundException")
        }
    }

    fun toGray(bitmap: Bitmap): ByteArray {
        val grayBitmap = ByteArray(bitmap.width * bitmap.height)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in 0 until bitmap.height)
            for (j in 0 until bitmap.width) {
                val pixel = pixels[i * bitmap.width + j]
                val red = pixel.and(0xff0000).shr(16)
                val green = pixel.and(0xff00).shr(8)
                val blue = pixel.and(0xff)
                // The weights sum to 1, so m stays within 0..255, e.g. pure red 255 gives 76;
                // alpha is ignored, and values above 127 become negative bytes, such as 200 stored
                // as -56, which are read as unsigned luminance.
                val m = (red * 0.3 + green * 0.59 + blue * 0.11).toInt()
                grayBitmap[i * bitmap.width + j] = m.toByte()
            }
        return grayBitmap
    }

    fun decodeQrCodeWithYuv(plane: Array<CameraPlane>, width: Int, height: Int, complete: (Boolean, String) -> Unit) {
        val yuv = ByteArray(width * height)
        // Copies the first width * height bytes of plane 0, so rows must be packed with no
        // padding; a null buffer leaves the array unfilled.
        plane[0].buffer?.get(yuv, 0, width * height)
        val source = PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, true)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))

        try {
            val result = reader.decode(binaryBitmap)
            complete(true, result.text)
        } catch (e: FormatException) {
            complete(false, "FormatException")
        } catch (e: ChecksumException) {
            complete(false, "ChecksumException")
        } catch (e: NotFoundException) {
            complete(false, "NotFoundException")
        }
    }

}
