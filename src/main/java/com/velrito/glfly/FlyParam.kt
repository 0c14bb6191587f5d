/*
 * Each flag is a distinct power of two, so values can be combined with bitwise OR.
 */
package com.velrito.glfly

enum class FlyParam(val param: Int) {
    FLY_WATER_MARK(0x0001),
    FLY_BUFFERING(0x0002),
    FLY_WHITENING(0x0004),
    FLY_FACE_LIFT(0x0008),
    FLY_EYE_ENLARGE(0x0010);
}
