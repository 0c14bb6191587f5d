package com.velrito.witty.manager.moment

import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.other.LocationInfo
import com.velrito.witty.manager.other.LocationManager
import com.velrito.witty.model.moment.MomentModel

/**
 * Builds an ALL-mode search over categories 0 and 1, with no value.
 */
fun MomentManager.getAllMoments(time: Long, after: Boolean, count: Int, completion: Completion2<Boolean, List<MomentModel>?>) {
    val search = MomentSearch().apply {
        this.category = listOf(0, 1)
        this.mode = MomentSearch.Mode.ALL
    }
}

fun MomentManager.getSameAgeMoments(time: Long, after: Boolean, count: Int, completion: Completion2<Boolean, List<MomentModel>?>) {
    val currentChildInfo = familyManager.currentChildInfo
    // With no current child, completion gets false and null on the main queue, and no search is
    // built.
    if (currentChildInfo == null) {
        DispatchQueue.main.post {
            completion(false, null)
        }
        return
    }
    val search = MomentSearch().apply {
        this.category = listOf(0, 1)
        this.mode = MomentSearch.Mode.AGE
        // The child's birthday is the AGE filter value.
        this.value = currentChildInfo.birthday
    }
}

fun MomentManager.getSameCityMoments(time: Long, after: Boolean, count: Int, completion: Completion2<Boolean, List<MomentModel>?>) {
    val location = LocationManager.INSTANCE.getLocation()
    // Without a location, completion gets false and null on the main queue.
    if (location == null) {
        DispatchQueue.main.post {
            completion(false, null)
        }
        return
    }
    val locationInfo = LocationInfo(location.toCoordinates())
    val search = MomentSearch().apply {
        this.category = listOf(0, 1)
        this.mode = MomentSearch.Mode.CITY
        this.value = locationInfo
    }
}

fun MomentManager.getSameCourseMoments(time: Long, after: Boolean, count: Int, completion: Completion2<Boolean, List<MomentModel>?>) {
    val classInfo = listOf("", "")
    if (classInfo.isEmpty()) {
        DispatchQueue.main.post {
            completion(false, null)
        }
        return
    }
    val search = MomentSearch().apply {
        // Only category 1 is searched here, while the other modes use 0 and 1.
        this.category = listOf(1)
        this.mode = MomentSearch.Mode.COURSE
        this.value = classInfo
    }
}
