/*
 * Integer type codes stored in SilentTask.type; the values are not contiguous.
 */
package com.velrito.witty.manager.silenttask

object SilentTaskType {
    const val INVALID = 0
    const val UPDATE_ACCOUNT = 1
    const val LESSON_RECORD = 5
}
