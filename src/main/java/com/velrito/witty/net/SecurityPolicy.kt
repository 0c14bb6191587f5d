package com.velrito.witty.net

import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.common.util.L
import java.io.ByteArrayInputStream
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * 证书策略：由 CertProvider 取得的 PKCS12 证书（及其密码）生成 socket 使用的 SSL 配置
 */
class SecurityPolicy private constructor() {
    companion object {
        private const val TAG = "SecurityPolicy"

        val INSTANCE by lazy { SecurityPolicy() }
    }

    /**
     * Called after a new certificate has been loaded.
     */
    var securityChanged: (() -> Unit)? = null

    @Volatile
    private var cert: SSLCert? = null

    /**
     * Loads on the global queue, since CertProvider blocks until it has a certificate.
     */
    fun loadCert() {
        DispatchQueue.global.postRunnable(Runnable {
            try {
                val qCert = CertProvider.cert()
                val keyStore = KeyStore.getInstance("PKCS12")
                keyStore.load(ByteArrayInputStream(qCert.data), qCert.key.toCharArray())
                val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                kmf.init(keyStore, qCert.key.toCharArray())
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                tmf.init(keyStore)
                cert = SSLCert(kmf.keyManagers, tmf.trustManagers)
                securityChanged?.invoke()
            } catch (e: Exception) {
                L.e(TAG, "证书加载失败: $e")
            }
        })
    }

    /**
     * Drops the cached certificate and downloads it again.
     */
    fun reset() {
        cert = null
        CertProvider.reset()
        loadCert()
    }

    /**
     * Without a loaded certificate the platform's defaults are used.
     */
    fun securityForSocket(): SSLContext = SSLContext.getInstance("TLS").apply {
        init(cert?.km, cert?.tm, null)
    }
}
