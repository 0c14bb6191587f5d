/*
 * Binds each CourseDirModel row to its course name and to the age stage name of the course's
 * category. The stage view is shown only when that name is present. A null course, category, age
 * or name hides it.
 */
package com.velrito.witty.view.child.againstMouse

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.visible
import com.velrito.witty.net.http.response.CourseDirModel

/**
 * 课程弹窗列表适配器
 */
class PopupLessonAdapter :
    BaseQuickAdapter<CourseDirModel, BaseViewHolder>(R.layout.item_popup_lession) {

    override fun convert(holder: BaseViewHolder, item: CourseDirModel) {
        holder.itemView.findViewById<TextView>(R.id.lesson).run {
             text = item.course?.name
        }
        holder.itemView.findViewById<TextView>(R.id.stage).run {
            val stage = item.course?.category?.age?.name
            // Both branches set visibility, so a recycled row never keeps the previous item's
            // stage state.
            if (stage != null){
                text = stage
                visible()
            }else{
                gone()
            }
        }
    }
}
