/*
 * Certificate bytes with their key string, as returned by CertProvider.cert.
 */
package com.velrito.witty.net

class QCert(var data: ByteArray, var key: String)
