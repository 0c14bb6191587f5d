/*
 * Holds the family id and child id for switching the current child.
 */
package com.velrito.witty.net.http.request

data class SwitchChildParameter(val familyId: String, val childId: String) {
}
