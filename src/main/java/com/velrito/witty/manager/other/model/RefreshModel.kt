/*
 * A refresh notice whose toEntity() copies dbId, id, sender and type into a Refresh.
 */
package com.velrito.witty.manager.other.model

/**
 * 刷新通知，type 为 RefreshType 中的值，id 为要刷新的对象（如家庭）
 */
class RefreshModel {
    /**
     * Marked transient, so JSON serialization skips the local row id.
     */
    @Transient
    var dbId: Long = 0
    var id: String = ""
    var sender: String? = null
    var type: Int = RefreshType.UNDEFINE

    fun toEntity() = Refresh(dbId, id, sender, type)
}
