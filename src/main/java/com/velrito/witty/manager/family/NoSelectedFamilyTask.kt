/*
 * Reports failure with a fixed message through the completion callback and makes no request.
 */
package com.velrito.witty.manager.family

class NoSelectedFamilyTask(
    private val completion: (success: Boolean, error: String?) -> Unit
) {

    fun execute() {
        completion.invoke(false, "当前没有选中家庭")
    }
}
