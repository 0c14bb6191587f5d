/*
 * Lists the push services PushAgent can choose; desc gives each a label, with MEIZU as "flyme" and
 * OTHER as "android".
 */
package com.velrito.push

enum class PushPlatform {
    HUAWEI, XIAOMI, OPPO, VIVO, MEIZU, OTHER;

    val desc: String
    get() {
        return when (this) {
            HUAWEI -> "huawei"
            XIAOMI -> "xiaomi"
            OPPO -> "oppo"
            VIVO -> "vivo"
            MEIZU -> "flyme"
            else -> "android"
        }
    }
}
