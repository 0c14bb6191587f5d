/*
 * Feeds a location fix straight into LocationManager's AMap listener before signing in, then waits
 * until the backend account's info holds a location. The stored coordinates are in GeoJSON order,
 * longitude first and latitude second.
 */
package com.velrito.witty.manager.other

import com.amap.api.location.AMapLocation
import com.velrito.witty.net.BackendTest
import com.velrito.witty.signIn
import com.velrito.witty.until
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationManagerTest : BackendTest() {

    @Test
    fun theDevicesFixGoesToSync() {
        // the AMap SDK hands the phone's fix to the app's listener (it has no network or satellites here)
        LocationManager.INSTANCE.onLocationChanged(AMapLocation("gps").apply {
            latitude = 31.2304; longitude = 121.4737; accuracy = 5f; time = System.currentTimeMillis()
        })
        // The fix arrives before there is an account; the test expects it to reach the account
        // once sign-in completes.
        val me = signIn(server, "13800000001")
        until { server.chat.account(me).getAsJsonObject("info").has("location") }
        val coordinates = server.chat.account(me).getAsJsonObject("info").getAsJsonObject("location").getAsJsonArray("coordinates")
        assertEquals(121.4737, coordinates[0].asDouble, 1e-6)
        assertEquals(31.2304, coordinates[1].asDouble, 1e-6)
    }
}
