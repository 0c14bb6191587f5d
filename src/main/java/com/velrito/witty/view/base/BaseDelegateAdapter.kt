/*
 * Gives a vlayout DelegateAdapter.Adapter the same locked item list that the plain RecyclerView
 * base adapter has. Reads and writes happen under locker. Each change then sends its notify call
 * outside the lock, using an index or size taken while the lock was held. Ids are stable and equal
 * each item's hashCode widened to Long, with 0 for a null item, so duplicates of equal items share
 * one id.
 */
package com.velrito.witty.view.base

import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.DelegateAdapter

/**
 * DelegateAdapter的基类
 * @param <T> 列表项数据实体类型
 * @param <VH> {RecyclerView.ViewHolder}类型
 */
abstract class BaseDelegateAdapter<T, VH : RecyclerView.ViewHolder> : DelegateAdapter.Adapter<VH>() {

    private val locker = Object()
    /**
     * Java sees this getter as itemList, which keeps it apart from getItems(), which hands back a
     * snapshot copy.
     */
    @get:JvmName("itemList")
    val items = mutableListOf<T>()

    init {
        // Stable ids cannot be switched once observers are attached, so this runs in init.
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
        // The size before adding equals the new item's position. A list of 7 gives
        // notifyItemInserted(7).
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
        // Counts the argument's items, not the list's. Appending 3 to 4 notifies range start 4,
        // count 3.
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
                // Removes the first equal element, which is the same position indexOf returned, so
                // the notification matches the list.
                this.items.remove(item)
            }
        }
        if (index >= 0) {
            // If the item was absent, index is -1 and nothing is notified.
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
        notifyDataSetChanged()
    }

    fun clear() {
        val originalSize: Int
        synchronized(locker) {
            originalSize = this.items.size
            this.items.clear()
        }
        // Size is read before clear. For 6 items this notifies removal from 0 with count 6.
        notifyItemRangeRemoved(0, originalSize)
    }
}
