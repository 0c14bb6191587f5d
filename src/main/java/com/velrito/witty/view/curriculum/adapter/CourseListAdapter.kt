/*
 * Shows a RecyclerView list that mixes two row kinds: an item that is a List becomes a
 * horizontally scrolling row of course packages with its own nested adapter and paging, and any
 * other item is shown as a single course group card. The delegate set up in init picks the row
 * type from the item's runtime type, and convert sends it to bindPackage, or to initGroupView and
 * then bindGroup. Package paging asks ApiHelper for the next page using the last loaded package's
 * createdTime, appends results on the main thread and updates the nested load-more state. Group
 * cards pass clicks to the owner's optional callbacks, and onPackageChange lets the owner replace
 * a loaded package by id.
 */
package com.velrito.witty.view.curriculum.adapter

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.model.course.isCollected
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getCoursePackages
import com.velrito.witty.view.common.EmptyLoadMoreView
import com.velrito.witty.view.curriculum.CourseDetailActivity
import com.velrito.witty.widget.WittyButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * scope runs the package page requests. Each callback is optional and receives the CourseGroup of
 * the clicked card, so a null callback makes that click do nothing.
 */
class CourseListAdapter(private val scope: CoroutineScope,
                        val onClickPackage:((CourseGroup)->Unit)? =null,//点击课程项
                        val onClickCollectCourse:((CourseGroup)->Unit)? =null,//点击收藏
                        val onCoursePack:((CourseGroup)->Unit)? =null//点击查看详情
):BaseDelegateMultiAdapter<Any,BaseViewHolder>(),LoadMoreModule {
    companion object{
        const val VIEW_TYPE_PACKAGE = 0 // 套餐
        const val VIEW_TYPE_GROUP = 1   // 独立课程
        /**
         * Page size sent with each package request, and the count used to decide that the last
         * page has been reached.
         */
        private const val PAGE_SIZE = 10
    }


    /**
     * All group rows share these view fields. initGroupView points them at the holder being bound,
     * so they only refer to the row currently in convert.
     */
    private lateinit var itemView: ConstraintLayout
    private lateinit var image:ShapeableImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvDesc: TextView
    private lateinit var layoutLesson: LinearLayout
    private lateinit var tvCollect: TextView
    private lateinit var btnDetail:WittyButton
    //是否有组合课程
    var isExpert = false

    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<Any>() {
            // Only the runtime type decides the row: any List, whatever its elements, becomes a
            // package row, and every other item becomes a group row.
            override fun getItemType(data: List<Any>, position: Int): Int {

                return if (data[position] is List<*>) {
                    VIEW_TYPE_PACKAGE
                } else {
                    VIEW_TYPE_GROUP
                }
            }
        })

        // Links each type id to its layout. The ids must match the values returned by getItemType
        // above.
        getMultiTypeDelegate()
            ?.addItemType(
                VIEW_TYPE_PACKAGE,
                R.layout.item_course_package_list
            )
            ?.addItemType(VIEW_TYPE_GROUP, R.layout.item_course_basic)
    }

    override fun convert(holder: BaseViewHolder, item: Any) {

        when (holder.itemViewType) {
            VIEW_TYPE_PACKAGE -> { // 处理课程包
                // The cast is unchecked and element types are not verified, so the list must hold
                // CoursePackage items.
                val packageList = item as List<CoursePackage>
                bindPackage(holder, packageList)
            }

            VIEW_TYPE_GROUP -> { // 处理独立课程
                // initGroupView must run first, because bindGroup writes to the fields it assigns.
                initGroupView(holder)
                bindGroup(item as CourseGroup)
            }
        }
    }

    private lateinit var coursePackageAdapter: CoursePackageAdapter
    private var boundPackageList: List<CoursePackage>? = null

    private fun bindPackage(holder: BaseViewHolder, packageList: List<CoursePackage>) {
        val rv = holder.getView<RecyclerView>(R.id.course_package_list)
        // A new inner adapter is made when the outer package list changes; otherwise the existing
        // one is reused. The field points at the most recently bound package row, and
        // loadMorePackage and onPackageChange act on that row.
        val reuse = ::coursePackageAdapter.isInitialized && packageList === boundPackageList
        if (!reuse) coursePackageAdapter = CoursePackageAdapter()
        // The layout manager and adapter are set on every bind, reused or not, so this holder's
        // RecyclerView always shows the current inner adapter.
        rv.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        rv.adapter = coursePackageAdapter
        // 关闭动画
        rv.itemAnimator = null
        // A reused adapter already holds its data and listeners from the bind that created it, so
        // setup stops here.
        if (reuse) return
        boundPackageList = packageList
        coursePackageAdapter.setList(packageList)
        // The load-more view and listener are installed only on a new inner adapter. Reaching its
        // end calls loadMorePackage.
        coursePackageAdapter.loadMoreModule.loadMoreView = EmptyLoadMoreView()
        coursePackageAdapter.loadMoreModule.setOnLoadMoreListener {
            loadMorePackage()
        }
        coursePackageAdapter.setOnItemClickListener { adapter, view, position ->
            val item = coursePackageAdapter.getItem(position)
            // Opens the detail screen for the tapped package, looked up by position in the inner
            // adapter.
            CourseDetailActivity.launchForPackage(context, item)
        }
    }

    private fun loadMorePackage() {
        // The last loaded package's createdTime is the cursor for the next page. With an empty
        // list the cursor is 0.
        val lastItem = coursePackageAdapter.data.lastOrNull()
        val createdTime = lastItem?.createdTime ?: 0L
        ApiHelper.INSTANCE.getCoursePackages(
            scope,
            createdTime,
            false,
            PAGE_SIZE
        ) { result ->
            withContext(Dispatchers.Main) {
                if (result.isSuccess) {
                    val newData = result.success
                    if (newData.isNullOrEmpty()) {
                        coursePackageAdapter.loadMoreModule.loadMoreEnd(true) // 无更多数据，禁用加载更多
                    } else {
                        coursePackageAdapter.addData(newData)
                        // 如果返回数据少于pageSize，认为没有更多数据了
                        if (newData.size < PAGE_SIZE) {
                            coursePackageAdapter.loadMoreModule.loadMoreEnd(true)
                        } else {
                            coursePackageAdapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    // On failure nothing is appended and the load-more module is put in its failed
                    // state.
                    coursePackageAdapter.loadMoreModule.loadMoreFail() // 加载失败
                }
            }
        }
    }

    //更新列表中对应的项
    fun onPackageChange(`package`:CoursePackage){
        // A package row must have been bound first, because coursePackageAdapter is lateinit. A
        // package whose id is not among the loaded data is ignored.
        val clickItemData = coursePackageAdapter.data.firstOrNull { data ->
            data.id == `package`.id
        }
        clickItemData?.apply {
            val itemPosition = coursePackageAdapter.getItemPosition(clickItemData)
            // The position is checked against both bounds before the matching entry is replaced by
            // the new package object.
            itemPosition.takeIf { itemPosition>=0 }?.apply {
                if (itemPosition < coursePackageAdapter.itemCount)
                    coursePackageAdapter.setData(itemPosition,`package`)
            }

        }
    }




    private fun initGroupView(holder: BaseViewHolder){
        itemView = holder.getView(R.id.itemView)
        image = holder.getView(R.id.image)
        tvTitle = holder.getView(R.id.tv_title)
        tvDesc = holder.getView(R.id.tv_desc)
        layoutLesson = holder.getView(R.id.layout_lesson)
        tvCollect = holder.getView(R.id.tv_collect)
        btnDetail = holder.getView(R.id.btn_detail)
    }

    /**
     * Listeners are set again on every bind, so a recycled card reports the course it now shows.
     */
    private fun initGroupListener(course:CourseGroup){
        itemView.setOnClickListener {
            onClickPackage?.invoke(course)
        }
        tvCollect.setOnClickListener {
            onClickCollectCourse?.invoke(course)
        }
        btnDetail.setOnClickListener {
            onCoursePack?.invoke(course)
        }
    }

    private fun bindGroup(course:CourseGroup){
        initGroupListener(course)
        image.loadImage(course.cover)
        tvTitle.text = course.name
        tvDesc.text = course.intro
        // The collected state picks both the label and the star icon.
        if(course.isCollected()){
            tvCollect.text = "已收藏"
            tvCollect.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.svg_star,0,0,0)
        }else{
            tvCollect.text = "未收藏"
            tvCollect.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.svg_star_gray,0,0,0)
        }

        // Views added by an earlier bind are cleared first, so rebinding a recycled card does not
        // stack extra rows.
        layoutLesson.removeAllViews()
        // With isExpert set, every group card gets a 1dp gray divider and two item_course_sub
        // rows, labelled 课程0 and 课程1 because the range 0..1 includes both ends.
        if(isExpert){
            val view = View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context,R.color.colorGrayBackground))
            }
            layoutLesson.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dip(1)))
            for(i in 0..1){
                val subView = LayoutInflater.from(context).inflate(R.layout.item_course_sub,null)
                val tvNum = subView.findViewById<TextView>(R.id.tv_num)
                tvNum.text = "课程$i"
                val tvTitle = subView.findViewById<TextView>(R.id.tv_name)
                tvTitle.text = "：动画配音课"
                layoutLesson.addView(subView)
            }
        }

    }
}
