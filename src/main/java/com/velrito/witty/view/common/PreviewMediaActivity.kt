/*
 * Shows a full-screen preview of a single video or a single image, picked by a type and a path
 * carried in the launching Intent. The companion launch functions put the type and its path into
 * the Intent and play an enter animation. onCreate reads them back, from the saved state after
 * recreation and otherwise from the Intent, then swaps a matching preview fragment into the
 * container. Tapping the container, or the image in picture mode, finishes the activity with an
 * exit animation. The three fields are the only state, and onSaveInstanceState writes them back so
 * a recreated activity shows the same media.
 */
package com.velrito.witty.view.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.velrito.witty.R
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.fragment.PreviewPictureFragment
import com.velrito.witty.view.common.fragment.PreviewVideoFragment

class PreviewMediaActivity : BaseActivity() {
    private var type: Type? = null
    private var videoPath: String? = null
    private var imagePath: String? = null

    enum class Type {
        PREVIEW_VIDEO,
        PREVIEW_IMAGE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_media)
        fullscreen(false)
        hideStatusBar()
        // This must run before the when below, because type and both paths stay null until it
        // fills them.
        initParams(savedInstanceState)
        // A null type, or a null path for the chosen type, adds no fragment; the screen stays
        // empty but still closes on tap.
        when (type) {
            Type.PREVIEW_VIDEO -> videoPath?.let {
                showFragment(PreviewVideoFragment.newInstance(it, false, false, false))
            }

            Type.PREVIEW_IMAGE -> imagePath?.let {
                showFragment(PreviewPictureFragment.newInstance(it).also { picFragment ->
                    picFragment.onClickImageCallBack = { finish() }
                })
            }

            else -> {
            }
        }

        initListener()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_TYPE, type)
        outState.putString(EXTRA_VIDEO_PATH, videoPath)
        outState.putString(EXTRA_IMAGE_PATH, imagePath)
    }

    private fun initParams(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // The safe cast gives null when the key is absent or holds something other than a
            // Type, which leads to the empty branch in onCreate.
            type = savedInstanceState.getSerializable(EXTRA_TYPE) as? Type
            videoPath = savedInstanceState.getString(EXTRA_VIDEO_PATH)
            imagePath = savedInstanceState.getString(EXTRA_IMAGE_PATH)
        } else {
            type = intent?.getSerializableExtra(EXTRA_TYPE) as? Type
            videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH)
            imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH)
        }
    }

    private fun initListener() {
        findViewById<FrameLayout>(R.id.container).setOnClickListener { finish() }
    }

    private fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(com.velrito.glfly.R.id.container, fragment, fragment.tag)
        // commitAllowingStateLoss lets the replace run even after the state has been saved, with
        // the risk that the transaction is not kept across a restore.
        transaction.commitAllowingStateLoss()
    }

    override fun finish() {
        super.finish()
        // This runs after super.finish so the exit animation replaces the default closing
        // transition; 0 means the screen underneath gets no enter animation.
        overridePendingTransition(0, R.anim.preview_anim_exit)
    }

    companion object {

        private const val TAG = "PreviewMediaActivity"
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_VIDEO_PATH = "extra_video_path"
        private const val EXTRA_IMAGE_PATH = "extra_image_path"

        /**
         * Only the video path is put, so imagePath stays null in the launched activity.
         */
        fun launchForVideo(activity: Activity, videoPath: String) {
            Intent(activity, PreviewMediaActivity::class.java).apply {
                putExtra(EXTRA_TYPE, Type.PREVIEW_VIDEO)
                putExtra(EXTRA_VIDEO_PATH, videoPath)
                activity.startActivity(this)
                // overridePendingTransition has to come right after startActivity to apply to that
                // transition.
                activity.overridePendingTransition(R.anim.preview_anim_enter, R.anim.preview_anim_fade_in)
            }
        }

        fun launchForImage(activity: Activity, imagePath: String) {
            Intent(activity, PreviewMediaActivity::class.java).apply {
                putExtra(EXTRA_TYPE, Type.PREVIEW_IMAGE)
                putExtra(EXTRA_IMAGE_PATH, imagePath)
                activity.startActivity(this)
                activity.overridePendingTransition(R.anim.preview_anim_enter, R.anim.preview_anim_fade_in)
            }
        }

    }
}
