/*
 * Four extension functions on MomentManager each fill a MomentSearch with a mode, categories and,
 * where one applies, a value, and then call the private search. That function turns the value into
 * a comma-joined keyword and sends it with the time cursor, direction flag and count to
 * searchStudentMoments on GlobalScope. The completion gets the success flag and the returned list
 * on the Main dispatcher. When a needed input is missing, the completion is posted on the main
 * queue with false and null, and no request is made.
 */
package com.velrito.witty.manager.moment

import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.other.LocationInfo
import com.velrito.witty.manager.other.LocationManager
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.searchStudentMoments
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

fun MomentManager.getAllMoments(time: Long, after: Boolean, count: Int, completion: (Boolean, List<MomentModel>?) -> Unit) {
    val search = MomentSearch().apply {
        this.category = listOf(0, 1)
        this.mode = MomentSearch.Mode.ALL
    }
    search(search, time, after, count, completion)
}

fun MomentManager.getSameAgeMoments(time: Long, after: Boolean, count: Int, completion: (Boolean, List<MomentModel>?) -> Unit) {
    // Age search is keyed by the current child's birthday, so without a selected child there is
    // nothing to search by.
    val currentChildInfo = familyManager.currentChildInfo
    if (currentChildInfo == null) {
        // Posting rather than calling directly keeps the completion asynchronous and on the main
        // thread, as it is after a network reply.
        DispatchQueue.main.post {
            completion(false, null)
        }
        return
    }
    val search = MomentSearch().apply {
        this.category = listOf(0, 1)
        this.mode = MomentSearch.Mode.AGE
        this.value = currentChildInfo.birthday
    }
    search(search, time, after, count, completion)
}

fun MomentManager.getSameCityMoments(time: Long, after: Boolean, count: Int, completion: (Boolean, List<MomentModel>?) -> Unit) {
    val location = LocationManager.INSTANCE.location
    if (location == null) {
        DispatchQueue.main.post {
            completion(false, null)
        }
        return
    }
    // The device location is wrapped as coordinates; search later joins them, so a list [31.2,
    // 121.5] becomes the keyword "31.2,121.5".
    val locationInfo = LocationInfo(location.toCoordinates())
    val search = MomentSearch().apply {
        this.category = listOf(0, 1)
        this.mode = MomentSearch.Mode.CITY
        this.value = locationInfo
    }
    search(search, time, after, count, completion)
}

fun MomentManager.getSameCourseMoments(time: Long, after: Boolean, count: Int, completion: (Boolean, List<MomentModel>?) -> Unit) {
    val classInfo = listOf("", "")
    if (classInfo.isEmpty()) {
        DispatchQueue.main.post {
            completion(false, null)
        }
        return
    }
    val search = MomentSearch().apply {
        // Unlike the other three searches, this one asks only for category 1.
        this.category = listOf(1)
        this.mode = MomentSearch.Mode.COURSE
        this.value = classInfo
    }
    search(search, time, after, count, completion)
}

/**
 * Sends the search to the child-moment search by time cursor; the value of the search is the
 * keyword (a list or coordinates joined by commas, ALL sends none). The completion runs on Main.
 */
private fun search(search: MomentSearch, time: Long, after: Boolean, count: Int, completion: (Boolean, List<MomentModel>?) -> Unit) {
    // LocationInfo is tested before List, so its coordinates are joined and the object itself is
    // never stringified; any other value type falls back to toString.
    val keyword = when (val value = search.value) {
        null -> ""
        is LocationInfo -> value.coordinates.joinToString(",")
        is List<*> -> value.joinToString(",")
        else -> value.toString()
    }
    // The reply block is a suspend lambda, so withContext can move only the completion to Main; a
    // failed result gives false with whatever success holds, which the caller should treat as
    // absent.
    ApiHelper.INSTANCE.searchStudentMoments(GlobalScope, keyword, time, after, count) { result ->
        withContext(Dispatchers.Main) { completion(result.isSuccess, result.success) }
    }
}
