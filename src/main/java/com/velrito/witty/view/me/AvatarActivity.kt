/*
 * Lets the user view and replace an avatar, either their own or the current child's, chosen by the
 * Type passed in the launch intent. A new image comes either from the camera, which writes to
 * tempUri and is then cropped by UCrop, or from PictureSelector, which crops on its own. Both
 * paths end in doWithAvatar. It uploads a local file through MediaUploader on a background
 * coroutine and then saves the URL through the account or family manager. On success the screen
 * closes, and the child path also sets RESULT_OK.
 */
package com.velrito.witty.view.me

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.github.chrisbanes.photoview.PhotoView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.velrito.witty.R
import com.velrito.witty.common.GlideEngine
import com.velrito.witty.common.ext.getCompatUri
import com.velrito.witty.common.ext.hasFile
import com.velrito.witty.common.ext.isUrl
import com.velrito.witty.common.ext.launchAppSettings
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.common.ext.runGlobalIO
import com.velrito.witty.common.ext.runGlobalMain
import com.velrito.witty.common.ext.tempPathForName
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.updateAccount
import com.velrito.witty.manager.media.MediaUploader
import com.velrito.witty.model.family.isParent
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.dialog.SimplePickerDialog
import com.velrito.witty.widget.TitleBar
import com.yalantis.ucrop.UCrop
import java.io.File

class AvatarActivity : BaseActivity() {
    /**
     * Decides which avatar onCreate shows and which update path doWithAvatar takes.
     */
    enum class Type {
        USER,//我修改我自己
        CHILD,//我修改我家孩子
    }

