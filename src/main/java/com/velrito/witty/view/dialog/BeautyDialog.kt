/*
 * Shows a bottom sheet with four image buttons, one per BeautyType, that share a single seek bar
 * running from 0 to 100. Each image's tag names its type. A click highlights that image, makes its
 * type current and loads the type's stored progress into the bar. Every bar change is reported to
 * the listener with the current type and stored in progressMap, so switching types keeps each
 * value. The type passed to the constructor is selected at the end of init.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import com.velrito.witty.widget.WittyImageView

class BeautyDialog(context: Context, selectBeautyType: BeautyType) : BottomSheetDialog(context) {

    enum class BeautyType {
        /**
         * 磨皮
         */
        BUFFERING,

        /**
         * 美白
         */
        WHITENING,

        /**
         * 瘦脸
         */
        FACE_LIFT,

        /**
         * 大眼
         */
        EYE_ENLARGE;
    }

    private val images: List<WittyImageView>
    /**
     * Assigning this directly changes which type later bar changes are filed under, but leaves the
     * highlight and the bar position as they were.
     */
    var selectBeautyType: BeautyType = selectBeautyType

    private var onBarChangeListener: OnBarChangeListener? = null

    private val progressMap = HashMap<BeautyType, Int>()

    /**
     * Returns the dialog so calls can be chained.
     */
    fun setOnBarChangeListener(listener: OnBarChangeListener) = apply {
        this.onBarChangeListener = listener
    }

    interface OnBarChangeListener {
        fun onProgressChanged(beautyType: BeautyType, progress: Int)
    }

    private lateinit var mBehavior: BottomSheetBehavior<FrameLayout>

    init {
        val view = View.inflate(context, R.layout.dialog_beauty, null)
        setContentView(view)
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        mBehavior = BottomSheetBehavior.from(view.parent as FrameLayout)
        // Dragging the sheet down hides it without stopping at a collapsed state.
        mBehavior.skipCollapsed = true

        findViewById<WittyImageView>(R.id.iv_filter)!!.tag = BeautyType.BUFFERING
        findViewById<WittyImageView>(R.id.iv_beautify)!!.tag = BeautyType.WHITENING
        findViewById<WittyImageView>(R.id.iv_thin)!!.tag = BeautyType.FACE_LIFT
        findViewById<WittyImageView>(R.id.iv_eye)!!.tag = BeautyType.EYE_ENLARGE
        images = arrayOf(
            findViewById<WittyImageView>(R.id.iv_filter)!!,
            findViewById<WittyImageView>(R.id.iv_beautify)!!,
            findViewById<WittyImageView>(R.id.iv_thin)!!,
            findViewById<WittyImageView>(R.id.iv_eye)!!
        ).asList()
        images.forEach {
            // A tag that is not a BeautyType casts to null, which selectBeautyType ignores.
            it.setOnClickListener { v ->
                selectBeautyType(v.tag as? BeautyType)
            }
        }
        progressMap[BeautyType.BUFFERING] = 0
        progressMap[BeautyType.WHITENING] = 0
        progressMap[BeautyType.FACE_LIFT] = 0
        progressMap[BeautyType.EYE_ENLARGE] = 0
        findViewById<SeekBar>(R.id.seek_bar)!!.max = 100
        findViewById<SeekBar>(R.id.seek_bar)!!.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is not checked, so changes that selectBeautyType makes in code are
                // reported too when they move the bar.
                onBarChangeListener?.onProgressChanged(
                    this@BeautyDialog.selectBeautyType, progress
                )
                progressMap[this@BeautyDialog.selectBeautyType] = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        // No listener can be set yet during construction, so this initial selection reaches only
        // progressMap.
        selectBeautyType(this.selectBeautyType)
    }

    private fun selectBeautyType(beautyType: BeautyType?) {
        when (beautyType) {
            null -> return
            else -> {
                images.forEach {
                    it.isSelected = it.tag as? BeautyType == beautyType
                }
                // Selected first, so the progress change is stored for and reported as the new
                // type.
                // A type with no stored entry starts at 0.
                this.selectBeautyType = beautyType
                findViewById<SeekBar>(R.id.seek_bar)!!.progress = progressMap[beautyType] ?: 0
            }
        }

    }
}
