/*
 * A non-cancelable bottom-sheet dialog that shows one string, with its sheet background made
 * transparent.
 */
package com.velrito.witty.view.room

import android.content.Context
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import kotlinx.android.synthetic.main.dialog_room_text_picker.*

class RoomTextPicker constructor(context: Context) : BottomSheetDialog(context, R.style.RoomDialog) {

    init {
        setContentView(R.layout.dialog_room_text_picker)
        window?.findViewById<ViewGroup>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        setCancelable(false)
    }

    // Returns the dialog itself, so show can be chained after it.
    fun setData(data: String): RoomTextPicker {
        text.text = data
        return this
    }
}
