/*
 * Shows a CameraX preview and passes each analysis frame to a callback as raw planes. After the
 * view is created it asks for camera permission. If permission is granted, it waits for the
 * process camera provider. Then, on the main thread, it binds preview and analysis to this
 * fragment's lifecycle, using the front or back lens from the arguments. Frames are handled on one
 * background thread, and the torch responds only after binding has set camera.
 */
package com.velrito.witty.view.camera

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.velrito.witty.view.base.BaseFragment
import java.util.concurrent.Executors

class CameraAnalysisFragment : BaseFragment() {

    companion object {

        private const val TAG_FRONT = "TAG_FRONT"

        /**
         * The lens choice goes into the arguments so that it outlives fragment recreation;
         * onCreateView copies it back into front.
         */
        fun newInstance(front: Boolean): CameraAnalysisFragment {
            return CameraAnalysisFragment().apply {
                arguments = Bundle()
                arguments?.putBoolean(TAG_FRONT, front)
            }
        }

    }

    var front = false

    var callback: CameraPlaneCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        front = arguments?.getBoolean(TAG_FRONT) ?: false
        // The fragment's whole view is this PreviewView, which previewUse later casts view back
        // to.
        return PreviewView(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding starts only when the callback's first argument is true.
        requestPermissions(arrayOf(Manifest.permission.CAMERA)) { grantedList, deniedList ->
            if (grantedList)
                bindCamera()
        }
    }

    private val cameraProvider by lazy {
        ProcessCameraProvider.getInstance(requireContext())
    }

    private val previewUse by lazy {
        val preview = Preview.Builder().build()
        // This needs the view from onCreateView, so the lazy value must first be read after view
        // creation, as the bind runnable does.
        preview.setSurfaceProvider((view as PreviewView).surfaceProvider)
        return@lazy preview
    }

    /**
     * One thread delivers frames to onFrame one at a time, off the main thread.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    private val analysisUse by lazy {
        val analysis = ImageAnalysis.Builder().build()
        analysis.setAnalyzer(
            analysisExecutor,
            ImageAnalysis.Analyzer { image ->
                val planeArray = Array(image.planes.size) {
                    val p = image.planes[it]
                    CameraPlane(
                        p.rowStride,
                        p.pixelStride,
                        p.buffer
                    )
                }
                // The plane buffers belong to the image, so onFrame must read them before it
                // returns and close runs.
                callback?.onFrame(
                    image.width,
                    image.height,
                    image.imageInfo.rotationDegrees,
                    planeArray
                )
                // Closing releases the frame so CameraX can deliver the next one.
                image.close()
            })
        return@lazy analysis
    }

    private val runnable = Runnable {
        val provider = cameraProvider.get()
        // Clears any earlier binding before binding again.
        provider.unbindAll()
        camera = provider.bindToLifecycle(
            this, if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
            previewUse, analysisUse
        )
    }

    private fun bindCamera() {
        cameraProvider.addListener(runnable, ContextCompat.getMainExecutor(requireContext()))
    }

    var camera: Camera? = null

    fun enableTorch(on: Boolean) {
        // Does nothing until the runnable has bound the camera and stored it.
        camera?.run { cameraControl?.run { enableTorch(on) } }
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
    }

}
