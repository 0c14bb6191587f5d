/*
 * Holds named integer flag constants; FLY_RECORDABLE_ANDROID is 1.
 */
package com.velrito.glfly

object FlyType{
    const val FLY_RECORDABLE_ANDROID = 1
}
