/*
 * Holds a search's mode, its keyword value of any type, and moment categories.
 */
package com.velrito.witty.manager.moment

class MomentSearch {
    var mode = Mode.ALL
    var value: Any? = null
    var category = listOf<Int>()

    object Mode {
        const val ALL = 0
        const val AGE = 1
        const val CITY = 2
        const val COURSE = 3
    }
}
