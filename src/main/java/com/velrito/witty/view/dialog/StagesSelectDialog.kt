/*
 * Shows a bottom sheet where the user toggles stages from a list of SampleCourseModel items, keeps
 * a running total and a summed reduction, and hands back the chosen items on confirm. Callers
 * configure it through chained setters, each returning the dialog via apply. The selection is
 * stored as adapter positions in selectPositionList, which the item click handler, the adapter's
 * convert and the OK button all read. Calling setStageList with a non-null list resets that
 * selection, the total, the discount line and the OK button.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import com.velrito.witty.common.ext.getPointYuan
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.course.CourseGroup.SampleCourseModel
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyImageView

class StagesSelectDialog(context: Context) : BottomSheetDialog(context) {
    private lateinit var mBehavior: BottomSheetBehavior<FrameLayout>

    /**
     * Positions in selectPositionList index into this list, so it must hold the same items, in the
     * same order, as the adapter.
     */
    private val sampleCourseList = arrayListOf<SampleCourseModel>()
    private val selectPositionList = arrayListOf<Int>()

    /**
     * Running sum of price.real over the selected items, adjusted by adding or subtracting on each
     * toggle rather than recomputed.
     */
    private var totalPrice: Long = 0L

    private val adapter: DataAdapter by lazy { DataAdapter() }

    init {
        val view = View.inflate(context, R.layout.dialog_stages_select, null)
        setContentView(view)
        // Clears the sheet container's background so the inflated layout's own background shows
        // through.
        window?.findViewById<View>(com.velrito.witty.R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)
        val parent = view.parent as FrameLayout
        mBehavior = BottomSheetBehavior.from(parent)
        // Together with the expand in onStart, this keeps the sheet fully open and lets a drag
        // down hide it without stopping at a collapsed height.
        mBehavior.skipCollapsed = true

        findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener {
            dismiss()
        }

        findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView)!!.itemAnimator = null

        adapter.setOnItemClickListener { _, view, position ->
            val item = adapter.getItem(position)
            // Toggles the row; remove here removes the stored position value, not the element at
            // that index.
            if (selectPositionList.contains(position)) {
                selectPositionList.remove(position)
                totalPrice -= item.price.real
            } else {
                selectPositionList.add(position)
                totalPrice += item.price.real
            }
            // Rebinds only this row so convert refreshes its radio state; with the item animator
            // set to null the change redraws without animation.
            adapter.notifyItemChanged(position)
            findViewById<TextView>(R.id.tv_total_price)!!.text = "小计：￥${totalPrice.getPointYuan()}"
            // Unlike totalPrice, the discount is summed again from every selected item, e.g.
            // reductions 100 and 50 give 150, and deselecting the first leaves 50.
            var discount = 0L
            if (selectPositionList.isNotEmpty()) {
                selectPositionList.forEach {
                    discount += sampleCourseList[it].price.reduction
                }
            }
            if (discount > 0) {
                findViewById<TextView>(R.id.tv_discount)!!.visible()
                findViewById<TextView>(R.id.tv_discount)!!.text = "已优惠￥${discount.getPointYuan()}"
            } else {
                findViewById<TextView>(R.id.tv_discount)!!.gone()
            }
            // OK stays disabled until at least one stage is selected.
            findViewById<WittyButton>(R.id.btn_ok)!!.isEnabled = selectPositionList.isNotEmpty()
        }
    }

    override fun onStart() {
        super.onStart()
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun setTitle(title: String) = apply {
        findViewById<TextView>(R.id.tv_title)!!.text = title
    }

    /**
     * A null list keeps the current items and selection and only hands them to the adapter again.
     */
    fun setStageList(sampleCourseList: List<SampleCourseModel>?) = apply {
        if (sampleCourseList != null) {
            totalPrice = 0L
            findViewById<TextView>(R.id.tv_total_price)!!.text = "小计：￥${totalPrice.getPointYuan()}"
            findViewById<TextView>(R.id.tv_discount)!!.gone()
            findViewById<WittyButton>(R.id.btn_ok)!!.isEnabled = false
            this.sampleCourseList.clear()
            selectPositionList.clear()
            this.sampleCourseList.addAll(sampleCourseList)
        }
        adapter.setList(this.sampleCourseList)
    }

    fun setOkListener(callBack: ((data: List<SampleCourseModel>) -> Unit)? = null) = apply {
        findViewById<WittyButton>(R.id.btn_ok)!!.setOnClickListener {
            val courseModels = arrayListOf<SampleCourseModel>()
            if (selectPositionList.isNotEmpty()) {
                // Sorting returns items in list order whatever the tap order: tapping position 2
                // then 0 yields the items at 0 and 2.
                selectPositionList.sorted().forEach { position ->
                    courseModels.add(sampleCourseList[position])
                }
            }
            // The callback runs before the dismiss.
            callBack?.invoke(courseModels)
            dismiss()
        }
    }

    inner class DataAdapter :
        BaseQuickAdapter<SampleCourseModel, BaseViewHolder>(R.layout.item_stages_select) {
        override fun convert(holder: BaseViewHolder, item: SampleCourseModel) {
            val tvStage: TextView = holder.getView(R.id.tv_stage)
            val tvPrice: TextView = holder.getView(R.id.tv_price)
            val radioStage: WittyImageView = holder.getView(R.id.radio_stage)
            tvStage.text = item.category.age.name
            tvPrice.text = "￥${item.price.realPriceYuan()}"
            // The radio state comes from the shared position list, so it matches the toggle made
            // in the click handler.
            radioStage.isSelected = selectPositionList.contains(holder.adapterPosition)
        }
    }
}
