/*
 * Caps fling speed on both axes at plus or minus maxSpeed before RecyclerView handles the fling.
 */
package com.velrito.witty.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class SpeedRecyclerView(context: Context, attributeSet: AttributeSet) : RecyclerView(context, attributeSet) {

	/**
	 * 设置滑动最大速度
	 */
	var maxSpeed = 6000

	override fun fling(velocityX: Int, velocityY: Int): Boolean {
		val vX: Int = solveVelocity(velocityX)
		val vY: Int = solveVelocity(velocityY)
		return super.fling(vX, vY)
	}

	/**
	 * Clamps by sign: with maxSpeed 6000, 9000 becomes 6000, -9000 becomes -6000, and 0 stays 0.
	 */
	private fun solveVelocity(velocity: Int): Int {
		if (velocity > 0) {
			return velocity.coerceAtMost(maxSpeed)
		}
		return velocity.coerceAtLeast(-maxSpeed)
	}
}
