/*
 * Runs a feedback screen where the user types a message, attaches up to four screenshots and
 * submits them together. The adapter's list of image paths holds a sentinel entry that is drawn as
 * the add tile. Tapping that tile asks for storage permission, opens the gallery picker, and
 * routes each chosen path through onAddItem. Submitting uploads every real path one after another
 * on a background thread, collects the returned URLs, and then sends the text and URLs to the
 * feedback endpoint, handling the result back on the main thread.
 */
package com.velrito.witty.view.me.setting

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.velrito.witty.R
import com.velrito.witty.common.GlideEngine
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.launchAppSettings
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.loadImageFromResource
import com.velrito.witty.common.ext.maxLength
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.runGlobalIO
import com.velrito.witty.common.ext.screenWidth
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.common.impl.SimpleTextWatcher
import com.velrito.witty.manager.media.MediaFactory
import com.velrito.witty.manager.media.MediaUploader
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.feedback
import com.velrito.witty.net.http.request.FeedbackParameter
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseAdapter
import com.velrito.witty.view.common.PreviewMediaActivity
import com.velrito.witty.view.dialog.CustomDialog
import java.util.concurrent.CountDownLatch
import kotlin.text.trim
import kotlinx.android.synthetic.main.activity_feedback.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FeedbackActivity : BaseActivity() {

    companion object {
        /**
         * Sentinel value in the adapter list that marks the add tile; submit skips it, so it is
         * never uploaded.
         */
        private const val IMAGE_PATH_PLACEHOLDER = "image_path_placeholder"
        /**
         * Used as the grid's span count and as the divisor for tile width, so all tiles, including
         * the add tile, fit in one row.
         */
        private const val MAX_SCREENSHOT_COUNT = 4

        fun launch(context: Context) {
            context.startActivity(Intent(context, FeedbackActivity::class.java))
        }
    }

    private val adapter by lazy {
        ImageAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feedback)
        title_bar.setLeftClickListener { finish() }
        // Scrolling is turned off in both directions because at most four tiles ever exist and
        // they fit in a single row.
        screenshot_list.layoutManager = object : GridLayoutManager(this, MAX_SCREENSHOT_COUNT, RecyclerView.VERTICAL, false) {
            override fun canScrollHorizontally() = false
            override fun canScrollVertically() = false
        }
        screenshot_list.adapter = adapter
        // The list starts with only the add tile, which later inserts keep as the last entry.
        adapter.add(IMAGE_PATH_PLACEHOLDER)

        initListener()
    }

    private fun initListener() {
        title_bar.setLeftClickListener { finish() }
        edit.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // The button checks the untrimmed text, but the counter shows the trimmed length;
                // whitespace-only input enables the button, and submit then ignores it after
                // trimming.
                btn_ok.isEnabled = !s.isNullOrEmpty()
                tv_length.text = "${s.toString().trim().length}/${edit.maxLength()}"
            }
        })
        btn_ok.setOnClickListener { submit() }
    }

    internal fun choosePicture() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine.createGlideEngine())
            .isCamera(false)
            .maxSelectNum(MAX_SCREENSHOT_COUNT - adapter.itemCount + 1)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onCancel() {}

                override fun onResult(result: MutableList<LocalMedia>?) {
                    result?.forEach {
                        onAddItem(it.realPath)
                    }
                }
            })
    }

    /**
     * If permission is denied, a dialog explains why; its confirm button opens the app settings
     * when the system will no longer prompt, and otherwise requests again with the same callback.
     */
    internal fun checkPermissions(callBack: (() -> Unit)? = null) {
        val permission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        requestPermissions(permission) { granted, isNeverAsk ->
            if (granted) callBack?.invoke()
            else {
                CustomDialog(this)
                    .setMessage(
                        "当前状态无法访问相册，请尝试以下方案解决：\n1、未开启存储权限：在设置应用权限中允许使用存储权限",
                        Gravity.START
                    )
                    .setConfirmListener("设置权限") {
                        if (isNeverAsk) launchAppSettings()
                        else checkPermissions(callBack)
                    }
                    .setCancelListener("取消")
                    .show()
            }
        }
    }

    /**
     * Three images plus the add tile gives itemCount 4, so the add tile at index 3 is replaced and
     * the list holds four images with no add tile. Otherwise the path goes just before the add
     * tile, so [a, P] becomes [a, b, P].
     */
    private fun onAddItem(imagePath: String) {
        if (adapter.itemCount > MAX_SCREENSHOT_COUNT - 1) {
            adapter.set(MAX_SCREENSHOT_COUNT - 1, imagePath)
        } else {
            adapter.add(adapter.itemCount - 1, imagePath)
        }
    }

    private fun submit() {
        val content = edit.text.toString().trim()
        if (content.isEmpty()) return

        showLoading()
        // Uploads are asynchronous; each latch blocks this background block until that upload's
        // callback fires, so images go up in list order and imageUrls is complete before the
        // request is built.
        runGlobalIO {
            val imageUrls = mutableListOf<String>()
            for(it in adapter.items) {
                if(it != IMAGE_PATH_PLACEHOLDER) {
                    val latch = CountDownLatch(1)
                    val media = MediaFactory.createForImage(it)
                    MediaUploader.INSTANCE.uploadMedia(
                        media,
                        { _, count -> count >= 5 },
                        5L
                    ) { success, url, _, _, _ ->
                        if(success && url.isNotEmpty()) imageUrls.add(url)
                        latch.countDown()
                    }
                    try {
                        // If the wait is interrupted, the exception is swallowed and the loop
                        // moves on to the next image.
                        latch.await()
                    } catch(e: java.lang.Exception) {
                    }
                }
            }
            ApiHelper.INSTANCE.feedback(lifecycleScope, FeedbackParameter().apply {
                this.content = content
                this.images = imageUrls
            }) {
                // The result callback switches to the main thread before it touches the loading
                // view, shows a toast or closes the screen.
                withContext(Dispatchers.Main) {
                    dismissLoading()
                    if (it.isSuccess) {
                        toast("提交成功")
                        finish()
                    } else toast(it.failure?.localizedDescription ?: "提交失败")
                }
            }
        }

    }

    @SuppressLint("SetTextI18n")
    inner class ImageAdapter : BaseAdapter<String, ImageAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_suggest_screenshot).apply {
                val params = layoutParams
                // Each tile gets an equal share of the screen width after subtracting dip(32); if
                // screenWidth is 1080 and dip(32) is 96, each tile is (1080 - 96) / 4 = 246 wide.
                params.width = (screenWidth - context.dip(32)) / MAX_SCREENSHOT_COUNT
                layoutParams = params
            })
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val image: ImageView = itemView.findViewById(R.id.image)
            private val delete: ImageView = itemView.findViewById(R.id.delete)

            init {
                itemView.setOnClickListener {
                    it.repeatClickLock()
                    doWithPosition { pos ->
                        val path = getItem(pos)
                        // Tapping the add tile leads to the picker only after permission is
                        // granted, while tapping an image tile opens a full preview of that path.
                        if(path == IMAGE_PATH_PLACEHOLDER) {
                            checkPermissions {
                                choosePicture()
                            }
                        } else {
                            PreviewMediaActivity.launchForImage(this@FeedbackActivity, path)
                        }
                    }
                }
                delete.setOnClickListener {
                    it.repeatClickLock()
                    doWithPosition { pos ->
                        remove(pos)
                        // Deleting from a full list of four images would leave no add tile, so it
                        // is appended again: [a, b, c, d] minus b becomes [a, c, d, P].
                        if (!contains(IMAGE_PATH_PLACEHOLDER)) {
                            this@ImageAdapter.add(IMAGE_PATH_PLACEHOLDER)
                        }
                    }
                }
            }

            fun bind(imagePath: String) {
                // The add tile shows the upload drawable and hides its delete button, so the
                // sentinel can never be removed directly.
                if(imagePath == IMAGE_PATH_PLACEHOLDER) {
                    image.loadImageFromResource(R.drawable.svg_upload_material)
                    delete.gone()
                } else {
                    image.loadImage(imagePath)
                    delete.visible()
                }
            }
        }

    }
}
