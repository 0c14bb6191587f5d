package com.velrito.witty

import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import java.io.File
import java.util.Random

/**
 * Writes an H.264 MP4 of the given length (2 frames a second, 160x120) to file, as a phone's camera
 * would leave one: a bar moving over a gradient, in colours of its own (each file's bytes differ).
 */
fun makeVideo(file: File, seconds: Int): File {
    file.parentFile?.mkdirs()
    val tint = Random().nextInt(256)
    val encoder = SequenceEncoder.createSequenceEncoder(file, 2)
    for (f in 0 until seconds * 2) {
        val picture = Picture.create(160, 120, ColorSpace.RGB)
        val data = picture.getPlaneData(0)
        for (y in 0 until 120) for (x in 0 until 160) {
            val i = (y * 160 + x) * 3
            data[i] = ((if (x / 20 == f % 8) 255 else 40) - 128).toByte()
            data[i + 1] = (y * 2 - 128).toByte()
            data[i + 2] = (tint - 128).toByte()
        }
        encoder.encodeNativeFrame(picture)
    }
    encoder.finish()
    return file
}
