/*
 * Supplies ViewPager2 with one BabyMoment fragment per MomentModel. Loop mode reports
 * Int.MAX_VALUE items and maps each position back with position % data.size, so the pages repeat
 * without end. Item ids hash the model id with the position, and they are recorded in itemIds so
 * containsItem can answer in loop mode. The list passed in is changed in place by setList and
 * addAll.
 */
package com.velrito.witty.view.child.catFriends.moment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.velrito.witty.model.moment.MomentModel
import kotlin.properties.Delegates

class BabyMomentAdapter(private val data:MutableList<MomentModel>,
    fragmentManager:FragmentManager,lifecycle: Lifecycle)
    :FragmentStateAdapter(fragmentManager,lifecycle) {
    private val itemIds = HashSet<Long>()
    /**
     * Changing loop changes getItemCount, so a full refresh runs, but only when the value really
     * changes.
     */
    var loop by Delegates.observable(false){ _,oldValue,newValue->
        if (oldValue != newValue) {
            notifyDataSetChanged()
        }

    }
    companion object {
        private val TAG = BabyMomentAdapter::class.java.simpleName
    }
    /**
     * In loop mode, with 3 items, position 7 shows data[7 % 3] = data[1].
     */
    override fun getItemCount() = if (loop) Int.MAX_VALUE else data.size

    override fun createFragment(position: Int): Fragment {
        // With an empty list, data.size is 0 and the % would throw, so a blank Fragment is
        // returned instead.
        if (data.isEmpty()) return Fragment()
        itemIds.add(getItemId(position))
        return BabyMoment.createInstance(data[position % data.size])
    }
    // combines the item id with the position so repeated items in loop mode get distinct ids
    override fun getItemId(position: Int): Long {
        if (data.isEmpty()) return 0
        // Each id handed out is recorded, so a page bound again after itemIds is cleared counts
        // as present.
        return (data[position % data.size].id+position.toString()).hashCode().toLong().also { itemIds.add(it) }
    }

    /**
     * Without loop, every position's id is recomputed. In loop mode, Int.MAX_VALUE positions
     * cannot be scanned, so only ids recorded earlier count.
     */
    override fun containsItem(itemId: Long): Boolean {
        if (!loop) return (0 until data.size).any { getItemId(it) == itemId }
        return itemIds.contains(itemId)
    }
    /**
     * Clears and refills the list given to the constructor. It also drops the recorded ids so
     * stale pages are no longer reported as present.
     */
    fun setList(data:List<MomentModel>){
        this.data.clear()
        this.data.addAll(data)
        itemIds.clear()
        notifyDataSetChanged()
    }
    /**
     * In loop mode the count stays Int.MAX_VALUE but the modulo mapping shifts, so everything is
     * refreshed. Otherwise, with 5 items and 3 added, it calls notifyItemRangeInserted(5, 3).
     */
    fun addAll(data:List<MomentModel>){
        val positionStart  = this.data.size
        this.data.addAll(data)
        if (loop) {
            itemIds.clear()
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(positionStart,data.size)
        }
    }
}
