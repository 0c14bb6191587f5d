/*
 * Shows a swipeable carousel of invitation posters, each overlaid with a QR code for the current
 * account's invite link. The user can save the centred poster to the photo library or share the
 * invite link to WeChat. A single QR bitmap is encoded off the main thread, cached in a field and
 * reused by every poster page. It is recycled when the view is destroyed. Saving first goes
 * through a storage-permission check, then snapshots the pager area to a temporary PNG and hands
 * that path to savePhoto.
 */
package com.velrito.witty.view.me.invitaion.fragment

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.viewpager.widget.PagerAdapter
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.launchAppSettings
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.runGlobalIO
import com.velrito.witty.common.ext.runMain
import com.velrito.witty.common.ext.save
import com.velrito.witty.common.ext.savePhoto
import com.velrito.witty.common.ext.screenWidth
import com.velrito.witty.common.ext.tempPathForExt
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.share.SharePlatform
import com.velrito.witty.common.share.ShareTools
import com.velrito.witty.common.util.QRCodeEncoder
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.dialog.ShareDialog
import kotlinx.android.synthetic.main.fragment_invitation.*

class InvitationFragment : BaseFragment(R.layout.fragment_invitation) {

    // Cached QR code shared by all poster pages; null until the first encode finishes on the main
    // thread, and reset to null in onDestroyView so the next view re-encodes it.
    private var qrCodeBitmap: Bitmap? = null

    companion object {
        @JvmStatic
        fun newInstance(): InvitationFragment {
            return InvitationFragment()
        }

        private val IMAGES = listOf(
            R.mipmap.ic_invite_poster_1,
            R.mipmap.ic_invite_poster_2,
            R.mipmap.ic_invite_poster_3,
            R.mipmap.ic_invite_poster_4
        )
    }

    // Lazy so requireActivity is only called on first share, when the fragment is attached.
    private val sharedTools by lazy {
        ShareTools(requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
        initListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The pages holding this bitmap are gone once the view is destroyed, so its pixels can be
        // released here.
        qrCodeBitmap?.recycle()
        qrCodeBitmap = null
    }

    private fun initView() {
        // Effectively endless pager cycling through the poster images
        pager.adapter = object : PagerAdapter() {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            override fun isViewFromObject(view: View, obj: Any) = view == obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Position is folded onto the poster list, e.g. position 3601 with 4 images shows
                // IMAGES[1].
                val posterView = getPosterView(IMAGES[position % IMAGES.size])
                container.addView(posterView)
                return posterView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) =
                container.removeView(obj as View)

            // A huge count lets the user swipe in either direction for practical purposes.
            override fun getCount() = Int.MAX_VALUE

            // POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is
            // called, rather than keep stale views.
            override fun getItemPosition(obj: Any) = POSITION_NONE
        }
        // Shrink pages as they move away from the centre
        pager.setPageTransformer(true) { page, position ->
            val scale = when {
                // Left of centre: position -0.5 gives scale 0.95, and -1 gives 0.9.
                position >= -1 && position <= 0 -> {
                    1 + position * 0.1f
                }
                // Right of centre mirrors the left: position 0.5 gives 0.95, and 1 gives 0.9.
                position > 0 && position <= 1 -> {
                    1 - position * 0.1f
                }
                else -> {
                    // Pages beyond one page away keep the minimum scale, which matches the 0.9
                    // reached at ±1, so there is no jump.
                    0.9f
                }
            }
            page.scaleX = scale
            page.scaleY = scale
        }
        // Starting far from zero leaves room to swipe left; 3600 % 4 == 0, so the first poster is
        // shown.
        pager.currentItem = 3600
    }

    private fun initListener() {
        btn_save.setOnClickListener {
            it.repeatClickLock()
            save()
        }
        btn_invite.setOnClickListener {
            it.repeatClickLock()
            inviteFriend()
        }
    }

    private fun getPosterView(@DrawableRes resId: Int): View {
        val contentView = View.inflate(requireContext(), R.layout.layout_invite_poster, null)
        contentView.findViewById<ImageView>(R.id.iv_bg).setImageResource(resId)
        // The QR image may arrive later through the callback, after this view has already been
        // returned and added.
        getQrCodeBitmap {
            contentView.findViewById<ImageView>(R.id.iv_qr_code).setImageBitmap(it)
        }
        return contentView
    }

