/*
 * Binds one coupon per row of the wallet coupon list. convert reads each view of item_coupon from
 * the recycled holder and writes the amount and unit from the coupon type. It then writes the
 * validity line from endTime and styles the whole row as usable or dimmed from status and
 * isExpired. Every branch sets each view it touches, so a recycled holder never keeps values from
 * its previous coupon.
 */
package com.velrito.witty.view.me.coupon.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.model.wallet.CouponModel
import com.velrito.witty.model.wallet.isExpired
import com.velrito.witty.model.wallet.willExpired
import com.velrito.witty.model.wallet.yuan
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyTextView

class CouponAdapter : BaseQuickAdapter<CouponModel, BaseViewHolder>(
        R.layout.item_coupon, null
) {


    override fun convert(holder: BaseViewHolder, item: CouponModel) {
        val clRoot = holder.getView<ConstraintLayout>(R.id.cl_root)
        val ivTag = holder.getView<ImageView>(R.id.icon)
        val tvTags = holder.getView<WittyTextView>(R.id.tv_tags)
        val tvMoney = holder.getView<TextView>(R.id.tv_money)
        val tvUnit = holder.getView<TextView>(R.id.tv_unit)
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val tvValidPeriod = holder.getView<TextView>(R.id.tv_valid_period)
        val btnUses = holder.getView<WittyButton>(R.id.btn_uses)
        val tvStatus = holder.getView<TextView>(R.id.tv_status)


        tvName.text = item.name
        // Cleared first because only the unknown-type branch writes a tag; without this, a
        // recycled row could keep an earlier 未知.
        tvTags.text = ""
        // Types 0 and 1 both show the yuan amount. Any value other than 0, 1 or 3 blanks the
        // amount and unit.
        when (item.type) {
            0 -> {
                tvMoney.text = item.amount.yuan
                tvUnit.text = "元"
            }
            1 -> {
                tvMoney.text = item.amount.yuan
                tvUnit.text = "元"
            }
            3 -> {
                // The rate is scaled by ten for display, e.g. a discountRate of 0.8 shows 8.0 with
                // unit 折.
                tvMoney.text = (item.discountRate * 10f).toString()
                tvUnit.text = "折"
            }
            else -> {
                tvTags.text = "未知"
                tvMoney.text = ""
                tvUnit.text = ""
            }
        }


        // An endTime of 0 means no end date and shows 永久; any other value is formatted as
        // yyyy.MM.dd.
        tvValidPeriod.text = if (item.endTime == 0L) {
            "永久"
        } else "有效期至 ${item.endTime.toTime("yyyy.MM.dd")}"

        //可用
        if (item.status == CouponModel.Status.ENABLE && !isExpired(item)) {
            clRoot.alpha = 1f
            ivTag.setImageResource(R.drawable.svg_coupon_available_item)
            btnUses.text = "立即使用"
            btnUses.set(
                    textColor = ContextCompat.getColor(context, R.color.colorTheme),
                    borderColor = ContextCompat.getColor(context, R.color.colorTheme)
            )
            // The extra status text appears only on usable coupons that willExpired reports as
            // close to expiring.
            tvStatus.visibility = if (willExpired(item)) View.VISIBLE else View.GONE
        } else {
            clRoot.alpha = 0.5f
            ivTag.setImageResource(R.drawable.svg_coupon_unavailable_item)
            btnUses.text = "已失效"
            btnUses.set(
                    textColor = ContextCompat.getColor(context, R.color.red),
                    borderColor = ContextCompat.getColor(context, R.color.red)
            )
            tvStatus.gone()
        }

    }
}
