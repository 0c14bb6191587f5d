/*
 * A bottom sheet that lets the user pick stages from the course groups of a package, shows a
 * subtotal and a discount, and passes the picks to a callback. ShopCarAdapter keeps the selection
 * in a SparseArray keyed by group position, where each value maps course index to a selected flag.
 * Every click flips flags, redraws all rows and calls selectChangeListener, and the dialog hooks
 * that to refreshUI to recompute prices. refreshUI runs only after a click, so the price views and
 * the OK button keep their layout state until the first pick. The OK button does nothing until
 * setOkListener is called.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.getPointYuan
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.widget.WittyImageView
import kotlinx.android.synthetic.main.dialog_package_stages_select.*

/**
 * 课程包阶段选择弹窗
 */
class PackageStagesSelectDialog(context: Context, coursePackage: CoursePackage?) :
    BottomSheetDialog(context) {

    // The adapter is created on first access, which happens in init.
    val adapter by lazy {
        ShopCarAdapter()
    }

    private lateinit var mBehavior: BottomSheetBehavior<FrameLayout>

    init {
        val view = View.inflate(context, R.layout.dialog_package_stages_select, null)
        setContentView(view)

        window?.findViewById<View>(R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)

        val parent = view.parent as FrameLayout
        mBehavior = BottomSheetBehavior.from(parent)
        mBehavior.skipCollapsed = true
        // The !! throws if the layout has no view with this id.
        findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener {
            dismiss()
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // The listener is registered before the list is set, so every later selection change
        // updates the totals.
        adapter.selectChangeListener = {
            refreshUI()
        }
        adapter.setList(coursePackage?.groups)
    }

    // Sums real and reduction over the selected courses. For example, picks with real 1000 and
    // 2000 and reduction 0 and 500 give total 3000 and discountTotal 500, so the discount line is
    // shown. With no picks the total is 0, the discount line is hidden and OK is disabled.
    private fun refreshUI() {
        var total = 0L
        var discountTotal = 0L
        adapter.getSelectModel().forEach {
            total += it.price.real
            discountTotal += it.price.reduction
        }
        tv_total_price.text = "小计：￥${total.getPointYuan()}"
        if (discountTotal > 0) {
            tv_discount.visible()
            tv_discount.text = "已优惠￥${discountTotal.getPointYuan()}"
        } else {
            tv_discount.gone()
        }
        // OK is enabled only when at least one course is selected.
        btn_ok.isEnabled = adapter.getSelectModel().isNotEmpty()
    }

    override fun onStart() {
        super.onStart()
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    // The callback gets the picks ordered by group and then by course index. The dialog is
    // dismissed after the callback, and with a null callback a click only dismisses.
    fun setOkListener(callBack: ((List<CourseGroup.SampleCourseModel>) -> Unit)? = null): PackageStagesSelectDialog {
        btn_ok.setOnClickListener {
            callBack?.invoke(adapter.getSelectModel())
            dismiss()
        }
        return this
    }

    class ShopCarAdapter : BaseQuickAdapter<CourseGroup, BaseViewHolder>(R.layout.item_shop_car) {
        var selectChangeListener: (() -> Unit)? = null
        /**
         * Each key is a group position, and its value maps the course indexes of that group to
         * their selected flags.
         */
        private var selectStageList = SparseArray<SparseBooleanArray>()

        /**
         * Rebuilds only when the number of groups differs from the number of stored entries. A
         * rebuild sets every course index of every group to false, which clears earlier picks.
         * When the counts match, the stored flags are kept.
         */
        private fun resetStatus() {
            if (data.size != selectStageList.size()) {
                data.forEachIndexed { index, it ->
                    val selectCourse = SparseBooleanArray()
                    it.courses.forEachIndexed { courseIndex, sampleCourseModel ->
                        selectCourse.put(courseIndex, false)
                    }
                    selectStageList.put(index, selectCourse)
                }
            }
        }

        override fun getItemCount(): Int {
            // RecyclerView asks for the count before binding, so the flags exist before convert
            // reads them.
            resetStatus()
            return super.getItemCount()
        }

        /**
         * Both sparse arrays are walked in ascending key order, and each entry set to true is
         * collected. For example, group 0 {0:false, 1:true} and group 2 {0:true} give
         * [data[0].courses[1], data[2].courses[0]].
         */
        fun getSelectModel(): MutableList<CourseGroup.SampleCourseModel> {
            var list = ArrayList<CourseGroup.SampleCourseModel>()
            for (i in 0..(selectStageList.size() - 1)) {
                val p = selectStageList.keyAt(i)
                val sub = selectStageList.valueAt(i)
                for (j in 0..(sub.size() - 1)) {
                    val v = sub.keyAt(j)
                    if (sub.valueAt(j)) {
                        list.add(data[p].courses[v])
                    }
                }
            }
            return list
        }

        override fun convert(holder: BaseViewHolder, item: CourseGroup) {
            val statusImage = holder.getView<ImageView>(R.id.status)
            val tvTitle = holder.getView<TextView>(R.id.title)
            val layoutCourse = holder.getView<LinearLayout>(R.id.layout_stage)
            val selectCourse = selectStageList[holder.adapterPosition]
            // The group's radio shows as selected when any of its courses is selected.
            if (selectCourse.indexOfValue(true) >= 0) {
                statusImage.setImageResource(R.drawable.svg_radio_selected)
            } else {
                statusImage.setImageResource((R.drawable.svg_radio_select))
            }
            tvTitle.text = item.name
            // A recycled holder may still hold stage views from another group, so they are cleared
            // before rebuilding.
            layoutCourse.removeAllViews()
            item.courses.forEachIndexed { index, sampleCourseModel ->
                val courseStageItem = LayoutInflater.from(context).
                    inflate(R.layout.item_buy_course_stage, layoutCourse, false)
                val tvStageName = courseStageItem.findViewById<TextView>(R.id.tv_stage)
                val tvStagePrice = courseStageItem.findViewById<TextView>(R.id.tv_price)
                val imageSelect = courseStageItem.findViewById<WittyImageView>(R.id.radio_stage)
                tvStageName.text = sampleCourseModel.category.age.name
                tvStagePrice.text = "￥${sampleCourseModel.price.real.getPointYuan()}"
                // SparseBooleanArray returns false for a missing key.
                imageSelect.isSelected = selectStageList[holder.adapterPosition][index]
                courseStageItem.setOnClickListener {
                    // Toggles this course's flag. Redrawing every row then refreshes the group
                    // radio, and the listener recomputes the totals.
                    selectStageList[holder.layoutPosition].put(index, !selectStageList[holder.layoutPosition][index])
                    notifyDataSetChanged()
                    selectChangeListener?.invoke()
                }
                layoutCourse.addView(courseStageItem)
            }
            holder.itemView.setOnClickListener {
                val selectAge = selectStageList[holder.layoutPosition]
                // A group click clears the whole group if any course in it is selected, and
                // selects every course otherwise. For example, {0:true, 1:false} becomes all
                // false, and {0:false, 1:false} becomes all true.
                val b = selectStageList[holder.layoutPosition].indexOfValue(true) >= 0
                setTrueFalse(selectAge, !b)
                notifyDataSetChanged()
                selectChangeListener?.invoke()
            }
        }

        /**
         * 把数组里的值全部设置为 turFalse
         */
        private fun setTrueFalse(array: SparseBooleanArray, turFalse: Boolean) {
            if (array.size() == 0){
                return
            }
            // Only keys already present are changed, and resetStatus has stored every course
            // index, so every course in the group is covered.
            for (i in 0.. array.size() -1){
                val keyAt = array.keyAt(i)
                val valueAt = array.valueAt(i)
                // put on an existing key replaces only the value, so the set of keys and the index
                // walk stay stable.
                array.put(keyAt,turFalse)
            }
        }


    }
}
