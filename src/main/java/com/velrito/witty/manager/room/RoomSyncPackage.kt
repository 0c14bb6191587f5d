/*
 * Describes one sync message for a room: a content type code and an action code, plus optional
 * details in Desc.
 */
package com.velrito.witty.manager.room

class RoomSyncPackage {
    /**
     * 房间号
     */
    var rid : String = ""
    /**
     * 调色板编号
     */
    var mid : String? = null
    /**
     * 内容类型
     */
    var type : Int = 0
    /**
     * 动作
     */
    var action : Int = 0
    /**
     * 内容描述
     */
    var desc : Desc? = null

    object Type {
        const val UNDEFINE = 0
        const val TEXT = 1
        const val IMAGE = 2
        const val VIDEO = 3
        const val RECORD = 4
        const val RECORD_COMPLETE = 5
        const val REST = 6
        const val BEGIN = 7
        const val FINISH = 8
    }

    object Action {
        const val UNDEFINE = 0
        const val START = 1
        const val UPDATE = 2
        const val STOP = 3
    }

    /**
     * Carries the operation name, an optional center point, a scale and a position for the synced
     * content.
     */
    class Desc {
        var operate : String = ""
        var centerX : Float ?= null
        var centerY : Float ?= null
        /**
         * Scale defaults to 1 and position to zero when the sender gives neither.
         */
        var scale : Float = 1f
        var position : Long = 0
    }
}