    // Calls callBack synchronously when the bitmap is cached; otherwise encodes it on an IO thread
    // and calls back on the main thread.
    private fun getQrCodeBitmap(callBack: (Bitmap) -> Unit) {
        val bitmap = qrCodeBitmap
        if (bitmap == null) {
            runGlobalIO {
                val uid = accountManager.currentAccount?.id
                val qrText = String.format(
                    "https://www.share-site.example/static/vue-invite/#/new?inviter=%s",
                    uid
                )
                // Size is 40% of the screen width, e.g. 1080 px gives 432 px; if encoding returns
                // null, callBack is never invoked and the page shows no QR.
                val qrCodeBitmap =
                    QRCodeEncoder.syncEncodeQRCode(qrText, (screenWidth * 0.4).toInt(), Color.BLACK) ?: return@runGlobalIO
                // The cache is written and the callback run on the main thread, because the
                // callback touches views.
                runMain {
                    this.qrCodeBitmap = qrCodeBitmap
                    callBack(qrCodeBitmap)
                }
            }
        } else {
            callBack(bitmap)
        }
    }

    private fun save() {
        // The snapshot and save only run once storage permission is granted.
        checkPermissions {
            val path = saveImageToBitmap()
            // A null path means saveImageToBitmap caught an exception.
            if (path.isNullOrEmpty()) {
                requireContext().toast("保存失败")
            } else {
                (activity as? BaseActivity)?.showLoading()
                path.savePhoto { isSuccess, msg ->
                    (activity as? BaseActivity)?.dismissLoading()
                    requireContext().toast(if (isSuccess) "保存成功" else msg ?: "保存失败")
                }
            }
        }
    }

    // Requests both storage permissions through BaseFragment's callback form of
    // requestPermissions, and runs callBack only on grant.
    fun checkPermissions(callBack: (() -> Unit)? = null) {
        requestPermissions(
            arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
            { isGranted, isNeverAsk ->
                if (isGranted) {
                    callBack?.invoke()
                } else {
                    CustomDialog(requireContext())
                        .setMessage(
                            "当前状态无法存储，请尝试以下方案解决：\n" +
                                    "1、未开启存储权限：在设置应用权限中允许使用存储权限",
                            Gravity.START
                        )
                        .setConfirmListener("设置权限") {
                            // When the system will no longer prompt, only the app settings screen
                            // can grant the permission; otherwise it asks again, keeping the same
                            // callBack.
                            if (isNeverAsk) {
                                requireContext().launchAppSettings()
                            } else {
                                checkPermissions(callBack)
                            }
                        }
                        .setCancelListener("取消")
                        .show()
                }
            })
    }

    // Renders pager_layout into a bitmap, trims `space` pixels off the left and right edges, and
    // writes the result as a temp PNG; it returns its path, or null on any exception.
    fun saveImageToBitmap(): String? {
        return try {
            val space = requireContext().dip(28f)
            val shotBitmap = Bitmap.createBitmap(
                pager_layout.width,
                pager_layout.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(shotBitmap)
            pager_layout.draw(canvas)
            // With a width of 1080 and a space of 84, this crops x 84..996, a width of 912, at
            // full height.
            val resultBitmap = Bitmap.createBitmap(
                shotBitmap,
                space,
                0,
                shotBitmap.width - space * 2,
                shotBitmap.height
            )
            // The full snapshot is no longer needed once the cropped copy exists.
            shotBitmap.recycle()
            val path = tempPathForExt("png")
            resultBitmap.save(path)
            path
        } catch (e: Exception) {
            null
        }
    }

    private fun inviteFriend() {
        ShareDialog(requireContext())
            .setShareTypeList(arrayListOf(ShareDialog.ShareType.WX_IM, ShareDialog.ShareType.WX_TIMELINE))
            .setOnSelectListener { shareType ->
                when (shareType) {
                    ShareDialog.ShareType.WX_IM,
                    ShareDialog.ShareType.WX_TIMELINE,
                    -> {
                        // With no current account, the selection does nothing.
                        accountManager.currentAccount?.id?.let { uid ->
                            val qrText = String.format(
                                "https://www.share-site.example/static/vue-invite/#/new?inviter=%s",
                                uid
                            )
                            sharedTools.share(
                                qrText,
                                "全国选老师，全程在家学，真的很简单",
                                "孩子学得很开心，戳这里测评 >",
                                null,
                                if (shareType == ShareDialog.ShareType.WX_IM) {
                                    // WX_IM goes to a WeChat chat, and any other selected type
                                    // goes to the timeline.
                                    SharePlatform.WECHAT
                                } else {
                                    SharePlatform.TIMELINE
                                }
                            )

                        }
                    }
                    // The dialog offers only the two WeChat targets here.
                    else -> {}
                }
            }.show()
    }
}