    companion object {
        const val REQUEST_CODE_CAMERA = 1000
        private const val EXTRA_TYPE = "extra_type"

        fun launchForUser(context: Context) {
            val intent = Intent(context, AvatarActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.USER)
            context.startActivity(intent)
        }

        fun launchForChild(context: Context) {
            val intent = Intent(context, AvatarActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.CHILD)
            context.startActivity(intent)
        }

        /**
         * Started for a result so the fragment gets RESULT_OK after modifyChildAvatar succeeds.
         * The other launchers return nothing.
         */
        fun launchForChild(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.requireContext(), AvatarActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.CHILD)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private var type = Type.USER
    /**
     * Camera output file; its compat URI below is handed to the camera app and later used as the
     * crop source.
     */
    private val tempFile = File(tempPathForName("temp.jpg"))
    val tempUri = tempFile.getCompatUri()
    /**
     * Destination of the UCrop step, so a camera photo ends up here after cropping.
     */
    private val avatarFile = File(tempPathForName("temp_avatar.jpg"))

    /**
     * Built on first show; index 0 from the picker opens the camera, index 1 opens the gallery.
     */
    private val pickerDialog by lazy {
        SimplePickerDialog(this, arrayOf("拍照", "从手机相册选择")) {
            when (it) {
                0 -> {
                    takePicture()
                }
                1 -> {
                    choosePicture()
                }

            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the intent, so a recreated screen keeps its type. The fallbacks
        // differ: USER when restoring, CHILD when the intent carries no type.
        type = if (savedInstanceState != null) {
            savedInstanceState.getSerializable(EXTRA_TYPE) as? Type ?: Type.USER
        } else {
            intent?.getSerializableExtra(EXTRA_TYPE) as? Type ?: Type.CHILD
        }
        setContentView(R.layout.activity_avatar)
        when (type) {
            // Shows the avatar currently stored for the chosen type; the managers may return null
            // here.
            Type.USER -> findViewById<PhotoView>(R.id.avatar).loadImageForAvatar(accountManager.currentAccount?.info?.avatar)
            Type.CHILD -> findViewById<PhotoView>(R.id.avatar).loadImageForAvatar(familyManager.currentChildInfo?.avatar)
        }
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<TitleBar>(R.id.title_bar).setRightClickListener {
            pickerDialog.show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Paired with the read in onCreate, so the type survives process death and configuration
        // changes.
        outState.putSerializable(EXTRA_TYPE, type)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed camera and crop results end here, leaving the avatar unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_CAMERA -> {
                // The camera wrote to tempUri rather than returning data, so the crop starts from
                // that file.
                clipImage(tempUri)
            }
            UCrop.REQUEST_CROP -> {
                if (data != null) {
                    UCrop.getOutput(data)?.path?.let {
                        // UCrop returns the cropped file's URI; only its local path goes on to
                        // upload.
                        doWithAvatar(it)
                    }
                }
            }
        }
    }


    fun takePicture() {
        // On denial a dialog offers a retry. If the user chose never to be asked again, its
        // confirm button opens the app settings instead, since asking again would not show a
        // prompt.
        requestPermissions(arrayOf(Manifest.permission.CAMERA)) { granted, neverAgain ->
            if (granted) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri)
                intent.putExtra("return-data", true)
                startActivityForResult(intent, REQUEST_CODE_CAMERA)
            } else {
                var message = "当前状态无法拍摄，请尝试以下方案解决：\n"
                message += "1、未开启拍摄所需权限：在设置应用权限中允许使用相机、录音和存储权限\n"
                message += "2、摄像头被其他应用占用，请关闭其他应用程序或重启手机"
                CustomDialog(this)
                    .setMessage(message, Gravity.START)
                    .setConfirmListener("设置权限") {
                        if (neverAgain) {
                            launchAppSettings()
                        } else {
                            takePicture()
                        }
                    }
                    .setCancelListener("取消")
                    .show()
            }
        }
    }

    /**
     * 使用PictureSelector选择头像
     */
    fun choosePicture() {
        // The same permission pattern as takePicture, but for storage. PictureSelector does the
        // 1:1 crop itself, so these images bypass clipImage and arrive as each result's cutPath.
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) { granted, neverAgain ->
            if (granted) {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .imageEngine(GlideEngine.createGlideEngine())
                    .selectionMode(PictureConfig.SINGLE)
                    .isCamera(false)
                    .isEnableCrop(true)
                    .withAspectRatio(1,1)
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: MutableList<LocalMedia>?) {
                            result?.forEach { localMedia ->
                                doWithAvatar(localMedia.cutPath)
                            }
                        }

                        // Cancelling the gallery leaves the screen as it is.
                        override fun onCancel() {
                        }
                    })
            } else {
                var message = "当前状态无法访问相册，请尝试以下方案解决：\n"
                message += "1、未开启存储权限：在设置应用权限中允许使用存储权限"
                CustomDialog(this)
                    .setMessage(message, Gravity.START)
                    .setConfirmListener("设置权限") {
                        if (neverAgain) {
                            launchAppSettings()
                        } else {
                            choosePicture()
                        }
                    }
                    .setCancelListener("取消")
                    .show()
            }
        }
    }

    private fun clipImage(uri: Uri) {
        // Crops to a square no larger than 400 by 400 pixels into avatarFile. The result comes
        // back to onActivityResult under UCrop.REQUEST_CROP.
        UCrop.of(uri, Uri.fromFile(avatarFile))
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(400, 400)
            .start(this)
    }

    /**
     * Shared end point of both the camera and gallery flows.
     */
    fun doWithAvatar(path:String) {
        when (type) {
            Type.USER -> modifyMyAvatar(path)
            Type.CHILD -> modifyChildAvatar(path)
        }
    }

    private fun modifyMyAvatar(path: String) {
        val account = accountManager.currentAccount
        val myInfo = account?.info
        // Without account info there is nothing to update, so it stops before showing the loading
        // state.
        if (myInfo == null) {
            toast("当前账户无效")
            return
        }

        showLoading()
        runGlobalIO {
            // Kept so the in-memory account can be rolled back, because myInfo is changed before
            // the server confirms.
            val oldAvatar = myInfo.avatar
            var avatar = path
            // Only an existing local file is uploaded. A URL or a path with no file is used as
            // given. After the upload, avatar holds the returned download URL, or an empty string
            // if none came back.
            if(!path.isUrl() && path.hasFile()) {
                MediaUploader.INSTANCE.uploadMedia(File(path), { _, count ->
                    count >= 5
                }, 5L, null) { model, errorMsg -> avatar = model?.downloadUrl ?: "" }
            } else {
                avatar = path
            }

            // An empty avatar means the upload gave no URL, so no update is sent.
            if (avatar.isNotEmpty()) {
                myInfo.avatar = avatar
                accountManager.updateAccount(lifecycleScope, myInfo) { success, errorMsg ->
                    dismissLoading()
                    if (success) {
                        toast("修改成功")
                        finish()
                    } else {
                        // Undoes the change made above so the cached account matches the server
                        // after a failed save.
                        myInfo.avatar = oldAvatar
                        toast(errorMsg ?: "修改失败")
                    }
                }
            } else {
                // This branch is still on the IO coroutine, so the loading and toast UI calls go
                // to the main thread.
                runGlobalMain {
                    dismissLoading()
                    toast("头像上传失败")
                }
            }
        }
    }

    private fun modifyChildAvatar(path: String) {
        val account = accountManager.currentAccount
        val family = familyManager.currentFamily
        // Both the account and the current family are needed for the parent check below.
        if (account == null || family == null) {
            toast("当前账户无效")
            return
        }
        // Only an account that is a parent in the current family may change the child's avatar.
        if (!family.isParent(account.id)) {
            toast("你不能修改孩子的信息")
            return
        }

        showLoading()
        runGlobalIO {
            var avatar = path
            // The same upload rule as modifyMyAvatar. Nothing is changed locally first, so there
            // is nothing to roll back on failure.
            if(!path.isUrl() && path.hasFile()) {
                MediaUploader.INSTANCE.uploadMedia(File(path), { _, count ->
                    count >= 5
                }, 5L, null) { model, errorMsg -> avatar = model?.downloadUrl ?: "" }
            }

            if (avatar.isNotEmpty()) {
                familyManager.updateAvatar(lifecycleScope, avatar) { success, errorMsg ->
                    dismissLoading()
                    if (success) {
                        toast("修改成功")
                        // Lets a caller that used launchForChild with a request code know the
                        // avatar changed.
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        toast(errorMsg ?: "修改失败")
                    }
                }
            } else {
                runGlobalMain {
                    dismissLoading()
                    toast("头像上传失败")
                }
            }
        }
    }


}
