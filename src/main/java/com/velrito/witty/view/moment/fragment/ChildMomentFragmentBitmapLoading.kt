/*
 * Loads an image URL into a bitmap sized to the given width and height, then passes it to the
 * callback on the main thread.
 */
package com.velrito.witty.view.moment.fragment

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChildMomentFragment.loadBitmapByImageUrl(
    imageUrl: String,
    screenWidth: Int,
    screenHeight: Int,
    completion: (Bitmap) -> Unit
) {
    val futureTarget =
        Glide.with(requireContext())
            .asBitmap()
            .load(imageUrl)
            .submit(screenWidth, screenHeight)
    // This blocks the calling thread until Glide finishes, and it throws if the load fails.
    val bitmap: Bitmap = futureTarget.get()
    withContext(Dispatchers.Main) { completion(bitmap) }
}
