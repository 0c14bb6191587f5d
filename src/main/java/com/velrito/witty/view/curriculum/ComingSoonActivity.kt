/*
 * Shows a placeholder screen from its layout. launch starts it from any Context, and the title
 * bar's left button closes it with finish.
 */
package com.velrito.witty.view.curriculum

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.velrito.witty.R
import com.velrito.witty.view.base.BaseActivity

import kotlinx.android.synthetic.main.activity_coming_soon.*

class ComingSoonActivity : BaseActivity() {

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, ComingSoonActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coming_soon)
        title_bar.setLeftClickListener {
            finish()
        }
    }
}
