/*
 * Integer codes for the kind of refresh stored in Refresh.type.
 */
package com.velrito.witty.manager.other.model

object RefreshType {
    /**
     * 未知
     */
    const val UNDEFINE = 0
    /**
     * 家庭信息更新
     */
    const val FAMILY_UPDATE = 1

}
