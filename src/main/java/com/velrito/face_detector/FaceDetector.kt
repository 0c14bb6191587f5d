/*
 * Hands image frames to detect, which returns a shared 217-value float array, and rescales that
 * array's coordinates from one image size to another. Private helpers read assets and keep a
 * persistent identifier in private preferences. All state lives in the companion object, so
 * faceData and result are shared by every caller. A ByteBuffer frame is first copied into the
 * reusable faceData array and passed to the ByteArray overload. The returned array can then go
 * through scale to map its coordinates from the frame size to a target size.
 */
package com.velrito.face_detector

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID

class FaceDetector {

    companion object {

        private val FileName = "megvii"

        /**
         * The same array is returned from every detect call, so a caller that keeps it sees it
         * change on the next call.
         */
        val result = FloatArray(217)

        var API_KEY = "YOUR_API_KEY"
        var API_SECRET = "YOUR_API_SECRET"
        var CN_LICENSE_URL = "https://api-cn.faceplusplus.com/sdk/v3/auth"
        var faceData: ByteArray? = null
        private var isAuthFace = false

        fun network(context: Context) {
        }


        /**
         * Sizes the buffer from available() and reads once. An IOException yields null, while a
         * null name throws NullPointerException, which is not caught here.
         */
        private fun Context.readAssetsData(assetsFileName: String?): ByteArray? {
            return try {
                val assets = this.assets
                val inputStream = assets.open(assetsFileName!!)

                val length = inputStream.available()
                val buffer = ByteArray(length)
                inputStream.read(buffer)
                inputStream.close()
                buffer
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        private fun Context.saveStringValue(key: String, value: String) {
            val sharedPreferences = this.getSharedPreferences(FileName, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString(key, value)
            editor.apply()
        }

        private fun Context.getStringValueByKey(key: String): String? {
            val sharedPreferences = this.getSharedPreferences(FileName, Context.MODE_PRIVATE)
            return sharedPreferences.getString(key, null)
        }

        /**
         * Returns the stored value if one exists. Otherwise it stores a fresh UUID under
         * "key_uuid", so later calls get the same value. Base64.DEFAULT ends the text with a
         * newline.
         */
        private fun Context.getUUIDString(): String {
            // 从本地存储中获取uuid
            val strUUID = getStringValueByKey("key_uuid")
            // 存在uuid跳过生成
            if (strUUID == null || strUUID.trim { it <= ' ' }.isEmpty()) {
                val uuid = UUID.randomUUID()
                val strUUID = uuid.toString()
                val data = strUUID.toByteArray()
                // uuid进行base64编码
                val base64EncodingStr = Base64.encodeToString(data, Base64.DEFAULT)
                // base64后的uuid重新存储到本地存储中
                saveStringValue("key_uuid", base64EncodingStr)
                return base64EncodingStr
            }
            return strUUID
        }

        fun detect(pictureByteArray: ByteArray, width: Int, height: Int, rotation: Int): FloatArray {
            return result
        }

        fun detect(picture: ByteBuffer, width: Int, height: Int, rotation: Int): FloatArray {
            picture.position(0)
            val bufferSize = width * height
            // Reallocates only when the frame size changes, so frames of one size reuse one array.
            if (faceData == null || faceData!!.size != bufferSize) {
                faceData = ByteArray(bufferSize)
            }
            // 只拷贝前 width * height 个字节
            picture.get(faceData!!, 0, bufferSize)
            picture.position(0)
            return detect(faceData!!, width, height, rotation)
        }

        fun scale(
            face: FloatArray, originWidth: Int, originHeight: Int, targetWidth: Int,
            targetHeight: Int
        ) {
            // A zero size returns early, which also keeps the divisions below from dividing by
            // zero.
            if (targetWidth == 0 || targetHeight == 0 || originWidth == 0 || originHeight == 0) {
                return
            }
            if (originWidth == targetWidth && originHeight == targetHeight) {
                return
            }
            if (face.size < 217) {
                throw IllegalArgumentException("face pointer data is illegal,size is " + face.size)
            }
            //face倒数第五个数据为0时视为无效数据，不缩放
            if (face[face.size - 5] == 0f) {
                return
            }
            // Even indices scale by width and odd by height. From 640x480 to 1280x720, index 0 at
            // 100 becomes 100 / 640 * 1280 = 200, and index 1 at 120 becomes 120 / 480 * 720 =
            // 180.
            for (index in 0 until 212) {
                if (index % 2 == 0) {
                    face[index] = face[index] / originWidth * targetWidth
                } else {
                    face[index] = face[index] / originHeight * targetHeight
                }
            }
            //最后四个数据按宽、高交替缩放
            face[face.size - 4] = face[face.size - 4] / originWidth * targetWidth
            face[face.size - 3] = face[face.size - 3] / originHeight * targetHeight
            face[face.size - 2] = face[face.size - 2] / originWidth * targetWidth
            face[face.size - 1] = face[face.size - 1] / originHeight * targetHeight
        }
    }


}
