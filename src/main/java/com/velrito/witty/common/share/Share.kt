/*
 * Declares the contract each share backend fulfils: send text, an image file, or a web page with a
 * bitmap or file-path thumbnail, and receive activity results.
 */
package com.velrito.witty.common.share

import android.content.Intent
import android.graphics.Bitmap

interface Share {
    fun shareText(text: String)
    fun shareImage(path: String)
    fun shareWebPage(url: String, title: String, content: String, icon: Bitmap)
    fun shareWebPage(url: String, title: String, content: String, icon: String)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
