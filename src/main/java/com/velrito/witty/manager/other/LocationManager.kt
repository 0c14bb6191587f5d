/*
 * Process-wide singleton that requests one AMap location fix when both location permissions are
 * granted, keeps the latest Location in MMKV as JSON and posts an EventBus event on every change.
 * Constructing the instance runs init, which may build the lazy client and start it;
 * onLocationChanged stores a successful fix and then stops and destroys the client. The stored
 * value is restored from MMKV at construction, so distance() can work before any new fix arrives.
 */
package com.velrito.witty.manager.other

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.hasPermission
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.util.L
import com.tencent.mmkv.MMKV
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus

/*
 * description: 定位管理
 */
class LocationManager private constructor() : AMapLocationListener {

    companion object {
        const val TAG = "LocationManager"
        const val EVENT_LOCATION_CHANGED = "event_location_changed"

        /**
         * Single shared instance; constructing it runs the permission check and location request
         * in init.
         */
        val INSTANCE = Singleton.value
    }

    private object Singleton {
        val value = LocationManager()
    }

    private val mmkv by lazy { MMKV.defaultMMKV() }

    /*
     * 缓存部分
     */

    private var locationCache: String
        get() = mmkv.decodeString("$TAG/location") ?: ""
        set(value) {
            mmkv.encode("$TAG/location", value)
        }

    /**
     * The initial value is read from the MMKV cache at construction; the observer writes non-null
     * values back and posts the event even when the new value is null.
     */
    var location: Location? by Delegates
        .observable(locationCache.fromJson(Location::class.java)) { _, _, new ->
            if (new != null) {
                locationCache = new.toJson()
            }
            EventBus.getDefault().post(Event(EVENT_LOCATION_CHANGED, new))
        }
        private set

    /*
     * location service
     */

    private val locationClient by lazy {
        // The served AMap SDK (6.5.1) builds no client until told the privacy policy was shown and agreed.
        AMapLocationClient.updatePrivacyShow(appContext, true, true)
        AMapLocationClient.updatePrivacyAgree(appContext, true)
        AMapLocationClient(appContext).apply {
            setLocationListener(this@LocationManager)
        }
    }

    /**
     * Without both permissions no request is made, and location keeps its cached value.
     */
    init {
        // 首先判断是否有定位权限
        if (appContext.hasPermission("android.permission.ACCESS_COARSE_LOCATION")
            && appContext.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            startLocationService()
        }
    }

    override fun onLocationChanged(aMapLocation: AMapLocation) {
        if (aMapLocation.errorCode == 0) {
            // Only errorCode 0 counts as a fix; the client is then stopped because a single fix is
            // all that was requested.
            location = Location(aMapLocation)
            stopLocationService()
        } else {
            L.e(TAG, "获取定位失败：${aMapLocation.errorInfo}")
        }
    }

    private fun startLocationService() {
        val option = AMapLocationClientOption().apply {
            locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
            // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            // 设置只定位一次。
            isOnceLocation = true
            // With isOnceLocation set, this asks for one most recent fix instead of continuous
            // updates.
            isOnceLocationLatest = true
            // 设置是否开启缓存
            isLocationCacheEnable = true
        }
        locationClient.setLocationOption(option)
        locationClient.startLocation()
    }

    private fun stopLocationService() {
        // 停止定位
        if (locationClient.isStarted) {
            locationClient.stopLocation()
        }
        // 销毁定位客户端
        locationClient.onDestroy()
    }

    fun distance(point: Location): Float {
        // Returns -1 when no location is known yet; otherwise returns the straight-line distance
        // in metres computed by AMapUtils.
        val mLocation = location ?: return -1f
        val position = LatLng(mLocation.latitude, mLocation.longitude)
        return AMapUtils.calculateLineDistance(position,
            LatLng(point.latitude, point.longitude))
    }

}
