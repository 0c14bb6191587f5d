/*
 * Keeps a cart of course entries for one id, stored as JSON in an MMKV instance opened by that id
 * and loaded once at construction. Each method that changes the cart then writes the list back
 * under ShoppingCart.goods and posts EVENT_GOODS_CHANGED on EventBus with the current list. The
 * delete and select methods build a copy and swap it in, while add and clean change the list in
 * place; the entries themselves are shared either way. Totals and selected-goods queries look only
 * at each entry's selected courses.
 */
package com.velrito.witty.manager.wallet

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.model.course.Price
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import kotlin.math.max

class ShoppingCart(val id: String) {

    private val mmkv: MMKV
    private var goods: MutableList<ShoppingCartModel>

    init {
        //uid不能在初始化之后改变
        mmkv = MMKV.mmkvWithID(id)
        goods = readCache()
    }

    fun deinit() {
        writeCache()
    }

    fun getGoods(): List<ShoppingCartModel> = goods

    //获取选中的总价
    fun price(): Price {
        // Sums real and original over the selected courses of every entry, each clamped at zero:
        // selected reals of 500 and -20 give 500.
        val courses = ArrayList<CourseGroup.SampleCourseModel>()
        goods.forEach {
            courses.addAll(it.selected())
        }

        var real = 0L
        var original = 0L
        courses.forEach {
            real += max(0, it.price!!.real)
            original += max(0, it.price!!.original)
        }

        return Price().apply {
            this.real = real
            this.original = original
        }
    }

    //获取选中的商品
    fun selectedGoods(): List<ShoppingCartModel> {
        return goods.mapNotNull { it.justSelected() }
    }

    fun add(node: List<CourseGroup.SampleCourseModel>, group: CourseGroup): ShoppingCartModel? {

        var model: ShoppingCartModel? = null
        try {
            // If building the entry throws NullPointerException, null is returned and the cart,
            // cache and listeners are left untouched.
            model = ShoppingCartModel(node, group)
        } catch (e: NullPointerException) {
            return null
        }
        model.selectAll()

        // New entries start fully selected at the front of the list.
        goods.add(0, model)
        writeCache()

        EventBus.getDefault().post(Event(EVENT_GOODS_CHANGED, goods))
        return model
    }

    fun add(node: List<CourseGroup.SampleCourseModel>, `package`: CoursePackage): ShoppingCartModel? {

        var model: ShoppingCartModel? = null
        try {
            model = ShoppingCartModel(node, `package`)
        } catch (e: NullPointerException) {
            return null
        }
        model.selectAll()

        goods.add(0, model)
        writeCache()

        EventBus.getDefault().post(Event(EVENT_GOODS_CHANGED, goods))
        return model
    }

    fun delete(goods: List<ShoppingCartModel>) {
        val temp = ArrayList(this.goods)
        // Matching is by id, so any entry that shares an id with a passed item is removed.
        goods.forEach { item ->
            temp.removeAll { it.id == item.id }
        }
        this.goods = temp

        writeCache()
        EventBus.getDefault().post(Event(EVENT_GOODS_CHANGED, this.goods))
    }

    fun delete(course: CourseGroup.SampleCourseModel, goods: ShoppingCartModel) {
        val temp = ArrayList(this.goods)
        val trash = mutableListOf<ShoppingCartModel>()
        temp.forEach {
            if (it.id == goods.id) {
                it.delete(course)
            }
            // This emptiness check runs on every entry, so any entry left with no courses is
            // dropped, not only the target.
            if (it.courses().isEmpty()) {
                trash.add(it)
            }
        }
        temp.removeAll(trash)
        this.goods = temp

        writeCache()
        EventBus.getDefault().post(Event(EVENT_GOODS_CHANGED, this.goods))
    }

    fun deleteSelected() {
        val temp = ArrayList<ShoppingCartModel>(goods)
        goods.forEach { item ->
            if (item.isSelectAll) {
                temp.removeAll { it.id == item.id }
            } else {
                item.deleteSelected()
            }
        }
        goods = temp

        writeCache()
        EventBus.getDefault().post(Event(EVENT_GOODS_CHANGED, goods))
    }

    fun selectAll() {
        // Only the list is copied and the same entries are changed, so an older list from getGoods
        // sees the new selection.
        val temp = ArrayList(goods)
        temp.forEach { item ->
            item.selectAll()
        }
        goods = temp

        writeCache()
        EventBus.getDefault().post(Event(EVENT_GOODS_CHANGED, goods))
    }

    fun unselectAll() {
        val temp = ArrayList(goods)
        temp.forEach { item ->
            item.unselectAll()
        }
        goods = temp

        writeCache()
        EventBus.getDefault().post(Event(EVENT_GOODS_CHANGED, goods))
    }

    fun isSelectAll(): Boolean {
        val temp = ArrayList(goods)
        // An empty cart returns false; otherwise the loop stops at the first entry that is not
        // fully selected.
        if (temp.isEmpty()) return false

        var result = true
        for (item in temp) {
            result = result && item.isSelectAll
            if (!result)
                break
        }

        return result
    }

    fun clean() {
        // Clears in place, so a list obtained earlier from getGoods is emptied too.
        goods.clear()
        writeCache()
        EventBus.getDefault().post(Event(EVENT_GOODS_CHANGED, goods))
    }

    private fun writeCache() {
        mmkv.encode("ShoppingCart.goods", goods.toJson())
    }

    private fun readCache(): MutableList<ShoppingCartModel> {
        return mmkv.decodeString("ShoppingCart.goods")
            ?.fromJson(object : TypeToken<ArrayList<ShoppingCartModel>>() {}) ?: ArrayList()
    }

    companion object {
        const val EVENT_GOODS_CHANGED = "event_goods_changed"
    }

}
