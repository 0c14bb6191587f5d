package com.velrito.witty.widget

/**
 * One item of CustomPopupMenu: its text, the colour resource of the text and what a tap does.
 */
class PopMenu(val text: String, val colorId: Int, val action: () -> Unit)
