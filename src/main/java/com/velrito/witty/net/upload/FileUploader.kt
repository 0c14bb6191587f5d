package com.velrito.witty.net.upload

import java.io.File

fun File.isImage(): Boolean {
    // Empty or one-byte files are never images; only the first byte is tested.
    if (length() <= 1) {
        return false
    }
    val firstByte = readBytes()[0]
    return firstByte == 0xFF.toByte() || firstByte == 0x89.toByte()
}
