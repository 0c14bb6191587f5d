/*
 * Inflates a fixed decorator layout and inserts one child view below its top element. The title
 * text and child layout come from XML attributes. Setting the layout id inflates the child, and
 * the child property's observer then attaches it with constraints.
 */
package com.velrito.witty.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.witty.R
import kotlinx.android.synthetic.main.view_child_decorator.view.*
import kotlin.properties.Delegates

class ChildDecorator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    var title: String by Delegates.observable("") { _, _, newValue ->
        decorator_title_top.text = newValue
    }

    /**
     * Swapping the child removes the old view and constrains the new one below decorator_top.
     * Unless its height is wrap_content, it is also stretched to the parent's bottom, so a
     * match_parent root becomes MATCH_CONSTRAINT. Index 1 places it right after the first existing
     * child.
     */
    private var childView: View? by Delegates.observable(null) { _, oldValue, newValue ->
        if (oldValue != null) removeView(oldValue)
        val params = LayoutParams(newValue?.layoutParams)
        params.topToBottom = R.id.decorator_top
        if (params.height != LayoutParams.WRAP_CONTENT) {
            params.height = LayoutParams.MATCH_CONSTRAINT
            params.bottomToBottom = LayoutParams.PARENT_ID
        }
        newValue?.let { addView(it, 1, params) }
    }

    private var childLayoutId: Int by Delegates.observable(0) { _, _, newValue ->
        if (newValue != 0) childView = LayoutInflater.from(context).inflate(newValue, this, false)
    }

    init {
        // Inflation comes first so decorator_title_top exists when the title assignment below
        // fires its observer.
        LayoutInflater.from(context).inflate(R.layout.view_child_decorator, this, true)
        val array = context.obtainStyledAttributes(attrs, R.styleable.ChildDecorator)
        title = array.getString(1) ?: ""
        childLayoutId =
            array.getResourceId(0, 0)
        array.recycle()
    }
}
