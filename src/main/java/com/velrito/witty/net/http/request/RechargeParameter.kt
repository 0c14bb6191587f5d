/*
 * Holds a mutable recharge request; its fields start from defaults and callers set them after
 * construction.
 */
package com.velrito.witty.net.http.request

class RechargeParameter {
    var payMethod: Int = 0
    var price: Int = 1
    var name = ""
    var desc = ""
}
