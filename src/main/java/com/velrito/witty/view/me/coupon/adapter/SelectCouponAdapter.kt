/*
 * Binds coupons to item_coupon_select rows for choosing one coupon. A check image marks the row
 * whose id matches selectCouponModel. The amount and validity follow the same type and endTime
 * rules as the wallet list, and the constructor flag available dims or brightens every row at
 * once. The tag shows the coupon's own typeDesc unless the type is unknown.
 */
package com.velrito.witty.view.me.coupon.adapter

import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.wallet.CouponModel
import com.velrito.witty.model.wallet.yuan
import com.velrito.witty.widget.WittyTextView

class SelectCouponAdapter(private val available: Boolean) : BaseQuickAdapter<CouponModel, BaseViewHolder>(
        R.layout.item_coupon_select, null
) {

    /**
     * Read only in convert, so after changing it the caller must re-bind the rows before the check
     * marks move.
     */
    var selectCouponModel: CouponModel? = null


    override fun convert(holder: BaseViewHolder, item: CouponModel) {

        val clRoot = holder.getView<ConstraintLayout>(R.id.cl_root)
        val ivTag = holder.getView<ImageView>(R.id.icon)
        val tvTags = holder.getView<WittyTextView>(R.id.tv_tags)
        val tvMoney = holder.getView<TextView>(R.id.tv_money)
        val tvUnit = holder.getView<TextView>(R.id.tv_unit)
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val tvValidPeriod = holder.getView<TextView>(R.id.tv_valid_period)
        val tvStatus = holder.getView<TextView>(R.id.tv_status)
        val ivStatus = holder.getView<ImageView>(R.id.iv_status)


        // Compared by id, so a different instance of the same coupon still counts as selected.
        if (selectCouponModel?.id == item.id) {
            ivStatus.setImageResource(R.drawable.svg_coupon_selected)
        } else {
            ivStatus.setImageDrawable(null)
        }


        tvName.text = item.name
        tvTags.text = item.typeDesc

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
                tvMoney.text = (item.discountRate * 10f).toString()
                tvUnit.text = "折"
            }
            else -> {
                tvTags.text = "未知"
                tvMoney.text = ""
                tvUnit.text = ""
            }
        }

        tvValidPeriod.text = if (item.endTime == 0L) {
            "永久"
        } else "有效期至${item.endTime.toTime("yyyy.MM.dd")}"

        // One flag covers the whole adapter: every row is either full opacity with status text, or
        // half opacity without it.
        if (available) {
            clRoot.alpha = 1F
            tvStatus.visible()
        } else {
            clRoot.alpha = 0.5f
            tvStatus.gone()
        }
    }
}
