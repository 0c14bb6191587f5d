/*
 * Keeps a RecyclerView adapter's item list behind one lock and pairs each change with the matching
 * fine-grained notify call. Every list read and write runs inside synchronized(locker). The notify
 * call runs after the lock is released, using an index or size captured inside it. Stable ids are
 * enabled and come from each item's hashCode, so equal items share an id and a null item gets id
 * 0.
 */
package com.velrito.witty.view.base

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView的Adapter基类
 * @param <T> 列表项数据实体类型
 * @param <VH> {RecyclerView.ViewHolder}类型
 */
abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    private val locker = Object()
    /**
     * Named itemList for Java so its getter does not clash with getItems(), which returns a copy.
     */
    @get:JvmName("itemList")
    val items = mutableListOf<T>()

    init {
        // RecyclerView rejects this change once observers are registered, so it is set during
        // construction.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        synchronized(locker) {
            return items.size
        }
    }

    override fun getItemId(position: Int): Long {
        synchronized(locker) {
            return items[position]?.hashCode()?.toLong() ?: 0
        }
    }

    fun getItem(location: Int): T {
        synchronized(locker) {
            return items[location]
        }
    }

    fun getItems(): List<T> {
        synchronized(locker) {
            return ArrayList(items)
        }
    }

    fun indexOf(item: T): Int {
        synchronized(locker) {
            return items.indexOf(item)
        }
    }

    fun contains(item: T): Boolean {
        synchronized(locker) {
            return items.contains(item)
        }
    }

    fun add(item: T) {
        val originalSize: Int
        synchronized(locker) {
            originalSize = items.size
            this.items.add(item)
        }
        // originalSize is the index the new item takes. With 3 items, add notifies insertion at 3.
        notifyItemInserted(originalSize)
    }

    fun add(index: Int, item: T) {
        synchronized(locker) {
            this.items.add(index, item)
        }
        notifyItemInserted(index)
    }

    open fun addAll(items: Collection<T>) {
        val originalSize: Int
        synchronized(locker) {
            originalSize = this.items.size
            this.items.addAll(items)
        }
        // The count is the size of the passed collection. Adding 2 to a list of 5 notifies the
        // range starting at 5 with count 2.
        notifyItemRangeInserted(originalSize, items.size)
    }

    open fun addAll(index: Int, items: Collection<T>) {
        synchronized(locker) {
            this.items.addAll(index, items)
        }
        notifyItemRangeInserted(index, items.size)
    }

    fun remove(index: Int) {
        synchronized(locker) {
            items.removeAt(index)
        }
        notifyItemRemoved(index)
    }

    fun remove(item: T) {
        val index: Int
        synchronized(locker) {
            index = this.items.indexOf(item)
            if (index >= 0) {
                // remove drops the first equal element, which is the one indexOf found, so the
                // notified index matches.
                this.items.remove(item)
            }
        }
        if (index >= 0) {
            notifyItemRemoved(index)
        }
    }

    operator fun set(index: Int, item: T) {
        synchronized(locker) {
            this.items[index] = item
        }
        notifyItemChanged(index)
    }

    open fun reset(items: Collection<T>) {
        synchronized(locker) {
            this.items.clear()
            this.items.addAll(items)
        }
        // A full change notice makes RecyclerView rebind every visible row.
        notifyDataSetChanged()
    }

    fun clear() {
        val originalSize: Int
        synchronized(locker) {
            originalSize = this.items.size
            this.items.clear()
        }
        // The size is captured before clearing. Clearing 4 items notifies removal of range 0 with
        // count 4. An empty list notifies a count of 0.
        notifyItemRangeRemoved(0, originalSize)
    }
}
