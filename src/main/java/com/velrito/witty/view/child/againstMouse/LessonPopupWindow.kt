/*
 * Shows a list of CourseDirModel entries in a popup. Assigning lessons refreshes the adapter, adds
 * the empty layout when the list is null or empty, and resets currentLesson to the first entry.
 * Tapping a row reports that entry through onItemSelected, records it as current and dismisses the
 * popup.
 */
package com.velrito.witty.view.child.againstMouse

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.net.http.response.CourseDirModel
import kotlin.properties.Delegates

class LessonPopupWindow(context: Context, width: Int, height: Int,val onItemSelected: ((CourseDirModel?) -> Unit)? = null) : PopupWindow(context) {

    private val list by lazy { contentView.findViewById<RecyclerView>(R.id.list) }

    private val emptyLayout: View by lazy {  LayoutInflater.from(context).inflate(R.layout.layout_empty_adaptive, null)}

    private val adapter by lazy { PopupLessonAdapter() }

    /**
     * The observer runs only on assignment. For example, assigning [A, B] makes A current until a
     * row is tapped, while assigning null or an empty list leaves currentLesson null.
     */
    var lessons: List<CourseDirModel>? by Delegates.observable(null) { _, _, newValue ->
        adapter.setList(newValue)
        if (newValue == null || newValue.isEmpty()){
            adapter.setEmptyView(emptyLayout)
        }
        currentLesson = newValue?.firstOrNull()
    }
    var currentLesson:CourseDirModel? = null
        private set

    // Runs after the delegates above are created, since it reads them.
    init {
        // This must come first, because the lazy list looks up its RecyclerView inside contentView
        // on first access.
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_lesson, null)
        this.width = width
        this.height = height
        setBackgroundDrawable(BitmapDrawable())
        isOutsideTouchable = true
        isFocusable = true
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        adapter.setOnItemClickListener { adapter, view, position ->
            lessons?.let {
                // The position indexes lessons directly, so it relies on the adapter showing
                // entries in the same order as that list.
                onItemSelected?.invoke(it[position])
                currentLesson = it[position]
                dismiss()
            }
        }
    }
}
