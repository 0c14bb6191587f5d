/*
 * Shows the signed-in user's profile, wallet figures, mall items and a list of text shortcuts.
 * onViewCreated wires the views and listeners, draws profile and wallet from the account, family
 * and wallet managers, then calls refresh. refresh fetches the server's data, syncs the wallet and
 * redraws. Later EventBus events redraw only the parts they affect. Every view lookup goes through
 * requireView, so these methods must run only while the fragment's view exists.
 */
package com.velrito.witty.view.me

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.statusBarHeight
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.displayName
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.model.family.isManager
import com.velrito.witty.model.family.isParent
import com.velrito.witty.model.wallet.CouponModel
import com.velrito.witty.model.wallet.isExpired
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getMe
import com.velrito.witty.net.http.response.MeModel
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.common.WebViewActivity
import com.velrito.witty.view.me.adapter.ExchangeMallAdapter
import com.velrito.witty.view.me.coupon.CouponActivity
import com.velrito.witty.view.me.invitaion.InviteRewardActivity
import com.velrito.witty.view.me.order.MyOrderActivity
import com.velrito.witty.view.me.setting.SettingActivity
import com.velrito.witty.widget.WittyLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MeFragment : BaseFragment(R.layout.fragment_me) {

    companion object {
        const val TAG = "MeFragment"
    }

    /**
     * Both adapters are created once per fragment instance and are reused if the view is
     * recreated; initListener sets their item listeners again on each onViewCreated.
     */
    private val exchangeMallAdapter: ExchangeMallAdapter by lazy { ExchangeMallAdapter() }
    private val textButtonAdapter: TextButtonAdapter by lazy { TextButtonAdapter() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered with each view and unregistered in onDestroyView, so onEventBus only runs
        // while there is a view to update.
        EventBus.getDefault().register(this)
        // Pads the header by the status bar height so its content starts below the status bar.
        requireView().findViewById<ConstraintLayout>(R.id.layout_top).padding(
            top = view.context.statusBarHeight
        )

        initView()
        initListener()
        setupMyInfo()
        setupMyWallet()
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.exchangeList).apply {
            // A three-column grid with scrolling turned off in both directions, so every mall item
            // is laid out in full and the outer NestedScrollView does all the scrolling.
            layoutManager = object : GridLayoutManager(
                requireContext(),
                3,
                RecyclerView.VERTICAL,
                false
            ) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }

                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            adapter = exchangeMallAdapter
        }
        requireView().findViewById<RecyclerView>(R.id.textButtonList).apply {
            // Scrolling is turned off for the same reason as the grid above: the outer scroll view
            // scrolls the whole page.
            layoutManager = object : LinearLayoutManager(requireContext()) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }

                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            // The shortcut list depends on the user's family role, so it is rebuilt again when the
            // account or child changes.
            textButtonAdapter.setList(getTextButtonList())
            adapter = textButtonAdapter
        }
    }

    private fun initListener() {
        // The callBack is optional, so a button built without one does nothing when tapped.
        textButtonAdapter.setOnItemClickListener { _, view, i ->
            view.repeatClickLock()
            val textButton = textButtonAdapter.getItem(i)
            textButton.callBack?.invoke()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            refresh()
        }
        requireView().findViewById<ImageView>(R.id.iv_setting).setOnClickListener {
            SettingActivity.launch(it.context)
        }
        requireView().findViewById<ImageView>(R.id.iv_scanning).setOnClickListener {
            ScanQrCodeActivity.launch(it.context)
        }
        requireView().findViewById<RoundedImageView>(R.id.avatar).setOnClickListener {
            AvatarActivity.launchForUser(it.context)
        }
        requireView().findViewById<WittyLayout>(R.id.layout_switch_mode).setOnClickListener {
            switchChildMode()
        }
        requireView().findViewById<LinearLayout>(R.id.layout_integral).setOnClickListener {
            // With no signed-in account, the user parameter is filled with an empty string rather
            // than left out.
            WebViewActivity.launch(
                it.context,
                String.format(
                    "https://www.mall.example/static/vue-mall/#/?user=%s",
                    accountManager.currentAccount?.id ?: ""
                )
            )
        }
        requireView().findViewById<LinearLayout>(R.id.layout_fish).setOnClickListener {
            CouponActivity.launch(requireContext())
        }
        requireView().findViewById<LinearLayout>(R.id.layout_cat).setOnClickListener {
            RechargeCatActivity.launch(requireContext())
        }
        requireView().findViewById<ImageView>(R.id.iv_invite).setOnClickListener {
            InviteRewardActivity.launch(requireContext())
        }
        requireView().findViewById<TextView>(R.id.tv_exchange).setOnClickListener {
            WebViewActivity.launch(
                it.context,
                String.format(
                    "https://www.mall.example/static/vue-mall/#/?user=%s",
                    accountManager.currentAccount?.id ?: ""
                )
            )
        }
        // Items whose url is null are ignored. Otherwise the url is appended to the host as a
        // path, so url "/goods" with id 7 opens host + "/goods?id=7".
        exchangeMallAdapter.setOnItemClickListener { _, view, i ->
            val item = exchangeMallAdapter.getItem(i)
            val url = item.url
            if (url != null) {
                WebViewActivity.launch(
                    view.context,
                    String.format("https://www.mall.example%s?id=%s", url, item.id)
                )
            }
        }
    }

    /**
     * Redraws the avatar and name. The switch-mode entry is shown only when a current family
     * exists and the current account is a manager in it; with no account, the manager check is
     * made with an empty id.
     */
    private fun setupMyInfo() {
        val account = accountManager.currentAccount
        requireView().findViewById<RoundedImageView>(R.id.avatar)
            .loadImageForAvatar(account?.info?.avatar)
        requireView().findViewById<TextView>(R.id.tv_name).text = accountManager.displayName
        val currentFamily = familyManager.currentFamily
        if (currentFamily == null || currentFamily.isManager(account?.id ?: "").not()) {
            requireView().findViewById<WittyLayout>(R.id.layout_switch_mode).gone()
        } else {
            requireView().findViewById<WittyLayout>(R.id.layout_switch_mode).visible()
        }
    }

    /**
     * Shows credit and coin, plus a coupon count. A coupon counts only if it has not expired and
     * its status is ENABLE: of three coupons, one expired and one disabled, the label shows "1". A
     * null coupon list shows "0".
     */
    private fun setupMyWallet() {
        val wallet = walletManager.wallet
        requireView().findViewById<TextView>(R.id.tv_integral).text = wallet.credit.toString()
        requireView().findViewById<TextView>(R.id.tv_cat).text = wallet.coin.toString()
        requireView().findViewById<TextView>(R.id.tv_coupon).text =
            wallet.coupons?.count {
                if (it.isExpired() || it.status != CouponModel.Status.ENABLE) false else true
            }?.toString() ?: "0"
    }

    /**
     * Runs the request on the view's lifecycleScope, so it is cancelled when the view is
     * destroyed. The callback switches to the main thread because it touches views.
     */
    private fun refresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        ApiHelper.INSTANCE.getMe(viewLifecycleOwner.lifecycleScope) {
            withContext(Dispatchers.Main) {
                // The spinner is stopped whatever the result, including a failed request.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing =
                    false
                // If the result is not a MeModel, the wallet is not synced. Profile and wallet are
                // still redrawn from local state, and the exchange section is hidden because mall
                // is null.
                val meModel = it.success as? MeModel
                if (meModel != null) {
                    walletManager.sync(meModel.wallet)
                }
                setupMyInfo()
                setupMyWallet()
                // A null or empty mall list hides the exchange section. Otherwise the section is
                // shown and the adapter's items are replaced.
                if (meModel?.mall.isNullOrEmpty()) {
                    requireView().findViewById<WittyLayout>(R.id.layout_exchange).gone()
                } else {
                    requireView().findViewById<WittyLayout>(R.id.layout_exchange).visible()
                    exchangeMallAdapter.setList(meModel?.mall)
                }
            }
        }
    }


    /**
     * Delivered on the main thread because every branch updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onEventBus(event: Event) {
        when (event.action) {
            "event_refresh_fragment" -> {

                // Responds only when obj1 is this fragment's TAG, so refresh requests aimed at
                // other fragments are ignored. It scrolls to the top before reloading.
                if (event.obj1 as? String == TAG) {
                    requireView().findViewById<NestedScrollView>(R.id.scrollView).scrollTo(0, 0)
                    refresh()
                }
            }
            "event_wallet_changed" -> {
                // A wallet change redraws only the wallet figures, without a network call.
                setupMyWallet()
            }
            "event_current_child_changed",
            "event_current_account_did_changed" -> {
                // An account or child change can alter the family role, so the shortcut list is
                // rebuilt along with profile and wallet.
                setupMyInfo()
                setupMyWallet()
                textButtonAdapter.setList(getTextButtonList())
            }
            "event_current_account_info_changed" -> {
                setupMyInfo()
            }
        }
    }

    /**
     * Checks, in order, for an account, a current child, a current family and manager rights; the
     * first missing one shows a toast and stops. Nothing happens if the fragment has no activity.
     * Each return leaves switchChildMode, because run is inline.
     */
    private fun switchChildMode() {
        activity?.run {
            val account = accountManager.currentAccount
            if (null == account) {
                toast("请先登录")
                return
            }
            val currentChild = familyManager.currentChildInfo
            if (null == currentChild) {
                toast("当前没有宝贝")
                return
            }
            val family = familyManager.currentFamily
            if (null == family) {
                toast("你还没有家庭")
                return
            }
            if (family.isManager(account.id)) {
                ToChildActivity.launch(requireContext())
            } else {
                toast("你没有权限切换该宝贝的儿童模式")
            }
        }
    }

    /**
     * Builds the shortcuts in a fixed order: six for an account that isParent in the current
     * family, five otherwise. The relatives entry is the only one that depends on the role.
     */
    private fun getTextButtonList(): List<TextButton> {
        val list = ArrayList<TextButton>()
        list.add(TextButton("切换宝贝") {
            SwitchChildActivity.launch(requireContext())
        })
        val currentFamily = familyManager.currentFamily
        if (currentFamily?.isParent(accountManager.currentAccount?.id ?: "") == true) {
            list.add(TextButton("亲友团") {
                RelativeActivity.launch(requireContext())
            })
        }
        list.add(TextButton("购物车") {
            ShopCarActivity.launch(requireContext())
        })
        list.add(TextButton("收藏课程") {
            CollectionActivity.launch(requireContext())
        })
        list.add(TextButton("我的订单") {
            MyOrderActivity.launch(requireContext())
        })
        list.add(TextButton("教学质量投诉") {
            ComplaintTeacherActivity.launch(requireContext())
        })
        return list
    }

    /**
     * An inner class, so its callBack lambdas can call the fragment's requireContext; they must
     * run only while the fragment is attached.
     */
    inner class TextButton(val text: String, val callBack: (() -> Unit)? = null)

    /**
     * Binds only the label. Taps are handled by the item listener set in initListener, which looks
     * up the item by position.
     */
    inner class TextButtonAdapter :
        BaseQuickAdapter<TextButton, BaseViewHolder>(R.layout.item_me_text_button) {

        override fun convert(holder: BaseViewHolder, item: TextButton) {
            holder.getView<TextView>(R.id.textView).text = item.text
        }
    }
}
