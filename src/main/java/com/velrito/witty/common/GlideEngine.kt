/*
 * An ImageEngine for PictureSelector that loads every image through Glide, shared as one lazily
 * made instance. Full images load at the view's size. Folder covers and grid cells are decoded at
 * 180 and 200 pixels square and center-cropped.
 */
package com.velrito.witty.common

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * PictureSelector's image loading through Glide: thumbnails in the grid and folders, and the
 * full image in its preview.
 */
class GlideEngine private constructor() : ImageEngine {

    companion object {
        /**
         * With the private constructor, createGlideEngine returns this same object on every call,
         * made on first use.
         */
        private val instance by lazy { GlideEngine() }

        @JvmStatic
        fun createGlideEngine(): GlideEngine = instance
    }

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadImage(
        context: Context,
        url: String,
        imageView: ImageView,
        longImageView: SubsamplingScaleImageView?,
        callback: OnImageCompleteCallback?
    ) {
        // The long-image view and callback are not used. The image goes into the plain ImageView,
        // as in the short overload.
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).override(180, 180).centerCrop().into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView)
    }
}
