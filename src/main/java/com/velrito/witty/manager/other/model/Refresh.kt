/*
 * Holds a refresh record and copies every field into a new RefreshModel through toModel.
 */
package com.velrito.witty.manager.other.model

data class Refresh(
    var dbId : Long = 0,
    var id : String,
    var sender : String?,
    var type : Int
) {
    fun toModel() : RefreshModel {
        val rs = RefreshModel()
        rs.dbId = this.dbId
        rs.id = this.id
        rs.sender = this.sender
        rs.type = this.type
        return rs
    }
}
