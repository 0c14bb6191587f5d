/*
 * Receives each analysis frame as its size, rotation in degrees and planes.
 */
package com.velrito.witty.view.camera

interface CameraPlaneCallback {
    fun onFrame(
        width: Int,
        height: Int,
        rotation: Int,
        cameraPlane: Array<CameraPlane>
    )
}
