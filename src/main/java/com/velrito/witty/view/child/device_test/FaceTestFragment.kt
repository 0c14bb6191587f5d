/*
 * Shows a live front-camera preview as one step of a device check, but only after camera, audio
 * and storage permissions are granted. onActivityCreated wires the continue button to the speaker
 * test and the back button, then requests permissions. A refusal loops through a dialog.
 * startCamera and stopCamera share the lazily created provider future, and onHiddenChanged uses
 * them to rebind and release the camera as the fragment is shown and hidden.
 */
package com.velrito.witty.view.child.device_test

import android.os.Bundle
import android.util.Log
import android.util.Size
import android.widget.Button
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.navigation.fragment.findNavController
import com.google.common.util.concurrent.ListenableFuture
import com.velrito.witty.R
import com.velrito.witty.common.ext.launchAppSettings
import com.velrito.witty.common.ext.screenHeight
import com.velrito.witty.common.ext.screenWidth
import com.velrito.witty.common.util.L
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.child.click
import com.velrito.witty.view.dialog.ChildDialog

/**
 * id: FaceTestFragment
 * 描述: 用来做设备测试的，检查设备是否兼容软件
 */
class FaceTestFragment : BaseFragment(R.layout.fragment_face_test) {

    companion object {
        private const val TAG = "FaceTestFragment"
    }

    /**
     * 相机Provider
     */
    private val cameraProvider: ListenableFuture<ProcessCameraProvider> by lazy {
        // Created on first access, which needs the fragment attached to a context; get() on this
        // future blocks until the provider is ready.
        ProcessCameraProvider.getInstance(requireContext())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val nice = requireView().findViewById<Button>(R.id.btn_nice)
        nice.click {
            findNavController().navigate(R.id.action_faceTestFragment_to_speakerTestFragment)
        }
        // The camera starts only from the granted branch, so no preview is bound before the
        // permissions are in place.
        checkPermissions {
            startCamera()
        }
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun checkPermissions(callBack: (() -> Unit)? = null) {
        requestPermissions(
            arrayOf(
                "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"
            )
        ) { hasPermission: Boolean, never: Boolean ->
            if (hasPermission) {
                callBack?.invoke()
            } else {
                with(ChildDialog()) {
                    titleStr = "提示"
                    contentStr = "进入教室需要拍照、录音和存储权限"
                    confirmStr = "确定"
                    // When never is true, confirming opens the app settings screen and ends the
                    // activity instead of asking again. Otherwise it re-runs the same request with
                    // the same callback, so the dialog can repeat until the permissions are
                    // granted.
                    onConfirm = {
                        if (never) {//去应用设置权限
                            requireContext().launchAppSettings()
                            activity?.finish()
                        } else {//继续请求权限
                            checkPermissions(callBack)
                        }
                    }
                    show(this@FaceTestFragment.childFragmentManager, "no_book")
                }
            }
        }
    }

    private fun startCamera() {
        try {
            val preview = Preview.Builder()
                .setTargetResolution(Size(screenWidth, screenHeight))
                .build()
            val previewView = requireView().findViewById<PreviewView>(R.id.previewView)
            preview.setSurfaceProvider(previewView.surfaceProvider)

            // Clearing earlier bindings first means this method can be called again, as
            // onHiddenChanged does, without binding a second preview. The new binding then follows
            // this fragment's lifecycle.
            cameraProvider.get().unbindAll()
            // bind use case to camera
            cameraProvider.get().bindToLifecycle(
                this, CameraSelector.DEFAULT_FRONT_CAMERA, preview
            )
        } catch (e: Exception) {
            // Failures, including a provider that failed to initialize, are only logged, and the
            // screen is left without a preview.
            L.e(TAG, "Use case binding failed", e)
        }
    }

    /**
     *停止相机
     */
    private fun stopCamera() {
        cameraProvider.get()?.unbindAll()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        try {
            if (hidden) {
                stopCamera()
            } else {
                startCamera()
            }
        } catch (e: Exception) {
            Log.d(FaceTestFragment::class.java.simpleName, e.message ?: "onHiddenChanged异常")
            e.printStackTrace()
        }
    }

}
