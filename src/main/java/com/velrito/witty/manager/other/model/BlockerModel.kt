/*
 * Pairs an id with a blocker kind, which defaults to blocking pushes.
 */
package com.velrito.witty.manager.other.model

data class BlockerModel(
    var id : String,
    var type : Int = BlockerType.BLOCK_PUSH
) {
}
