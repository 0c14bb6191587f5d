/*
 * Request payload pairing a family id with the child to add.
 */
package com.velrito.witty.net.http.request

data class AddChildParameter(val familyId: String, val child: ChildParameter)
