/*
 * Gson-mapped medal record. The action field is compared to the Action constants, and extra holds
 * per-action details such as counts, course and lesson names and a consume amount.
 */
package com.velrito.witty.model.wallet

import com.google.gson.annotations.SerializedName

class MedalModel {
    @SerializedName("_id")
    var id: String = ""

    var rank: Int = 0

    var name: String = ""

    var createdTime: Long = 0

    var level: Int = 0

    var img: String = ""

    @SerializedName("_owned")
    var owned: Boolean = false

    var action: Int = Action.BEHAVIOR

    /**
     * Stays null when the JSON omits the key.
     */
    var endTime: Long? = null

    var extra: Extra = Extra()

    object Action {
        const val BEHAVIOR = 0
        const val COURSE = 1
        const val EXCHANGE = 2
    }

    class Extra {
        var behavior: Int = 0

        var times: Int = 0

        var round: Int = 0

        var courseName: String? = null

        var lessonName: String? = null

        var consume: Int = 0
    }
}
