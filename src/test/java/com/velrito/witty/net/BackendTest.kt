package com.velrito.witty.net

import com.velrito.host.HostApplication
import com.velrito.witty.manager.account.accountManager
import com.velrito.stub.backend.BackendServer
import com.velrito.stub.backend.StubProtocol
import org.junit.After
import org.junit.Before
import org.robolectric.annotation.Config

/**
 * Runs the backend stand-in in this JVM on a free loopback port and points the app's hosts at it.
 */
@Config(application = HostApplication::class)
abstract class BackendTest {

    lateinit var server: BackendServer

    @Before
    fun startBackend() {
        server = BackendServer.start(BackendServer.Options().apply {
            port = 0
            wsPort = 0
        })
        System.setProperty(StubProtocol.BACKEND_PROPERTY, server.baseUrl())
    }

    @After
    fun stopBackend() {
        // the app's singletons outlive a test in Robolectric's sandbox: sign this phone out locally
        if (accountManager.hasAccount) {
            accountManager.destroyCurrentAccount()
        }
        BackendServer.stop()
    }
}
