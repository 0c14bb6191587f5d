/*
 * Numeric gender codes stored in ChildInfo.gender, which defaults to MALE.
 */
package com.velrito.witty.model.account

object Gender {
    const val MALE = 0
    const val FEMALE = 1
}
