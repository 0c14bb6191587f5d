/*
 * Supplies the client certificate data and its key, and caches both in Keychain after the first
 * successful download. cert returns the stored pair only when both entries exist and otherwise
 * downloads them. reset removes both entries, so the next cert call fetches again. A download does
 * not return until it succeeds.
 */
package com.velrito.witty.net

import com.velrito.api_tools.SZAPITool
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.util.Keychain
import com.velrito.witty.common.util.L

object CertProvider {
    private const val TAG = "CertProvider"

    fun reset() {
        Keychain.remove("CertProvider.certData")
        Keychain.remove("CertProvider.certKey")
    }

    fun cert(): QCert {
        val dat = Keychain.data("CertProvider.certData")
        val key = Keychain.string("CertProvider.certKey")
        return if (dat != null && key != null) {
            QCert(dat, key)
        } else {
            downloadCert()
        }
    }

    // Retries every second until a usable certificate is obtained
    private tailrec fun downloadCert(): QCert {
        L.i(TAG, "开始下载证书")
        val dat = SZAPITool.certData("https://api.example/setting?get=ssl")
        val key = SZAPITool.certKey(
            CertKeyRequest().toJson(),
            "https://api.example/setting/s-pwd"
        )
        // A result is kept only if both parts arrived and the data is longer than 100 bytes.
        // Otherwise nothing is stored and the download is tried again.
        return if (dat != null && key != null && dat.size > 100) {
            L.i(TAG, "证书下载成功")
            Keychain.set("CertProvider.certData", dat)
            Keychain.set("CertProvider.certKey", key)
            QCert(dat, key)
        } else {
            // Blocks the calling thread; each retry runs as a loop, not a deeper call.
            Thread.sleep(1000)
            downloadCert()
        }
    }

}
