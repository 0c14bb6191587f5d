/*
 * Shows one picture whose path arrives through the fragment arguments that newInstance builds and
 * onCreate reads back. A path that passes isUrl goes to photoView through loadImage; any other
 * path is treated as a local uri and shown in scaleImageView, where zoom and pan follow the
 * operable flag. Scale and center changes in scaleImageView are debounced and reported through
 * onStateChangeCallBack. setScaleAndCenter drives the same view from outside and needs the
 * fragment's view to exist, since requireView throws otherwise.
 */
package com.velrito.witty.view.common.fragment

import android.graphics.PointF
import android.os.Bundle
import android.view.View
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.isUrl
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.visible
import com.velrito.witty.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_preview_picture.view.*
import kotlin.math.max
import kotlin.math.min

/**
 * 预览大图界面
 */
class PreviewPictureFragment : BaseFragment(R.layout.fragment_preview_picture) {
    //用来保存传递过来显示的照片地址，可能是网络地址，也可能是本地地址
    private var imagePath: String? = null

    //用来保存初始状态时可否做手势操作
    private var operable = true

    //点击图片回调
    var onClickImageCallBack: (() -> Unit)? = null

    //缩放比例和位置变化回调
    var onStateChangeCallBack: ((scale: Float, center: PointF?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imagePath = arguments?.getString(EXTRA_IMAGE_PATH)
        // The true fallback applies only when the argument is absent; newInstance always stores
        // it.
        operable = arguments?.getBoolean(EXTRA_OPERABLE) ?: true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With a null path, neither view is made visible, loaded or given listeners.
        imagePath?.let { path ->
            when {
                path.isUrl() -> { //是在线图片地址
                    requireView().photoView.visible()
                    requireView().photoView.loadImage(path) //显示网络图片
                    requireView().photoView.setOnClickListener {
                        onClickImageCallBack?.invoke()
                    }
                }
                else -> {
                    //不是在线图片，其实就是本地相册/相机拍照地址uri
                    requireView().scaleImageView.visible()
                    requireView().scaleImageView.setImage(ImageSource.uri(path))
                    //设置是否允许手势操作
                    requireView().scaleImageView.setZoomEnabled(operable)
                    requireView().scaleImageView.setPanEnabled(operable)

                    requireView().scaleImageView.setOnClickListener {
                        onClickImageCallBack?.invoke()
                    }
                    requireView().scaleImageView.setOnStateChangedListener(object :
                            SubsamplingScaleImageView.OnStateChangedListener {
                        override fun onScaleChanged(newScale: Float, origin: Int) {
                            // Removing the pending runnable before posting it again debounces, so
                            // a burst of changes yields one callback 100 ms after the last one.
                            requireView().scaleImageView.removeCallbacks(updateRunnable)
                            requireView().scaleImageView.postDelayed(updateRunnable, 100)
                        }

                        override fun onCenterChanged(newCenter: PointF?, origin: Int) {
                            requireView().scaleImageView.removeCallbacks(updateRunnable)
                            requireView().scaleImageView.postDelayed(updateRunnable, 100)
                        }
                    })
                }
            }
        }
    }

    val updateRunnable = Runnable {
        // The runnable can fire after the view is destroyed; it then returns without calling back.
        val rootView = view ?: return@Runnable
        onStateChangeCallBack?.invoke(rootView.scaleImageView.scale, rootView.scaleImageView.center)
    }

    /**
     * 设置缩放比例和位置
     * @param scale Float
     * @param center PointF?
     */
    fun setScaleAndCenter(scale: Float, center: PointF?) {
        // The center is read as a fraction of the source size, clamped to 0..1. For example, (0.5,
        // 1.4) on a 2000x1000 image becomes (1000, 1000), and a null center becomes (1000, 500).
        // start is skipped when no animation builder is returned.
        requireView().scaleImageView.animateScaleAndCenter(scale, center?.let {
            // 计算请求坐标在图像中心相对偏移。
            // 我们填写了X和Y的坐标值。如果大于1或小于0，
            // 那么它们将会被移动到1和0。
            PointF(max(0f, min(1.0f, it.x)) * requireView().scaleImageView.sWidth,
                max(0f, min(1.0f, it.y)) * requireView().scaleImageView.sHeight)
        } ?: PointF(requireView().scaleImageView.sWidth / 2f,
            requireView().scaleImageView.sHeight / 2f))?.start()
    }

    companion object {
        const val TAG = "PreviewPictureFragment"
        private const val EXTRA_IMAGE_PATH = "extra_image_path"
        private const val EXTRA_OPERABLE = "extra_operable"
        @JvmStatic
        fun newInstance(imagePath: String, operable: Boolean = true) =
            PreviewPictureFragment().apply {
                // Values go into the arguments bundle rather than fields, so onCreate can read
                // them again when the fragment is recreated.
                arguments = Bundle().apply {
                    putString(EXTRA_IMAGE_PATH, imagePath)
                    putBoolean(EXTRA_OPERABLE, operable)
                }
            }
    }
}
