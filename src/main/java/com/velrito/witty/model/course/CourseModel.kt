/*
 * Plain Gson model for a single course, with nested Category and Age types that CourseGroup and
 * CoursePackage reuse; fields keep their declared defaults when the JSON omits them.
 */
package com.velrito.witty.model.course

import com.google.gson.annotations.SerializedName

class CourseModel {

    @SerializedName("_id")
    var id: String = ""

    @SerializedName("createdTime")
    var createdTime: Long = 0

    @SerializedName("level")
    var level: Int = 0

    @SerializedName("type")
    var type: Int = 0

    @SerializedName("name")
    var name: String = ""

    @SerializedName("categoryInfo")
    var category: Category = Category()

    @SerializedName("cover")
    var cover: String = ""

    /**
     * Its real value is what discountPrice reduces.
     */
    @SerializedName("price")
    var price: Price = Price()

    @SerializedName("intro")
    var intro: String = ""

    @SerializedName("desc")
    var html: String = ""

    @SerializedName("remark")
    var remark: String = ""

    /**
     * Defaults to 1, unlike CourseGroup.status which defaults to 0.
     */
    @SerializedName("status")
    var status: Int = 1

    class Category {

        @SerializedName("name")
        var name: String = ""

        @SerializedName("icon")
        var icon: String = ""

        @SerializedName("value")
        var value: String = ""

        @SerializedName("rank")
        var rank: Int = 0

        /**
         * Mapped from the JSON key child; its name is what displayStage shows for a single-stage
         * group.
         */
        @SerializedName("child")
        var age: Age = Age()
    }

    class Age {

        @SerializedName("ageEnd")
        var ageEnd: Long = 0

        @SerializedName("ageStart")
        var ageStart: Long = 0

        @SerializedName("name")
        var name: String = ""

        @SerializedName("value")
        var value: String = ""

        @SerializedName("rank")
        var rank: Int = 0
    }
}
