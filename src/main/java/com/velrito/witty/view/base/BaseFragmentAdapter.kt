/*
 * Backs a ViewPager2 FragmentStateAdapter with the same locked item list and notify pattern as the
 * other base adapters. Page ids are item hashCodes, with 0 for null. Because getItemId is
 * overridden, containsItem is overridden to match. FragmentStateAdapter uses it to decide whether
 * a kept fragment's id still belongs to a current page.
 */
package com.velrito.witty.view.base

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * FragmentStateAdapter的基类
 * @param <T> 列表项数据实体类型
 */
abstract class BaseFragmentAdapter<T>(fragmentManager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager, lifecycle) {
    private val locker = Object()
    private val items = mutableListOf<T>()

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

    override fun containsItem(itemId: Long): Boolean {
        // Scans every index and calls getItemId, which takes the lock for each item rather than
        // around the whole loop. With ids [11, 42], containsItem(42) returns true at index 1, and
        // containsItem(7) returns false.
        for (index in 0 until items.size) {
            if (getItemId(index) == itemId) {
                return true
            }
        }
        return false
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
            items.add(item)
        }
        // The old size is the inserted position. 2 pages before add notifies insertion at 2.
        notifyItemInserted(originalSize)
    }

    fun add(index: Int, item: T) {
        synchronized(locker) {
            items.add(index, item)
        }
        notifyItemInserted(index)
    }

    fun addAll(items: Collection<T>) {
        val originalSize: Int
        synchronized(locker) {
            originalSize = this.items.size
            this.items.addAll(items)
        }
        // Notifies as many pages as the argument holds, starting at the old end. Adding 3 to 2
        // gives start 2, count 3.
        notifyItemRangeInserted(originalSize, items.size)
    }

    fun addAll(index: Int, items: Collection<T>) {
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
            index = items.indexOf(item)
            if (index >= 0) {
                items.remove(item)
            }
        }
        if (index >= 0) {
            // Only a found item triggers notifyItemRemoved. A missing one leaves index at -1.
            notifyItemRemoved(index)
        }
    }

    operator fun set(index: Int, item: T) {
        synchronized(locker) {
            items[index] = item
        }
        notifyItemChanged(index)
    }

    fun reset(items: Collection<T>) {
        synchronized(locker) {
            this.items.clear()
            this.items.addAll(items)
        }
        // After a full change, the adapter checks each stored fragment's id against containsItem.
        notifyDataSetChanged()
    }

    fun clear() {
        val originalSize: Int
        synchronized(locker) {
            originalSize = items.size
            items.clear()
        }
        // Clearing 5 pages notifies range 0 with count 5. An empty list notifies count 0.
        notifyItemRangeRemoved(0, originalSize)
    }
}
