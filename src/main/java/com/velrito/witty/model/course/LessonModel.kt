/*
 * A Gson-mapped lesson record in which serialized names bind server JSON keys to fields, with
 * nested Receiver, Appointment, Event, Evaluation and WareInfo types holding their parts.
 * getAllWare builds one Ware from defaultWare, when present, followed by wareInfo's own lists,
 * sorted by media kind.
 */
package com.velrito.witty.model.course

import com.google.gson.annotations.SerializedName
import com.velrito.witty.manager.media.IDNetMediaModel
import com.velrito.witty.manager.media.MediaType
import com.velrito.witty.manager.media.NetMediaModel
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.net.http.response.BehaviorReward
import java.util.UUID

open class LessonModel {

    /**
     * Callers compare status against these values by order: joinCheck treats any status below
     * RUNNING as not yet started.
     */
    object Status {
        const val ERROR = -2
        const val WAITING = 0
        const val RUNNING = 1
        const val COMPLETED = 2
    }

    @SerializedName("_id")
    var id = ""
    @SerializedName("lessonUniqueId")
    var uniqueId = ""
    var reportId: String? = null

    var name = ""
    var orderId = ""
    @SerializedName("receiverInfo")
    var receiver = Receiver()
    class Receiver {
        @SerializedName("receiver")
        var child = AccountModel()
        var familyId = ""
    }
    /**
     * Holds one of the Status values, and 0 is WAITING.
     */
    var status = 0
    var createdTime: Long = 0
    var runningTime: Long = 0
    var finishedTime: Long = 0
    @SerializedName("courseraId")
    var courseId = ""
    @SerializedName("courseraName")
    var courseName = ""
    @SerializedName("categoryInfo")
    var category = CourseModel.Category()
    @SerializedName("teaching")
    var appointment: Appointment? = null
    class Appointment {
        @SerializedName("startTS")
        var startTime: Long = 0L
        @SerializedName("endTS")
        var endTime: Long = 0L
        @SerializedName("roomId")
        var room: String = "0"
        var teacher = AccountModel()
        var chooseTeacherCnt = 0
    }
    var events = listOf<Event>()
    class Event {
        object Type {
            const val NONE = 0
            const val CAME_LATE = 1
            const val LEFT_EARLY = 2
            const val OFFLINE = 3
        }
        object Target {
            const val STUDENT = 0
            const val TEACHER = 1
        }
        @SerializedName("_id")
        var id = UUID.randomUUID().toString()
        var lessonId = ""
        var type: Int = Type.NONE
        var target: Int = Target.STUDENT
        var reporter: String = ""
        var createdTime: Long = 0
        var duration: Long = 0
    }
    @SerializedName("acquire")
    var reward: BehaviorReward? = null
    var evaluation: Evaluation? = null
    class Evaluation {
        @SerializedName("_id")
        var id = ""
        var score1 = 0
        var score2 = 0
        var score3 = 0
        var score4 = 0
        var content = ""
        var createdTime: Long = 0
        var updatedTime: Long? = null
    }
    var index: Int = 0
    @SerializedName("classtime")
    var duration: Long = 0

    private var records: List<NetMediaModel>? = null
    fun getRecords() = records
    fun setRecords(records: List<NetMediaModel>?) {
        this.records = records
    }
    @SerializedName("ware")
    var wareInfo: WareInfo? = null
    class WareInfo {
        @SerializedName("_id")
        var id = ""
        var courseraId = ""
        var lessonUniqueId = ""
        data class Ware(
            var videos: ArrayList<IDNetMediaModel> = ArrayList(),
            var images: ArrayList<IDNetMediaModel> = ArrayList(),
            var texts: List<String> = listOf()
        )
        var ware = Ware()

        var createdTime: Long = 0
    }
    /**
     * When non-null, getAllWare merges these items ahead of wareInfo's media.
     */
    var defaultWare: List<IDNetMediaModel>? = null
    var isRefunding: Boolean? = null

    @SerializedName("_homeworkInfo")
    var work: WorkModel? = null

    /**
     * With no defaultWare it returns wareInfo's Ware unchanged, which may be null or hold empty
     * lists. Otherwise it builds a new Ware. For example, a defaultWare of one video and one text,
     * plus a wareInfo with two images, gives videos [v], images [i1, i2] and texts [t].
     */
    fun getAllWare(): WareInfo.Ware? {

        if (defaultWare == null) {
            return this.wareInfo?.ware
        }

        val textList = arrayListOf<String>()
        val imageList = arrayListOf<IDNetMediaModel>()
        val videoList = arrayListOf<IDNetMediaModel>()

        // media types: 3 = video, 1/2 = image, 6 = text
        for (media in defaultWare!!) {
            if (media.type == MediaType.VIDEO) {
                videoList.add(media)
            } else if (media.type == MediaType.IMAGE || media.type == MediaType.GIF) {
                imageList.add(media)
            }else if( media.type == MediaType.TEXT){
                // Throws if a TEXT item has a null text.
                textList.add(media.text!!)
            }
        }
        // Default items come first and wareInfo's items are appended after them.
        textList.addAll(wareInfo?.ware?.texts ?: emptyList())
        imageList.addAll(wareInfo?.ware?.images ?: emptyList())
        videoList.addAll(wareInfo?.ware?.videos ?: emptyList())

        // Only this merge path maps an all-empty result to null.
        if (textList.isEmpty() && imageList.isEmpty() && videoList.isEmpty()) {
            return null
        }

        val res = WareInfo.Ware()
        res.texts = textList
        res.images = imageList
        res.videos = videoList
        return res
    }
}
