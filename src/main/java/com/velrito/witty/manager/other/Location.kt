/*
 * Mutable coordinates plus region names, filled either from an AMap fix or from a LocationInfo
 * coordinate pair.
 */
package com.velrito.witty.manager.other

import com.amap.api.location.AMapLocation

/*
 * description: 位置信息
 */
class Location {

    var country: String = ""
    var province: String = ""
    var city: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    constructor()

    constructor(aMapLocation: AMapLocation) {
        latitude = aMapLocation.latitude
        longitude = aMapLocation.longitude
        country = aMapLocation.country
        province = aMapLocation.province
        city = aMapLocation.city
    }

    // coordinates 顺序为 [经度, 纬度]
    constructor(locationInfo: LocationInfo) {
        latitude = locationInfo.coordinates[1]
        longitude = locationInfo.coordinates[0]
    }

    /**
     * Returns [longitude, latitude], the order the LocationInfo constructor reads, so converting
     * back and forth keeps both values in place.
     */
    fun toCoordinates() = listOf(longitude, latitude)

}
