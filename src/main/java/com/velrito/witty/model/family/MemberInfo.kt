/*
 * Describes one family member by a numeric role code, user id, avatar, role name, access count and
 * last access time; Role holds the codes, maps them to Chinese labels through name and lists every
 * code in order through enums.
 */
package com.velrito.witty.model.family

class MemberInfo {

    var role: Int = 0
    var user: String = ""
    var avatar: String = ""
    var roleName: String = ""
    var accessNum: Int = 0
    var lastAccessTime = 0L

    /**
     * True only for the FATHER or MOTHER codes; grandparents, FRIEND and OTHER are not parents.
     */
    fun isParent() = (role == Role.FATHER || role == Role.MOTHER)


    object Role {
        const val UNKNOWN = 0
        const val FATHER = 1 // 爸爸
        const val MOTHER = 2 // 妈妈
        const val F_GRANDFATHER = 3 // 父方-爷爷
        const val F_GRANDMOTHER = 4 // 父方-奶奶
        const val M_GRANDFATHER = 5 // 母方-外公
        const val M_GRANDMOTHER = 6 // 母方-外婆
        const val FRIEND        = 13// 朋友
        const val OTHER = 999 // 其他

        // Returns null for UNKNOWN, OTHER and any unlisted code.
        fun name(role: Int): String? {
            return when (role) {
                FATHER -> "爸爸"
                MOTHER -> "妈妈"
                F_GRANDFATHER -> "爷爷"
                F_GRANDMOTHER -> "奶奶"
                M_GRANDFATHER -> "外公"
                M_GRANDMOTHER -> "外婆"
                FRIEND -> "朋友"
                else -> null
            }
        }
        fun enums() = listOf(UNKNOWN, FATHER, MOTHER, F_GRANDFATHER, F_GRANDMOTHER, M_GRANDFATHER, M_GRANDMOTHER, FRIEND, OTHER)
    }

}
