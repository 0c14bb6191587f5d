/*
 * Carries one image plane: its bytes plus its row and pixel strides.
 */
package com.velrito.witty.view.camera

import java.nio.ByteBuffer

class CameraPlane(
    var rowStride: Int,
    var pixelStride: Int,
    var buffer: ByteBuffer?
)
