/*
 * Centered dialog with a title and a MyProgressBar. The public methods forward progress and
 * maximum to the bar and write the title text. The constructor inflates the layout, sizes the
 * window to wrap its content in the center with a transparent background and no decor padding,
 * then installs the view with setView.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velrito.witty.R
import com.velrito.witty.widget.MyProgressBar

class DownloadProgressBarDialog : AlertDialog {
    private val tvTitle: TextView
    private val myProgressBar: MyProgressBar

    constructor(context: Context): super(context) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_download_progress_bar, null)
        tvTitle = view.findViewById(R.id.tvTitle)
        myProgressBar = view.findViewById(R.id.myProgressBar)
        window?.apply {
            val params = attributes
            params?.width  = WindowManager.LayoutParams.WRAP_CONTENT
            params?.height = WindowManager.LayoutParams.WRAP_CONTENT
            params?.gravity = Gravity.CENTER
            attributes = params
            setBackgroundDrawableResource(android.R.color.transparent)
            decorView.setPadding(0,0,0,0)
            setGravity(Gravity.CENTER)
            setWindowAnimations(android.R.style.Animation_Dialog)
        }
        setView(view)
        // Back and outside touches do not close the dialog, so the caller must dismiss it, for
        // example when the download ends.
        setCancelable(false)
    }

    fun setProgress(progress:Long) {
        myProgressBar.setProgress(progress)
    }

    fun setMaxProgress(progress:Long) {
        myProgressBar.setMaxProgress(progress)
    }

    fun getMaxProgress():Long {
        return myProgressBar.getMaxProgress()
    }

    /**
     * A String argument resolves to this overload, which writes into the layout's tvTitle.
     */
    fun setTitle(string:String) {
        tvTitle.text = string
    }
}
