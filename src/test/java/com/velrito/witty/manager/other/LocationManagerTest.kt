package com.velrito.witty.manager.other

import android.content.Context
import com.velrito.witty.net.BackendTest
import com.velrito.witty.signIn
import com.velrito.witty.until
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.location.Location as Fix
import android.location.LocationManager as Gps

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.velrito.api_tools", "sandbox.location"]) // its own sandbox: LocationManager starts on this phone
class LocationManagerTest : BackendTest() {

    @Test
    fun theDevicesFixGoesToSync() {
        val gps = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as Gps
        val manager = LocationManager.INSTANCE
        shadowOf(gps).simulateLocation(Fix(Gps.GPS_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737; accuracy = 5f; time = System.currentTimeMillis()
        })
        until { manager.location != null }
        val me = signIn(server, "13800000001")
        until { server.chat.account(me).getAsJsonObject("info").has("location") }
        val coordinates = server.chat.account(me).getAsJsonObject("info").getAsJsonObject("location").getAsJsonArray("coordinates")
        assertEquals(121.4737, coordinates[0].asDouble, 1e-6)
        assertEquals(31.2304, coordinates[1].asDouble, 1e-6)
    }
}
