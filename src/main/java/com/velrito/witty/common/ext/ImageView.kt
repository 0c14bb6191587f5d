/*
 * Extension functions that load a string, or a resource id, into an ImageView through Glide, plus
 * helpers that check a file's decoded size, match URLs and pick a downsampling factor. Every
 * loader first returns without doing anything when isUnavailable(context) is true. Otherwise it
 * builds one Glide request and ends it with into(this). The loaders differ only in cache policy,
 * target size, placeholder and error images, transition, thumbnail and result callbacks. The
 * String and BitmapFactory.Options helpers do not depend on the loaders.
 */
package com.velrito.witty.common.ext

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Patterns
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velrito.witty.R

fun ImageView.loadImageWithoutCache(data: String?, placeholderId: Int = R.color.gray) {
    if (isUnavailable(context)) {
        return
    }
    // Skipping the memory cache and using DiskCacheStrategy.NONE makes every call fetch the source
    // again, so a changed image at the same URL is shown instead of a cached copy.
    Glide.with(this.context).load(data)
        .placeholder(placeholderId)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .into(this)
}

fun ImageView.loadImageForGrid(data: String?, placeholderId: Int = R.color.gray) {
    if (isUnavailable(context)) {
        return
    }
    // Each grid cell is a square one third of the screen wide, so a 1080 px screen requests
    // 360x360.
    val gridWidth = getScreenWidth() / 3
    loadImageForSize(data, gridWidth, gridWidth, placeholderId)
}

fun ImageView.loadImageForSize(
    data: String?,
    width: Int,
    height: Int,
    placeholderId: Int = R.color.gray
) {
    if (isUnavailable(context)) {
        return
    }
    Glide.with(this.context).load(data)
        .placeholder(placeholderId)
        .fitCenter()
        .override(width, height)
        .into(this)
}

fun ImageView.loadImageForAvatar(
    data: String?,
    placeholderId: Int = R.mipmap.ic_default_avatar,
    _2x: Boolean = true,
    isCircle: Boolean = false
) {
    if (isUnavailable(context)) {
        return
    }
    // Truncated to an int, so a 1080 px screen gives 1080 / 4.6 = 234.78, which becomes 234 px.
    val size = (getScreenWidth() / 4.6).toInt()
    // The "_2x" suffix is added only to a non-empty string with _2x set, so "a.jpg" becomes
    // "a.jpg_2x". Null or empty data is passed on unchanged and only the placeholder shows.
    val thumb = if (!data.isNullOrEmpty() && _2x) "${data}_2x" else data
    Glide.with(this.context).asBitmap().load(thumb).placeholder(placeholderId)
        .override(size, size)
        .apply { if (isCircle) circleCrop() }
        .into(this)
}

fun ImageView.loadChildAvatar(
    data: String?,
    gender: Int,
    _2x: Boolean = true
) {
    if (isUnavailable(context)) {
        return
    }
    val size = (getScreenWidth() / 4.6).toInt()
    val thumb = if (!data.isNullOrEmpty() && _2x) "${data}_2x" else data
    Glide.with(this.context).asBitmap().load(thumb)
        .placeholder(if (gender == 0) R.drawable.ic_child_default_avatar_boy else R.drawable.ic_child_default_avatar_girl)
        .error(if (gender == 0) R.drawable.ic_child_default_avatar_boy else R.drawable.ic_child_default_avatar_girl)
        .override(size, size)
        .into(this)
}

fun ImageView.loadImageFromResource(drawableId: Int) {
    if (isUnavailable(context)) {
        return
    }
    Glide.with(this.context).load(drawableId).into(this)
}

fun ImageView.loadImage(data: String?, placeholderId: Int = R.color.gray) {
    if (isUnavailable(context)) {
        return
    }
    Glide.with(this.context).load(data).placeholder(placeholderId)
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(this)
}

fun ImageView.loadImageWithImageSize(
    data: String,
    placeholderId: Int = R.drawable.svg_placeholder
) {
    if (isUnavailable(context)) {
        return
    }
    Glide.with(this.context).load(data)
        .skipMemoryCache(false)
        .placeholder(placeholderId)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .override(
            if (this.width <= 0) getScreenWidth() else this.width,
            if (this.height <= 0) getScreenHeight() else this.height
        )
        .into(this)
}

fun ImageView.loadImageWithThumb(
    data: String,
    thumb: Float = 0.1f
) {
    if (isUnavailable(context)) {
        return
    }
    Glide.with(this.context).load(data)
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .thumbnail(thumb)
        .override(
            if (this.width <= 0) getScreenWidth() else this.width,
            if (this.height <= 0) getScreenHeight() else this.height
        )
        .into(this)
}

fun ImageView.loadImageWithoutPlaceHolder(
    data: String, success: (() -> Boolean)? = null, fail: (() -> Boolean)? = null
) {
    if (isUnavailable(context)) {
        return
    }
    Glide.with(this.context).load(data)
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable?>,
                isFirstResource: Boolean
            ): Boolean {
                // The callback's result goes straight back to Glide, where true means the listener
                // handled the result and the view is not updated. A missing callback gives false,
                // so Glide sets the image or error as usual.
                return fail?.invoke() ?: false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                return success?.invoke() ?: false
            }
        })
        .into(this)
}

fun ImageView.loadImageWithoutPlaceHolderAndThumb(
    data: String, thumb: String,
    success: () -> Unit, fail: () -> Unit,
) {
    if (isUnavailable(context)) {
        return
    }
    Glide.with(this.context).load(data)
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .thumbnail(
            Glide.with(this.context).load(thumb)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        fail.invoke()
                        // Returning false lets Glide put the thumbnail or error into the view as
                        // usual.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        success.invoke()
                        return false
                    }
                })
        )
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                fail.invoke()
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                success.invoke()
                return false
            }
        })
        .into(this)
}

fun String.isBigImage(): Boolean {
    val options = BitmapFactory.Options()
    // Only the image bounds are read, not the pixels. If the file cannot be decoded, outWidth and
    // outHeight stay -1, the product is 1 and the result is false.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(this, options)
    // The image counts as big when it has more than twice the screen's pixels. On a 1080x1920
    // screen the limit is 4,147,200, so a 4000x3000 image (12,000,000) is big.
    return options.outWidth * options.outHeight > getScreenWidth() * getScreenHeight() * 2
}

fun String.isNetImage(): Boolean {
    // matches() needs the whole string to be a web URL; a URL that is only part of the text is
    // rejected.
    return Patterns.WEB_URL.matcher(this).matches()
}

/**
 * Expects outWidth and outHeight to be filled in by an earlier decode with inJustDecodeBounds. For
 * a 4000x3000 image and a request of 1000x1000, the halves are 2000x1500: factor 1 passes and
 * doubles to 2, then 1500/2 = 750 < 1000 stops the loop, so 2 is returned.
 */
fun BitmapFactory.Options.calculateInSampleSize(
    reqWidth: Int,
    reqHeight: Int
): Int {
    // Raw height and width of image
    val (height: Int, width: Int) = this.run { outHeight to outWidth }
    var inSampleSize = 1

    if (height > reqHeight || width > reqWidth) {
        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}
