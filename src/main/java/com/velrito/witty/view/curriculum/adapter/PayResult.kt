/*
 * Holds whether a payment succeeded and an optional description text.
 */
package com.velrito.witty.view.curriculum.adapter

class PayResult(val paySuccess: Boolean, val description: String? = null)
