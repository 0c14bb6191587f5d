/*
 * Loads the home catalogue through HomeVM and opens a category screen, both against the
 * BackendTest server. loadHome calls back twice, first with the cached page and then with the
 * fresh one, so load collects both results. The second load, after signing in, shows that the
 * first run left a cache behind.
 */
package com.velrito.witty.view.home

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.http.response.CourseCategory
import com.velrito.witty.net.http.response.HomeModel
import com.velrito.witty.signIn
import com.velrito.witty.until
import com.velrito.witty.view.home.adapter.HomeCategoryAdapter
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeCatalogueTest : BackendTest() {

    /**
     * Waits for exactly two callbacks. The test's destructuring relies on their order: cached
     * first, then fresh.
     */
    private fun load(): List<HomeModel?> {
        val got = mutableListOf<HomeModel?>()
        HomeVM().loadHome(GlobalScope) { got.add(it) }
        until { got.size == 2 }
        return got
    }

    @Test
    fun homeShowsTheCatalogueSectionsAndIsCachedForTheNextStart() {
        val (cached, fresh) = load()
        // Nothing is cached before the first load.
        assertNull(cached)
        // Each discount entry carries either a group or a package, and the name comes from
        // whichever one is set.
        assertEquals(listOf("拼读进阶", "启蒙全年套餐"), fresh!!.discount.map { it.group?.name ?: it.`package`!!.name })
        // a group's price is its cheapest stage's, a package lists its groups' stages
        assertEquals(22900L, fresh.discount[0].group!!.price.real)
        // The package lists the stages of its groups, four here.
        assertEquals(4, fresh.discount[1].`package`!!.courses.size)
        assertEquals("witty://course?name=口语小达人&remark=S1", fresh.banners[0].url)

        signIn(server, "13800000001")
        // The cached result is now non-null, and both it and the signed-in page list two
        // recommendations.
        val (again, signedIn) = load()
        assertEquals(2, again!!.recommend.size)
        assertEquals(2, signedIn!!.recommend.size)
    }

    @Test
    fun aCategoryListsItsGroupsNewestFirst() {
        val category = CourseCategory().apply { name = "英语启蒙"; value = "enlighten" }
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeCategoryActivity::class.java)
            .putExtra(HomeCategoryActivity.COURSE_CATEGORY, category.toJson())
        val activity = Robolectric.buildActivity(HomeCategoryActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        until { (list.adapter as HomeCategoryAdapter).data.isNotEmpty() }
        assertEquals(listOf("启蒙二阶", "启蒙一阶"), (list.adapter as HomeCategoryAdapter).data.map { it.name })
    }
}
