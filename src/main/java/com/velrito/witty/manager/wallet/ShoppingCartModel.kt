/*
 * Holds one cart entry built from a course group or a course package, and tracks which of its
 * courses are ticked. Both constructors rebuild the source object from JSON and put the given
 * nodes into it; courses() and every deletion then work on that object's course list. Selection is
 * keyed by course id in selectDic, and each change reports the new select-all state through
 * selectAllChanged.
 */
package com.velrito.witty.manager.wallet

import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.model.course.Price
import com.velrito.witty.model.wallet.PlaceOrderModel
import java.util.UUID
import kotlin.math.max

class ShoppingCartModel {
    /**
     * Throws NullPointerException when node is empty or the group cannot be rebuilt from JSON, so
     * a new cart has a group with at least one course.
     */
    constructor(node: List<CourseGroup.SampleCourseModel>, group: CourseGroup) {
        id = UUID.randomUUID().toString()
        selectDic = hashMapOf()
        selects = arrayListOf()
        if (node.isEmpty()) {
            throw NullPointerException("node list is empty")
        }

        val groupCopy = group.toJson().fromJson<CourseGroup>()
            ?: throw NullPointerException("group parse failed")

        groupCopy.courses = ArrayList(node)
        this.group = groupCopy
    }

    /**
     * Same checks as above, but group stays null and package is set, so each group-first branch
     * below falls through to the package.
     */
    constructor(node: List<CourseGroup.SampleCourseModel>, coursePackage: CoursePackage) {
        id = UUID.randomUUID().toString()
        selectDic = hashMapOf()
        selects = arrayListOf()
        if (node.isEmpty()) {
            throw NullPointerException("node list is empty")
        }

        val coursePackageCopy = coursePackage.toJson().fromJson<CoursePackage>()
            ?: throw NullPointerException("package parse failed")

        coursePackageCopy.courses = ArrayList(node)
        this.`package` = coursePackageCopy
    }

    lateinit var id: String
    /**
     * A course counts as selected exactly when its id is a key here; isSelected, hasSelected and
     * isSelectAll read only this map.
     */
    private lateinit var selectDic: HashMap<String, String>
    private lateinit var selects: ArrayList<String>

    @Transient
    var selectAllChanged: ((Boolean) -> Unit)? = null

    /**
     * A group cart sums its courses with negatives clamped to zero, e.g. real prices 100 and -1
     * give 100; a package cart uses the package's own price.
     */
    val price: Price
        get() {
            this.group?.let {
                val price = Price()
                for (item in it.courses) {
                    price.original += max(item.price.original, 0L)
                    price.real += max(item.price.real, 0L)
                }
                return price
            }

            this.`package`?.let {
                return it.price
            }

            return Price()
        }

    var group: CourseGroup? = null
    var `package`: CoursePackage? = null

    fun selected(): List<CourseGroup.SampleCourseModel> {
        val items = courses()
        val select = arrayListOf<CourseGroup.SampleCourseModel>()
        for (element in items) {
            selectDic[element.id]?.run {
                select.add(element)
            }
        }

        return select
    }

    private fun hasSelected(): Boolean {
        return this.selectDic.size != 0
    }

    /**
     * Compares counts only, so an empty cart with nothing selected reports true.
     */
    val isSelectAll: Boolean
        get() {
            val size = this.selectDic.size
            val total = courses().size

            return size == total
        }

    fun isSelected(course: CourseGroup.SampleCourseModel): Boolean {
        return this.selectDic[course.id] != null
    }

    fun selectAll() {
        courses().forEach {
            selectDic[it.id] = it.id
            selects.add(it.id)
        }

        selectAllChanged?.invoke(true)
    }

    fun unselectAll() {
        this.selectDic.clear()
        this.selects.clear()

        selectAllChanged?.invoke(false)
    }

    /**
     * A toggle: calling it twice with the same course deselects it.
     */
    fun select(course: CourseGroup.SampleCourseModel) {
        if (this.selectDic[course.id] == null) {
            this.selectDic[course.id] = course.id
            this.selects.add(course.id)
        } else {
            this.selectDic.remove(course.id)
            this.selects.removeAll { it == course.id }
        }

        selectAllChanged?.invoke(isSelectAll)
    }

    /**
     * Strips every selected course from a copy, clears the selection, then writes the shorter list
     * back to group or package.
     */
    fun deleteSelected() {
        val allCourses = ArrayList(courses())
        this.selectDic.forEach { (_, courseId) ->
            allCourses.removeAll { it.id == courseId }
        }

        this.selectDic.clear()
        this.selects.clear()

        this.group?.courses = allCourses
        this.`package`?.courses = allCourses
    }

    fun delete(course: CourseGroup.SampleCourseModel) {
        val allCourses = ArrayList(courses())
        allCourses.removeAll { it.id == course.id }

        this.selectDic.remove(course.id)
        this.selects.removeAll { it == course.id }

        this.group?.courses = allCourses
        this.`package`?.courses = allCourses
    }

    /**
     * Adding to or removing from the returned list leaves the cart unchanged; group wins if both
     * are set.
     */
    fun courses(): List<CourseGroup.SampleCourseModel> {
        this.group?.let {
            return ArrayList(it.courses)
        }

        this.`package`?.let {
            return ArrayList(it.courses)
        }

        return listOf()
    }

    /**
     * Null when nothing is selected or the JSON copy fails; otherwise a copy trimmed to the
     * selection, e.g. three courses with one ticked give a one-course cart.
     */
    fun justSelected(): ShoppingCartModel? {
        if (!this.hasSelected()) return null

        val shoppingCart =
            this.toJson().fromJson<ShoppingCartModel>() ?: return null

        // Keep only the courses selected in this cart
        val courses = ArrayList(shoppingCart.courses())
        courses.removeAll { this.selectDic[it.id] == null }

        shoppingCart.group?.courses = courses
        shoppingCart.`package`?.courses = courses

        return shoppingCart
    }

    fun placeOrder(): List<PlaceOrderModel> {
        val models = arrayListOf<PlaceOrderModel>()

        val group = this.group
        if (group != null) {
            for (course in group.courses) {
                models.add(PlaceOrderModel(0, course.id))
            }
        } else {
            val coursePackage = this.`package` ?: return models

            val packageAllCourse = coursePackage.groups.flatMap { it.courses }
            val selectedCourses = ArrayList(coursePackage.courses)

            // The whole package is ordered when every course of it is in the cart
            if (packageAllCourse.size <= selectedCourses.size) {
                models.add(PlaceOrderModel(1, coursePackage.id))
            } else {
                for (selectedCourse in selectedCourses) {
                    models.add(PlaceOrderModel(0, selectedCourse.id))
                }
            }
        }

        return models
    }
}
