/*
 * Shows a bottom sheet with a two-column grid of beauty options that share one seek bar, with the
 * bar's value kept separately for each option. Selecting an item loads its stored progress into
 * the bar. Dragging the bar stores the value in the selected item, moves the value label and
 * reports the value. Init wires the bar listener before setupItems fills the adapter, and a posted
 * reset then applies seekBarDefaultProgress.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import com.velrito.witty.widget.DefPosSeekBar

class Beauty2Picker(context: Context) : BottomSheetDialog(context, R.style.BottomDialog) {

    var selectedPositionChangeListener: ((position: Int) -> Unit)? = null
    var seekPositionChangeListener: ((value: Int) -> Unit)? = null
    val textAdapter: PickerTextAdapter by lazy {
        PickerTextAdapter {
            selectedPositionChange(it)
        }
    }
    /**
     * This is already 50 when setupItems seeds each item during init, so a later change can reach
     * only the posted seek bar reset.
     */
    var seekBarDefaultProgress: Int = 50

    private fun setupItems() {
        findViewById<RecyclerView>(R.id.picker_list)!!.let {
            it.layoutManager = GridLayoutManager(context, 2)
            it.adapter = textAdapter
            val smoothModel = PickerTextAdapter.ItemModel("磨皮", R.drawable.svg_beauty_filter, seekBarDefaultProgress)
            val whiteningModel = PickerTextAdapter.ItemModel("美白", R.drawable.svg_beauty_beauty, seekBarDefaultProgress)
            // Built but not added to the list
            val thinFaceModel = PickerTextAdapter.ItemModel("瘦脸", R.drawable.svg_beauty_thin, seekBarDefaultProgress)
            val bigEyeModel = PickerTextAdapter.ItemModel("大眼", R.drawable.svg_beauty_thin, seekBarDefaultProgress)
            textAdapter.addAll(
                arrayListOf(
                    smoothModel,
                    whiteningModel
                )
            )
        }
    }

    init {
        setContentView(R.layout.dialog_beauty2)
        window?.findViewById<ViewGroup>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        findViewById<RecyclerView>(R.id.picker_list)!!.let {
            it.itemAnimator = null
        }
        setOnShowListener {
            findViewById<DefPosSeekBar>(R.id.seek_bar)!!.let {
                // Restores the selected item's value on every show; if that changes the bar's
                // progress, onProgressChanged fires and reports it.
                it.progress = textAdapter.getItem(textAdapter.selectedIndex).progress
            }
        }
        findViewById<DefPosSeekBar>(R.id.seek_bar)!!.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tv_position)!!.text = progress.toString()
                // Label offset is bar width over max, times progress: width 600, max 100 and
                // progress 50 give a 300-pixel offset.
                val p = (seekBar?.width ?: 1).toFloat() / (seekBar?.max ?: 0) * progress
                findViewById<TextView>(R.id.tv_position)!!.translationX = p.toFloat()

                textAdapter.getItem(textAdapter.selectedIndex).progress = progress
                seekPositionChangeListener?.invoke(textAdapter.getItem(textAdapter.selectedIndex).progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        // Runs after setupItems; the assignment passes through onProgressChanged, so the selected
        // item also takes this value.
        findViewById<DefPosSeekBar>(R.id.seek_bar)?.post {
            findViewById<DefPosSeekBar>(R.id.seek_bar)!!.progress = seekBarDefaultProgress
            findViewById<DefPosSeekBar>(R.id.seek_bar)!!.setDefaultPosition(findViewById<DefPosSeekBar>(R.id.seek_bar)!!.progress)
        }
        setupItems()
    }

    internal fun selectedPositionChange(position: Int) {
        findViewById<DefPosSeekBar>(R.id.seek_bar)!!.let {
            // onProgressChanged fires only if the value actually changes, so
            // seekPositionChangeListener may run before selectedPositionChangeListener or not at
            // all.
            it.progress = textAdapter.getItem(textAdapter.selectedIndex).progress
        }
        selectedPositionChangeListener?.invoke(position)
    }
}
