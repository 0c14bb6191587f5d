/*
 * Loads an image URL into a Bitmap of the given size with Glide, then hands it to completion on
 * the main dispatcher.
 */
package com.velrito.witty.view.moment

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MomentDetailsActivity.getBitmapByImageUrl(
        imageUrl: String, width: Int, height: Int,
        completion: (Bitmap) -> Unit) {
    // get() blocks the calling thread until loading finishes.
    val bitmap = Glide.with(this@getBitmapByImageUrl)
            .asBitmap()
            .load(imageUrl)
            .submit(width, height)
            .get()
    withContext(Dispatchers.Main) {
        completion(bitmap)
    }
}
