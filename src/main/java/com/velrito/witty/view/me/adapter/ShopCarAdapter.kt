/*
 * Shows the shopping cart as a list of cart entries, each with a nested list of course stages
 * drawn by StageAdapter. An entry takes its title, cover and intro from its course group, or from
 * its package when the group is null. Selection state lives in ShoppingCartModel: tapping an entry
 * toggles select-all, and tapping a stage selects that stage. The entry's selectAllChanged
 * callback redraws the list and notifies the select-change listener. Deleting a stage passes the
 * course, its entry and the shared swipe listener to the remove listener, then redraws everything.
 */
package com.velrito.witty.view.me.adapter

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.getPointYuan
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.manager.wallet.ShoppingCartModel
import com.velrito.witty.model.course.CourseGroup.SampleCourseModel
import com.velrito.witty.widget.SwipeItemTouchListener
import com.velrito.witty.widget.WittyButton

class ShopCarAdapter : BaseQuickAdapter<ShoppingCartModel, BaseViewHolder>(R.layout.item_shop_car, null) {

    /**
     * Called from an entry's selectAllChanged callback, after the list has been told to redraw.
     */
    private var selectChangeListener: (() -> Unit)? = null

    /**
     * Receives the deleted course, the cart entry it came from and the shared swipe listener.
     */
    private var removeListener: ((SampleCourseModel, ShoppingCartModel, SwipeItemTouchListener) -> Unit)? = null

    fun setSelectChangeListener(listener: () -> Unit) {
        selectChangeListener = listener
    }

    fun setRemoveListener(listener: (SampleCourseModel, ShoppingCartModel, SwipeItemTouchListener) -> Unit) {
        removeListener = listener
    }

    /**
     * One swipe listener is shared by every nested stage list. Every position may be swiped, and
     * swipe progress is ignored.
     */
    private val itemTouchListener by lazy {
        SwipeItemTouchListener(context, object : SwipeItemTouchListener.OnSwipeListener {
            override fun canSwipe(position: Int): Boolean {
                return true
            }

            override fun onSwipe(position: Int, fraction: Float) {
            }
        })
    }

    override fun convert(holder: BaseViewHolder, item: ShoppingCartModel) {
        val status = holder.getView<ImageView>(R.id.status)
        val courseName: TextView = holder.getView(R.id.title)
        val stages: RecyclerView = holder.getView(R.id.recyclerView_stage)
        var cover = ""
        var intro = ""

        val name = if (item.group != null) {
            // 单套课
            val g = item.group
            cover = g?.cover ?: ""
            intro = g?.intro ?: ""
            g?.name ?: "未知"
        } else {
            // A package entry leaves intro empty, so its stage rows show no description. With both
            // group and package null, the title is 未知.
            val p = item.`package`
            // 套餐课
            cover = p?.cover ?: ""
            p?.name ?: "未知"
        }
        courseName.text = name

        if (item.isSelectAll) {
            status.setImageResource(R.drawable.svg_radio_selected)
        } else {
            status.setImageResource(R.drawable.svg_radio_select)
        }

        stages.layoutManager = LinearLayoutManager(context)
        // The stage adapter is rebuilt on every bind. Its position argument is dropped, and
        // removal is reported by course and entry instead.
        val adapter = StageAdapter(item, cover, name, intro) { course, _ ->
            removeListener?.invoke(course, item, itemTouchListener)
            notifyDataSetChanged()
        }
        adapter.setList(item.courses())
        stages.adapter = adapter
        stages.itemAnimator = null
        // Removing the listener first keeps a recycled RecyclerView from holding the same listener
        // twice when it is bound again.
        stages.removeOnItemTouchListener(itemTouchListener)
        stages.addOnItemTouchListener(itemTouchListener)

        holder.itemView.setOnClickListener {
            if (item.isSelectAll) {
                item.unselectAll()
            } else {
                item.selectAll()
            }
        }

        // Assigned on every bind, replacing any callback that an earlier bind of this entry set.
        item.selectAllChanged = {
            notifyDataSetChanged()
            selectChangeListener?.invoke()
        }
    }

    /**
     * Draws one course stage of a cart entry. Cover, title and intro come from the entry; price
     * and age category come from the course.
     */
    class StageAdapter(private val model: ShoppingCartModel,
                       private val cover: String,
                       private val courseName: String,
                       private val intro: String,
                       private val removeListener: (SampleCourseModel, Int) -> Unit)
        : BaseQuickAdapter<SampleCourseModel, BaseViewHolder>(R.layout.item_shop_car_stage, null) {

        override fun convert(holder: BaseViewHolder, item: SampleCourseModel) {
            val badge: ImageView = holder.getView(R.id.image)
            val status: ImageView = holder.getView(R.id.status)
            val name: TextView = holder.getView(R.id.title)
            val introTv: TextView = holder.getView(R.id.desc)
            val real: TextView = holder.getView(R.id.real)
            val original: TextView = holder.getView(R.id.original)
            val ageType: TextView = holder.getView(R.id.age_type)
            val delete: WittyButton = holder.getView(R.id.delete)

            badge.loadImage(cover)
            name.text = courseName
            ageType.text = item.category.age.name
            introTv.text = intro
            real.text = item.price.real.getPointYuan()
            original.text = item.price.original.getPointYuan()
            val paint = original.paint
            // Strike-through is added to the flags the paint already had.
            paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

            if (model.isSelected(item)) {
                status.setImageResource(R.drawable.svg_radio_selected)
            } else {
                status.setImageResource(R.drawable.svg_radio_select)
            }

            holder.itemView.setOnClickListener {
                // Looks the course up by the row's current position in the entry's course list,
                // not from the bound item.
                model.select(model.courses()[holder.layoutPosition])
            }

            delete.setOnClickListener {
                // Reports the course and its current row position to the parent adapter's removal
                // callback.
                removeListener.invoke(item, holder.layoutPosition)
            }
        }
    }
}
