/*
 * Shows the detail screen for either one course group or one course package. A WebView loads a
 * fixed page and gets the item's JSON through a JS bridge, while native views show the price, the
 * collect state, the cart badge and the cart and buy buttons. The launch helpers put the item in
 * companion fields and pass the type and limit-time flag in the Intent; initParams takes them from
 * there, or from JSON in the saved state after recreation. Collect toggles go through
 * courseManager callbacks, the cart badge follows EventBus events, and sharing loads the cover
 * bitmap with Glide before calling ShareTools.
 */
package com.velrito.witty.view.curriculum

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.getYuan
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.common.share.SharePlatform
import com.velrito.witty.common.share.ShareTools
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.checkAccount
import com.velrito.witty.manager.account.courseManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.shoppingCart
import com.velrito.witty.manager.wallet.ShoppingCartModel
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.model.course.isCollected
import com.velrito.witty.model.course.shareUrl
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.dialog.PackageStagesSelectDialog
import com.velrito.witty.view.dialog.ShareDialog
import com.velrito.witty.view.dialog.StagesSelectDialog
import com.velrito.witty.view.me.ShopCarActivity
import com.velrito.witty.widget.JSAction
import com.velrito.witty.widget.WittyJSAction
import com.velrito.witty.widget.WittyWebClient

