package com.velrito.glfly

/**
 * In FlySurfaceFilter the level, face point and beauty calls reach native code on the caller's
 * thread. Watermark toggling is posted to the filter thread.
 */
interface IBeautyFilter {
    /**
     * set face point
     */
    fun setFacePoint(points: FloatArray)

    /**
     * set beauty level
     */
    fun setFlyLevel(param: FlyParam, level: Float)

    /**
     * get beauty level
     */
    fun getFlyLevel(param: FlyParam): Float

    /**
     * enable beauty
     */
    fun enableBeauty(enable: Boolean)

    /**
     * enable watermark
     */
    fun enableWaterMark(enable: Boolean)
}
