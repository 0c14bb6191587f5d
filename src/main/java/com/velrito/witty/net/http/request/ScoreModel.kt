/*
 * Holds four integer scores; the one-argument constructor gives all four the same value.
 */
package com.velrito.witty.net.http.request

class ScoreModel(var professionalScore:Int,var attitudeScore:Int,var classScore:Int,var effectScore:Int) {
    constructor(defalutScore: Int) : this(defalutScore, defalutScore, defalutScore, defalutScore)
}
