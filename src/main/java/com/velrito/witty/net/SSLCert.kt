/*
 * Keeps arrays of JSSE key managers and trust managers together.
 */
package com.velrito.witty.net

import javax.net.ssl.KeyManager
import javax.net.ssl.TrustManager

class SSLCert(val km: Array<KeyManager>,
                                val tm: Array<TrustManager>)
