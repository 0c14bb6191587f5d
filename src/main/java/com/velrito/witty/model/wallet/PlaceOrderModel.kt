/*
 * Order request holding an integer type and a target string, both defaulting to zero or empty.
 */
package com.velrito.witty.model.wallet

data class PlaceOrderModel(
    var type: Int = 0,
    var target: String = "",
)
