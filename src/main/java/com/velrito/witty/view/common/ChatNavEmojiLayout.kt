/*
 * A chat emoji panel that pairs a horizontal pager of emoji pages with a strip of category tabs,
 * and keeps the two in step: scrolling the pager selects the matching tab, and tapping a tab
 * scrolls the pager to its page. Page 0 shows recently used emoji, stored as JSON in MMKV; pages 1
 * to 5 come from string array resources. All pages are read once, in a coroutine started from
 * init. Tapping an emoji reports it to the OnEmojiListener and pushes it onto the recent list, and
 * the delete button reports onFallback. A shared dark flag drives the colours of the tabs and page
 * dividers.
 */
package com.velrito.witty.view.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.screenHeight
import com.velrito.witty.common.ext.tint
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.view.base.BaseAdapter
import com.velrito.witty.widget.RichTextView
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.widget_chat_nav_emoji_layout.view.*
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ChatNavEmojiLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
        ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Default MMKV instance; the recent list lives under the key "CommonlyUsedEmoji".
     */
    private val mmkv = MMKV.defaultMMKV()
    private var listener: OnEmojiListener? = null
    private val adapter = EmojiPagerAdapter()

    /**
     * MainScope uses the main dispatcher, and the async block in loadEmojiList inherits it, so the
     * resource arrays are read on the main thread.
     */
    private val scope = MainScope()
    /**
     * Read by TypeAdapter binding and EmojiPagerDecoration drawing; only setDarkTheme changes it.
     */
    private var dark = false

    init {
        View.inflate(context, R.layout.widget_chat_nav_emoji_layout, this)
        emoji_list.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        emoji_list.adapter = adapter
        emoji_list.addItemDecoration(EmojiPagerDecoration())
        // Page index and tab index line up because loadEmojiList adds six arrays in the same order
        // as TypeAdapter's six icons. Passing false to select stops the tab from scrolling the
        // pager back, which would feed into this listener again.
        emoji_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                val first = lm.findFirstVisibleItemPosition()
                if (first != RecyclerView.NO_POSITION) {
                    type_list.scrollToPosition(first)
                    (type_list.adapter as TypeAdapter).select(first, false)
                }
            }
        })
        type_list.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        type_list.adapter = TypeAdapter()
        // With no item animator, the two notifyItemChanged calls in select swap the highlight
        // without a change animation.
        type_list.itemAnimator = null
        btn_delete.setOnClickListener { listener?.onFallback() }
        loadEmojiList()
    }

    /**
     * Height is forced to 32% of the screen height whatever the parent asks for; on a 2000 px tall
     * screen the panel is exactly 640 px. The width spec is passed through unchanged.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((screenHeight * 0.32).toInt(), MeasureSpec.EXACTLY))
    }

    private fun loadEmojiList() {
        scope.launch {
            // List order fixes the page order: index 0 is the recent page and 1 to 5 are the
            // categories, matching the tab icons.
            adapter.addAll(async {
                ArrayList<Array<String>>().apply {
                    add(getCommonlyUsedEmoji())
                    add(resources.getStringArray(R.array.emoji_type_1))
                    add(resources.getStringArray(R.array.emoji_type_2))
                    add(resources.getStringArray(R.array.emoji_type_3))
                    add(resources.getStringArray(R.array.emoji_type_4))
                    add(resources.getStringArray(R.array.emoji_type_5))
                }
            }.await())
        }
    }

    /**
     * Keeps the list newest first with at most 12 entries. When 12 are already stored, index 11 is
     * dropped before the new emoji goes in at the front: [a..l] plus x gives [x, a..k]. Duplicates
     * are not removed, so the same emoji can take several slots. The visible recent page is not
     * refreshed here.
     */
    private fun saveCommonlyUsedEmoji(emoji: String) {
        val list = mmkv.decodeString("CommonlyUsedEmoji", "").fromJson(object : TypeToken<ArrayList<String>>() {})
                ?: ArrayList<String>()
        if (list.size >= 12) {
            list.removeAt(11)
        }
        list.add(0, emoji)
        mmkv.encode("CommonlyUsedEmoji", list.toJson())
    }

    /**
     * If fromJson yields null, an empty array is returned, which gives page 0 no cells.
     */
    private fun getCommonlyUsedEmoji(): Array<String> {
        var list = mmkv.decodeString("CommonlyUsedEmoji", "").fromJson(object : TypeToken<ArrayList<String>>() {})
                ?: ArrayList()
        return list.toTypedArray()
    }

    fun setDarkTheme(dark: Boolean) {
        if (dark) {
            emoji_list.setBackgroundColor(ContextCompat.getColor(context, R.color.colorDarkBackground))
            btn_delete.drawable.tint(Color.parseColor("#707179"))
        } else {
            emoji_list.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground))
            btn_delete.drawable.tint(Color.BLACK)
        }
        // dark is set before the tab rebind and the decoration redraw so both pick up the new
        // value.
        this.dark = dark
        type_list.adapter?.notifyDataSetChanged()
        emoji_list.invalidateItemDecorations()
    }

    fun setOnEmojiListener(listener: OnEmojiListener) {
        this.listener = listener
    }

    /**
     * Items are drawable resource ids. selectedPosition starts at 0, the recent tab.
     */
    inner class TypeAdapter: BaseAdapter<Int, TypeAdapter.ViewHolder>() {
        private var selectedPosition = 0

        init {
            addAll(listOf(
                R.drawable.svg_emoji_commonly,
                R.drawable.svg_emoji_1,
                R.drawable.svg_emoji_2,
                R.drawable.svg_emoji_3,
                R.drawable.svg_emoji_4,
                R.drawable.svg_emoji_5
            ))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(dip(36), dip(36)).apply {
                    setMargins(dip(5), dip(3), dip(5), dip(3))
                }
            })
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(position)
        }

        /**
         * Does nothing when the position is already selected; otherwise it rebinds the new and old
         * tabs so each recolours itself. scroll is true only for tab taps.
         */
        fun select(position: Int, scroll: Boolean) {
            val previous = selectedPosition
            if (position != previous) {
                selectedPosition = position
                notifyItemChanged(position)
                notifyItemChanged(previous)

                if (scroll) emoji_list.scrollToPosition(position)
            }
        }

        inner class ViewHolder(val view: ImageView): RecyclerView.ViewHolder(view) {
            init {
                val padding = context.dip(6)
                view.setPadding(padding, padding, padding, padding)
                view.setOnClickListener {
                    doWithPosition {
                        select(it, true)
                    }
                }
                // The background is set once here; bind only re-tints it.
                view.background = ContextCompat.getDrawable(context, R.drawable.shape_oval_bg)
            }

            /**
             * The icon at position 1 keeps its own colours; every other icon is tinted with the
             * title colour when selected and the hint colour otherwise. The oval background is
             * tinted as well, so the selected tab stands out in both themes.
             */
            fun bind(position: Int) {
                val item = ContextCompat.getDrawable(context, getItem(position))
                if (item != null) {
                    if (position != 1) {
                        val color = if (dark) {
                            if (position == selectedPosition) R.color.colorDarkTitle else R.color.colorDarkHint
                        } else {
                            if (position == selectedPosition) R.color.colorTitle else R.color.colorHint
                        }
                        item.tint(ContextCompat.getColor(context, color))
                    }
                    view.setImageDrawable(item)
                    val bg = if (dark) {
                        if (position == selectedPosition) R.color.colorTitle else R.color.colorDarkBackground
                    } else {
                        if (position == selectedPosition) R.color.colorBackground else R.color.white
                    }
                    view.background.tint(ContextCompat.getColor(context, bg))
                }
            }
        }
    }

    /**
     * Each page is a nested RecyclerView of wrap-content width and full height, so its width
     * follows its emoji count.
     */
    inner class EmojiPagerAdapter: BaseAdapter<Array<String>, EmojiPagerAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(RecyclerView(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            })
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(position)
        }

        inner class ViewHolder(val view: RecyclerView): RecyclerView.ViewHolder(view) {
            init {
                view.adapter = EmojiAdapter()
            }

            fun bind(position: Int) {
                // With spanCount 4 and a horizontal orientation the grid has 4 rows and grows in
                // columns, so 20 emoji make 5 columns of 46dp, a 230dp wide page. Scrolling is
                // disabled both ways so horizontal drags go to the outer pager.
                view.layoutManager = object: GridLayoutManager(context, 4, RecyclerView.HORIZONTAL, false) {
                    override fun canScrollHorizontally(): Boolean {
                        return false
                    }

                    override fun canScrollVertically(): Boolean {
                        return false
                    }
                }
                (view.adapter as EmojiAdapter).reset(getItem(position).toMutableList())
            }
        }
    }

    inner class EmojiAdapter: BaseAdapter<String, EmojiAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(RichTextView(context).apply {
                // Each cell is 46dp wide and fills its row height; textSize 22f is in sp.
                layoutParams = RecyclerView.LayoutParams(dip(46), ViewGroup.LayoutParams.MATCH_PARENT)
                gravity = Gravity.CENTER
                textSize = 22f
            })
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(val view: TextView): RecyclerView.ViewHolder(view) {
            init {
                // The listener is called before the emoji is saved to the recent list.
                view.setOnClickListener {
                    doWithPosition {
                        val emoji = getItem(it)
                        listener?.onEmoji(emoji)
                        saveCommonlyUsedEmoji(emoji)
                    }
                }
            }

            fun bind(item: String) {
                view.text = item
            }
        }
    }

    /**
     * Draws a vertical line on the right edge of each page, from 20dp below the top to 20dp above
     * the page's bottom.
     */
    inner class EmojiPagerDecoration: RecyclerView.ItemDecoration() {
        private val paint = Paint().apply {
            // The stroke width is 0.6dp, converted through dip before being turned into a float.
            strokeWidth = dip(0.6f).toFloat()
        }

        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDrawOver(c, parent, state)
            if (parent.adapter == null) return
            // The colour is looked up on every draw, so a theme change shows after
            // invalidateItemDecorations.
            paint.color = ContextCompat.getColor(context, if (dark) R.color.colorTitle else R.color.colorDivider)
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                c.drawLine(
                    child.right.toFloat(),
                    dip(20).toFloat(),
                    child.right.toFloat(),
                    child.bottom.toFloat() - dip(20),
                    paint
                )
            }
        }
    }

    /**
     * onEmoji is called for each tapped emoji; onFallback is called by the delete button.
     */
    interface OnEmojiListener {
        fun onEmoji(emoji: String)
        fun onFallback()
    }
}
