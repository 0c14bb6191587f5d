/*
 * Reports a refused family creation at once, with a fixed message.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.model.family.FamilyModel

fun createFamilyRejected(completion: (Boolean, FamilyModel?, String?) -> Unit) {
    completion(false, null, "只有父母才能创建亲友团")
}
