/*
 * Maps the camera output width and height to the size to record at.
 */
package com.velrito.recorder

import android.util.Size

interface RecordResolutionComputer {
    fun compute(cameraOutputWidth: Int, cameraOutputHeight: Int): Size
}
