/*
 * Wraps a [longitude, latitude] list and converts it to a Location.
 */
package com.velrito.witty.manager.other

/*
 * description: 坐标定位信息
 */
data class LocationInfo(var coordinates: List<Double>) {

    fun toLocation() = Location(this)

}
