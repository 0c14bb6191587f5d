/*
 * Value pairing an id string with a name string; equality compares both.
 */
package com.velrito.witty.model.chat

data class ATSomeOne(val id: String, val name: String)
