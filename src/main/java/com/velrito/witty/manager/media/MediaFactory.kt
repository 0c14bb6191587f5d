/*
 * Builds MediaModel records for images, videos, audio recordings and locations, copying or
 * re-encoding the source into temp files and filling in type, size, dimensions and duration. The
 * image, video and audio builders return a blank MediaModel when the input file is missing or no
 * bitmap can be obtained. Type codes set here are 1 image, 2 GIF, 3 video, 4 audio and 5 location,
 * and prepareMedia switches on 3 and 4.
 */
package com.velrito.witty.manager.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.velrito.witty.common.ext.ext
import com.velrito.witty.common.ext.hasFile
import com.velrito.witty.common.ext.save
import com.velrito.witty.common.ext.tempPathForExt
import com.velrito.witty.common.util.BitmapUtils
import com.velrito.witty.common.util.L
import java.io.File

object MediaFactory {

    fun createForImage(path: String, origin: Boolean = false): MediaModel {
        val ext = path.ext()
        // An empty path, a missing file or a missing extension yields a blank model.
        if (path.isEmpty() || !path.hasFile() || ext.isNullOrEmpty()) {
            return MediaModel()
        }

        val data = File(path).readBytes()
        // BitmapUtils is tried first, and BitmapFactory.decodeFile is the fallback; width and
        // height come from whichever decode succeeds.
        val bitmap = BitmapUtils.decodeBitmap(data, 0, 0) ?: BitmapFactory.decodeFile(path)
        if (bitmap == null) {
            return MediaModel()
        }

        val model = MediaModel()
        model.ext = ext
        model.width = bitmap.width
        model.height = bitmap.height

        // 2: GIF, 1: 图片
        model.type = if (model.ext.equals("gif", true)) 2 else 1
        // The extension check ignores case, so "GIF" also gets type 2.
        model.filePath = tempPathForExt(model.ext)

        // GIFs are copied byte for byte, since a decoded Bitmap holds only a single frame.
        if (model.type == 2) {
            File(path).copyTo(File(model.filePath), true)
        } else {
            // Other images also get a separate cover file, saved from the same bitmap with
            // different save arguments from the main file.
            model.coverPath = tempPathForExt(model.ext)
            bitmap.save(model.coverPath, 20, false)

            /**
             * 如果传入origin为true，则不进行图像压缩
             */
            if (origin) {
                File(path).copyTo(File(model.filePath), true)
            } else {
                bitmap.save(model.filePath, 90)
            }
        }
        model.origin = false
        // fileSize measures the written output, not the source, so it reflects any re-encoding.
        model.fileSize = File(model.filePath).length()

        L.d(msg = "图片大小: ${model.fileSize / 1024}kb")

        return model
    }

    /**
     * coverTime is in microseconds, as MediaMetadataRetriever expects, so the default 1 asks for
     * the sync frame nearest the start; a given duration is taken in milliseconds.
     */
    fun createForVideo(path: String, coverTime: Long = 1, duration: Long? = null): MediaModel {
        if (path.isEmpty() || !path.hasFile()) {
            return MediaModel()
        }

        val file = File(path)

        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(path)
        var coverBitmap = retriever.getFrameAtTime(coverTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        if (coverBitmap == null) {
            coverBitmap = getThumbnail(path)
        }
        // A passed-in duration wins, then the metadata duration in milliseconds, then 0; for
        // example, 15300 becomes 15.3 seconds below.
        val duration = duration ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        // The retriever is released before the null check, so the early return does not skip the
        // release.
        retriever.release()
        if (coverBitmap == null) {
            return MediaModel()
        }
        val durationInSeconds = duration / 1000f

        val model = MediaModel()
        model.ext = "mp4"

        model.coverPath = tempPathForExt("jpg")
        model.filePath = tempPathForExt(model.ext)
        model.width = coverBitmap!!.width
        model.height = coverBitmap.height
        model.type = 3 // 视频
        model.duration = durationInSeconds
        // The size comes from the source file, which the copy below duplicates unchanged.
        model.fileSize = file.length()

        coverBitmap.save(model.coverPath, 60)
        file.copyTo(File(model.filePath), true)

        L.d(msg = "视频大小: ${model.fileSize / 1024}kb")

        return model
    }

    /**
     * The recording is referenced in place, not copied; duration goes from milliseconds to
     * seconds, so 4500 gives 4.5.
     */
    fun createForAudio(file: File, text: String?, duration: Long): MediaModel {
        if (!file.exists()) {
            return MediaModel()
        }

        val model = MediaModel()
        model.ext = "amr"
        model.filePath = file.absolutePath
        model.type = 4 // 音频
        model.note = text
        model.duration = duration / 1000f
        model.fileSize = file.length()

        L.d(msg = "音频大小: ${model.fileSize / 1024}kb 录音长度: ${model.duration}s")

        return model
    }

    fun createForLocation(name: String?, bitmap: Bitmap?, latitude: Double, longitude: Double): MediaModel {
        val model = MediaModel()
        model.ext = "jpg"
        model.filePath = tempPathForExt(model.ext)
        model.type = 5 // 地理位置
        model.note = name
        // Without a bitmap the size defaults to 1×1 and nothing is written at filePath.
        model.width = bitmap?.width ?: 1
        model.height = bitmap?.height ?: 1
        model.latitude = latitude
        model.longitude = longitude

        L.d(msg = "地理位置: $latitude, $longitude")

        if (bitmap != null) {
            bitmap.save(model.filePath, 90)
        }

        return model
    }

    /**
     * Any exception from the thumbnail API becomes null, which makes createForVideo return a blank
     * model.
     */
    private fun getThumbnail(path: String): Bitmap? {
        try {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)
        } catch (e: Exception) {
            return null
        }
    }
}
