/*
 * Holds an evaluation id, four integer scores and text content for updating an evaluation.
 */
package com.velrito.witty.net.http.request

data class UpdateEvaluateParameter(
    var evaluationId:String,
    var score1:Int,
    var score2:Int,
    var score3:Int,
    var score4:Int,
    var content:String) {
}
