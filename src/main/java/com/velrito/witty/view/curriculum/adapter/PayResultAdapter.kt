/*
 * Shows PayResult items as a payment outcome card in a vlayout section, with an icon, a title, a
 * description and two buttons. The caller supplies the layout helper and two optional callbacks.
 * The holder wires the buttons once in init, and bind only swaps images and text, so a recycled
 * card can show either outcome.
 */
package com.velrito.witty.view.curriculum.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.LayoutHelper
import com.velrito.witty.R
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.view.base.BaseDelegateAdapter
import com.velrito.witty.widget.WittyButton

class PayResultAdapter(
    private val layoutHelper: LayoutHelper,
    val clickLeftBtn: (() -> Unit)? = null,
    val clickRightBtn: (() -> Unit)? = null
) : BaseDelegateAdapter<PayResult, PayResultAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_pay_result))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image = itemView.findViewById<ImageView>(R.id.image)
        private val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
        private val tvDescription = itemView.findViewById<TextView>(R.id.tv_description)
        private val btnLeft = itemView.findViewById<WittyButton>(R.id.btn_left)
        private val btnRight = itemView.findViewById<WittyButton>(R.id.btn_right)

        /**
         * The listeners are set once per holder and call the adapter's callbacks without reading
         * any position, so every card's buttons run the same actions. A null callback makes the
         * tap do nothing.
         */
        init {
            btnLeft.setOnClickListener {
                clickLeftBtn?.invoke()
            }
            btnRight.setOnClickListener {
                clickRightBtn?.invoke()
            }
        }

        fun bind(payResult: PayResult) {
            // Both branches set the same three views, so a recycled card never keeps the other
            // outcome's icon, title or right-button label. The left button keeps whatever text the
            // layout gives it.
            if (payResult.paySuccess) {
                image.setImageResource(R.drawable.svg_buy_success)
                tvTitle.text = "支付成功!"
                btnRight.text = "立即约课"
            } else {
                image.setImageResource(R.drawable.svg_buy_failure)
                tvTitle.text = "支付失败!"
                btnRight.text = "继续支付"
            }
            // A null description clears the text.
            tvDescription.text = payResult.description
        }

    }
}
