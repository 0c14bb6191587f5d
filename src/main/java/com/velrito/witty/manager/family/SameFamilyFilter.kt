/*
 * Predicate that matches any family whose id equals the held family's id.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.model.family.FamilyModel

class SameFamilyFilter(
    private val family: FamilyModel
) : (FamilyModel) -> Boolean {
    override fun invoke(model: FamilyModel): Boolean {
        return model.id == family.id
    }
}
