/*
 * Complaint reasons as int codes 0 to 5: enums() lists them in code order, and desc() turns a code
 * into its Chinese label.
 */
package com.velrito.witty.model.moment

object MomentComplaintType {

    fun enums(): List<Int> {
        return listOf(
            PORNOGRAPHY,
            MALICIOUS,
            AD,
            PRIVACY,
            MORAL,
            INFRINGEMENT
        )
    }

    /**
     * A code outside 0 to 5, such as 7 or -1, falls through to the else label.
     */
    fun desc(type: Int): String {
        return when (type) {
            PORNOGRAPHY -> "少儿不宜"
            MALICIOUS -> "人身攻击"
            AD -> "垃圾广告"
            PRIVACY -> "泄露隐私"
            MORAL -> "违反公德"
            INFRINGEMENT -> "侵犯版权"
            else -> "其他"
        }
    }

    const val PORNOGRAPHY = 0
    const val MALICIOUS = 1
    const val AD = 2
    const val PRIVACY = 3
    const val MORAL = 4
    const val INFRINGEMENT = 5
}