import kotlinx.android.synthetic.main.activity_course_detail.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CourseDetailActivity : BaseActivity() {

    companion object {

        /**
         * These keys serve both as Intent extras and as saved-state keys; EXTRA_GROUP and
         * EXTRA_PACKAGE are only written to the saved-state Bundle.
         */
        private const val EXTRA_TYPE = "extra_type"

        private const val EXTRA_LIMIT_TIME = "extra_limit_time"

        private const val EXTRA_GROUP = "extra_group"

        private const val EXTRA_PACKAGE = "extra_package"

        /**
         * The group and package reach the activity through these companion fields, not the Intent.
         * Each launch overwrites them, so a new screen copies its own in initParams and keeps it in
         * its saved state.
         */
        private var launchGroup: CourseGroup? = null

        /**
         * Set by launchForPackage and read once, in initParams, when there is no saved state.
         */
        private var launchPackage: CoursePackage? = null

        /**
         * A group flagged comingSoon opens ComingSoonActivity instead. Otherwise the group is
         * stored before startActivity, so it is already in place when the new screen's onCreate
         * reads it. limitTime only changes the buy button label.
         */
        fun launchForCourse(context: Context, group: CourseGroup, limitTime: Boolean = false) {
            if (group.comingSoon) {
                ComingSoonActivity.launch(context)
            } else {
                Intent(context, CourseDetailActivity::class.java).apply {
                    // Type is an enum, so putExtra stores it as a Serializable; initParams reads
                    // it back with getSerializableExtra.
                    putExtra(EXTRA_TYPE, Type.SINGLE_COURSE)
                    putExtra(EXTRA_LIMIT_TIME, limitTime)
                    launchGroup = group
                    context.startActivity(this)
                }
            }
        }

        fun launchForPackage(context: Context, cp: CoursePackage, limitTime: Boolean = false) {
            Intent(context, CourseDetailActivity::class.java).apply {
                putExtra(EXTRA_TYPE, Type.PACKAGE_COURSE)
                putExtra(EXTRA_LIMIT_TIME, limitTime)
                launchPackage = cp
                context.startActivity(this)
            }
        }

    }

    enum class Type {
        SINGLE_COURSE, PACKAGE_COURSE
    }

    /**
     * SINGLE_COURSE is the fallback when neither the Intent nor the saved state holds a Type.
     */
    private var type: Type = Type.SINGLE_COURSE

    private var limitTime = false

    private var courseGroup: CourseGroup? = null

    private var coursePackage: CoursePackage? = null

    /**
     * Set in initView only when the item matching the type is present, so it stays null if that
     * item is missing.
     */
    private var url: String? = null

    /**
     * Lazy, so ShareTools is only built when the user first shares.
     */
    private val sharedTools: ShareTools by lazy {
        ShareTools(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_detail)
        // Order matters: initParams fills type and the item, initView derives url from them, and
        // only then can loadUrl run.
        initParams(savedInstanceState)
        initView()
        initWebView()
        webview.loadUrl(url)
        initListener()
        // Paired with unregister in onDestroy; while registered, onEventBus keeps the cart badge
        // up to date.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putSerializable(EXTRA_TYPE, type)
            // Stored as a boxed Boolean; initParams reads it back with getBoolean under the same
            // key.
            putSerializable(EXTRA_LIMIT_TIME, limitTime)
            // The items go in as JSON so a recreated screen does not depend on the companion
            // fields, which any later launch overwrites.
            courseGroup?.let { putString(EXTRA_GROUP, it.toJson()) }
            coursePackage?.let { putString(EXTRA_PACKAGE, it.toJson()) }
        }
    }

    override fun onBackPressed() {
        // Back first walks the WebView history and only leaves the screen when there is no earlier
        // page.
        if (webview.canGoBack()) {
            webview.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webview.destroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initParams(savedInstanceState: Bundle?) {
        // Saved state wins. apply returns its non-null receiver, so the Intent branch runs only
        // when savedInstanceState is null. A missing JSON key leaves that item null.
        savedInstanceState?.apply {
            type = getSerializable(EXTRA_TYPE) as? Type ?: Type.SINGLE_COURSE
            limitTime = getBoolean(EXTRA_LIMIT_TIME, false)
            courseGroup = getString(EXTRA_GROUP)?.fromJson(CourseGroup::class.java)
            coursePackage = getString(EXTRA_PACKAGE)?.fromJson(CoursePackage::class.java)
        } ?: intent?.apply {
            // The qualified this is needed because inside intent.apply a bare type would resolve
            // to the Intent's own MIME type property.
            this@CourseDetailActivity.type = getSerializableExtra(EXTRA_TYPE) as? Type ?: Type.SINGLE_COURSE
            limitTime = getBooleanExtra(EXTRA_LIMIT_TIME, false)
            courseGroup = launchGroup
            coursePackage = launchPackage
        }
    }

    private fun initView() {
        // A group with level 4 is shown as an assessment: the share icon is cleared, and the
        // assessment bottom bar replaces the price bar, cart button and badge.
        if (type == Type.SINGLE_COURSE) {
            title_bar.setTitleText("课程详情")
            courseGroup?.let {
                url = "https://www.courses.example/static/vue-lessondetails"
                if (it.level == 4) {
                    title_bar.setTitleText("能力测评")
                    title_bar.setRightDrawable(0)
                    shadow_view.visible()
                    bottom_layout_assessment.visible()
                    bottom_layout.gone()
                    fab_shop_car.gone()
                    tv_shop_car_count.gone()
                } else {
                    // The struck-through original price shows only when reduction is positive; for
                    // example, a reduction of 0 hides it and leaves the real price alone.
                    real.text = "￥${getYuan(it.price.real)}"
                    if (it.price.reduction > 0) {
                        original.text = "￥${getYuan(it.price.original)}"
                    } else {
                        original.gone()
                    }
                }
            }
        } else { // Type.PACKAGE_COURSE
            title_bar.setTitleText("套餐包详情")
            coursePackage?.let {
                url = "https://www.courses.example/static/vue-course-package"
                real.text = "￥${getYuan(it.price.real)}"
                if (it.price.reduction > 0) {
                    original.text = "￥${getYuan(it.price.original)}"
                } else {
                    original.gone()
                }
            }
        }
        // Only the label changes; the purchase flow is the same.
        if (limitTime) {
            btn_buy.text = "限时抢购"
        }
        // Strike-through is added to the paint flags already set on this TextView.
        original.paint.apply {
            flags = flags or Paint.STRIKE_THRU_TEXT_FLAG
        }
        refreshCollected()
        refreshShopCarNum()
    }

    private fun initListener() {
        title_bar.setLeftClickListener {
            if (webview.canGoBack()) {
                webview.goBack()
            } else {
                finish()
            }
        }
        iv_close.setOnClickListener {
            finish()
        }
        title_bar.setRightClickListener {
            share()
        }
        // An empty listener makes the bar clickable, so taps on it are consumed and do not fall
        // through to views underneath.
        bottom_layout.setOnClickListener {}
        fab_shop_car.setOnClickListener {
            ShopCarActivity.launch(this)
        }
        tv_collect.setOnClickListener {
            clickCollect()
        }
        // Adding to the cart needs a logged-in account; when checkAccount returns false nothing
        // else happens. The stages the user picks are added together with their group or package.
        btn_to_shop_car.setOnClickListener {
            if (!accountManager.checkAccount(this)) {
                return@setOnClickListener
            }
            if (type == Type.SINGLE_COURSE) {
                courseGroup?.let {
                    if (it.courses.isEmpty()) {
                        toast("课程信息错误")
                    } else {
                        StagesSelectDialog(this)
                            .setTitle(it.name)
                            .setStageList(it.courses)
                            .setOkListener { sampleCourseList ->
                                shoppingCart.add(sampleCourseList, it)
                            }
                            .show()
                    }
                }
            } else { // Type.PACKAGE_COURSE
                coursePackage?.let {
                    if (it.courses.isEmpty()) {
                        toast("课程信息错误")
                    } else {
                        PackageStagesSelectDialog(this, it)
                            .setOkListener { sampleCourseList ->
                                shoppingCart.add(sampleCourseList, it)
                            }
                            .show()
                    }
                }
            }
        }
        btn_buy.setOnClickListener {
            if (!accountManager.checkAccount(this)) {
                return@setOnClickListener
            }
            if (type == Type.SINGLE_COURSE) {
                courseGroup?.let { group ->
                    group.courses.let {
                        // Empty stage list shows an error, more than one stage opens the stage
                        // picker, and exactly one stage goes straight to the order screen wrapped
                        // in a one-element list.
                        when {
                            it.isEmpty() -> {
                                toast("课程信息错误")
                            }
                            it.size > 1 -> { // 可以选择阶段
                                StagesSelectDialog(this)
                                    .setTitle(group.name)
                                    .setStageList(it)
                                    .setOkListener { sampleCourseList ->
                                        SubmitOrderActivity.launch(
                                            this,
                                            arrayListOf(
                                                ShoppingCartModel(
                                                    sampleCourseList,
                                                    group
                                                )
                                            )
                                        )
                                    }
                                    .show()
                            }
                            else -> { // 只有一个阶段，直接购买
                                SubmitOrderActivity.launch(
                                    this, arrayListOf(
                                        ShoppingCartModel(
                                            arrayListOf(it.first()),
                                            group
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            } else { // Type.PACKAGE_COURSE
                coursePackage?.let {
                    if (it.courses.isEmpty()) {
                        toast("课程信息错误")
                    } else {
                        PackageStagesSelectDialog(this, it)
                            .setOkListener { sampleCourseList ->
                                SubmitOrderActivity.launch(
                                    this,
                                    arrayListOf(ShoppingCartModel(sampleCourseList, it))
                                )
                            }
                            .show()
                    }
                }
            }
        }
        // Reuses the buy flow through performClick, so the login and stage checks are the same.
        btn_assessment.setOnClickListener {
            btn_buy.performClick()
        }
    }

    private fun initWebView() {
        webview.setWittyWebClient(object : WittyWebClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // At 100 the bar resets to 0, so it empties once loading ends; onPageFinished also
                // resets it.
                progress.progress = if (newProgress == 100) {
                    0
                } else {
                    newProgress
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Web history can change on page start, finish or error, so the close icon is
                // checked at each of them.
                checkCloseIconIsAvailable()
            }

            override fun onPageFinished(view: WebView, url: String) {
                progress.progress = 0
                checkCloseIconIsAvailable()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                checkCloseIconIsAvailable()
            }
        })
        webview.setWittyJSAction(object : WittyJSAction() {
            // When the page posts an action, the reply is the JSON of the item matching the
            // current type. If that item is null, the callback is never started.
            override fun onPost(action: JSAction) {
                (if (type == Type.PACKAGE_COURSE) {
                    coursePackage?.let {
                        toJson(it)
                    }
                } else {
                    courseGroup?.let {
                        toJson(it)
                    }
                })?.let {
                    action.startCallback(it, webview)
                }
            }
        })
    }

    /**
     * The close icon shows only when there is web history to go back through, because then back
     * alone would not leave the screen; tapping it finishes at once.
     */
    private fun checkCloseIconIsAvailable() {
        if (webview.canGoBack()) {
            iv_close.visibility = View.VISIBLE
        } else {
            iv_close.visibility = View.GONE
        }
    }

    private fun refreshCollected() {
        val collected = if (type == Type.SINGLE_COURSE) {
            // A missing item counts as not collected.
            courseGroup?.isCollected() ?: false
        } else { // Type.PACKAGE_COURSE
            coursePackage?.isCollected() ?: false
        }
        if (collected) {
            tv_collect.text = "已收藏"
            tv_collect.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                R.drawable.svg_star,
                0,
                0
            )
        } else {
            tv_collect.text = "未收藏"
            tv_collect.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                R.drawable.svg_star_gray,
                0,
                0
            )
        }
    }

    private fun refreshShopCarNum() {
        // The badge shows the number of entries returned by getGoods and is hidden at zero.
        if (shoppingCart.getGoods().size > 0) {
            tv_shop_car_count.visible()
            tv_shop_car_count.text = shoppingCart.getGoods().size.toString()
        } else {
            tv_shop_car_count.gone()
        }
    }

    /**
     * Login is checked first. Loading is shown before each request and dismissed inside every
     * callback, on success and on failure. A server message, when given, replaces the default
     * failure text.
     */
    private fun clickCollect() {
        if (!accountManager.checkAccount(this)) {
            return
        }
        if (type == CourseDetailActivity.Type.SINGLE_COURSE) {
            courseGroup?.let { group ->
                showLoading()
                if (group.isCollected()) {
                    courseManager.uncollectCourse(lifecycleScope, group) { success, message ->
                        dismissLoading()
                        if (success) {
                            // collectId is cleared before refreshCollected reads the state again.
                            group.collectId = null
                            refreshCollected()
                            toast("取消收藏成功")
                        } else {
                            toast(message ?: "取消收藏失败，请重试")
                        }
                    }
                } else {
                    // On success this callback sets no field itself and ignores the second value;
                    // refreshCollected re-reads the group.
                    courseManager.collectCourse(lifecycleScope, group) { success, _, message ->
                        dismissLoading()
                        if (success) {
                            refreshCollected()
                        } else {
                            toast(message ?: "收藏失败，请重试")
                        }
                    }
                }
            }
        } else { // Type.PACKAGE_COURSE
            coursePackage?.let { cp ->
                showLoading()
                if (cp.isCollected()) {
                    courseManager.uncollectPackage(lifecycleScope, cp) { success, message ->
                        dismissLoading()
                        if (success) {
                            // Same handling as the group case: collectId is cleared before the
                            // label is refreshed.
                            cp.collectId = null
                            refreshCollected()
                            toast("取消收藏成功")
                        } else {
                            toast(message ?: "取消收藏失败，请重试")
                        }
                    }
                } else {
                    courseManager.collectPackage(lifecycleScope, cp) { success, _, message ->
                        dismissLoading()
                        if (success) {
                            refreshCollected()
                        } else {
                            toast(message ?: "收藏失败，请重试")
                        }
                    }
                }
            }
        }
    }

    private fun share() {
        ShareDialog(this)
            .setShareTypeList(
                arrayListOf(
                    ShareDialog.ShareType.WX_IM,
                    ShareDialog.ShareType.WX_TIMELINE
                )
            )
            .setOnSelectListener {
                // The share URL is resolved first; if it is null or empty the share stops before
                // any loading is shown.
                val shareUrl = if (type == CourseDetailActivity.Type.PACKAGE_COURSE) {
                    coursePackage?.shareUrl()
                } else {
                    courseGroup?.shareUrl()
                }
                if (shareUrl.isNullOrEmpty()) {
                    toast("未获取到课程详情地址，无法分享")
                    return@setOnSelectListener
                }
                when (it) {
                    ShareDialog.ShareType.WX_IM,
                    ShareDialog.ShareType.WX_TIMELINE -> {
                        showLoading()
                        // Title and cover fall back to an empty string. An empty cover makes
                        // getBitmapByImageUrl complete at once with null, so the share goes ahead
                        // without an image.
                        val title = (if (type == CourseDetailActivity.Type.SINGLE_COURSE) {
                            courseGroup?.name
                        } else {
                            coursePackage?.name
                        }) ?: ""
                        val icon = (if (type == CourseDetailActivity.Type.SINGLE_COURSE) {
                            courseGroup?.cover
                        } else {
                            coursePackage?.cover
                        }) ?: ""
                        // With a current child from familyManager, the summary names that child;
                        // otherwise a general recommendation is used. Both texts include the
                        // title.
                        val (summary, copyWriting) = familyManager.currentChildInfo?.let { child ->
                            "我的${child.name}宝贝在示例课堂学习《$title》，快来围观吧!" to "孩子学得很开心，戳这里测评 >"
                        } ?: ("忍不住向你推荐这门课《$title》，快来看看吧!" to "在这里学口才，真的很简单 >")
                        // WX_IM maps to WECHAT and WX_TIMELINE to TIMELINE; other share types are
                        // not offered by this dialog.
                        val platform = if (it == ShareDialog.ShareType.WX_IM) {
                            SharePlatform.WECHAT
                        } else {
                            SharePlatform.TIMELINE
                        }
                        // 请确保获取到图片bitmap再调用分享
                        getBitmapByImageUrl(icon, 200, 200) { bitmap ->
                            dismissLoading()
                            // Runs on the main thread once the bitmap load has finished or failed,
                            // after loading has been dismissed.
                            sharedTools.share(
                                shareUrl,
                                summary,
                                copyWriting,
                                bitmap,
                                platform
                            )
                        }
                    }
                    else -> {
                    }
                }
            }
            .show()
    }

    /**
     * A null or empty URL calls completion(null) at once, on the calling thread. Otherwise Glide's
     * blocking get runs on the IO dispatcher at the given size (200 by 200 for sharing), any
     * exception turns into null, and completion runs on Main. Since the coroutine is in
     * lifecycleScope, completion is skipped if the screen is destroyed first.
     */
    private fun getBitmapByImageUrl(
        imageUrl: String?,
        width: Int,
        height: Int,
        completion: (Bitmap?) -> Unit
    ) {
        imageUrl.isNullOrEmpty().let {
            if (it) {
                completion(null)
                return
            }
        }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    Glide.with(this@CourseDetailActivity)
                        .asBitmap()
                        .load(imageUrl)
                        .submit(width, height)
                        .get()
                } catch (e: Exception) {
                    null
                }
            }.let {
                withContext(Dispatchers.Main) {
                    completion(it)
                }
            }
        }
    }

    /**
     * Delivered on the main thread, so the badge views can be changed directly. Only the
     * "event_goods_changed" action is handled; other actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_goods_changed" -> {
                refreshShopCarNum()
            }
        }
    }

}
