/*
 * Hosts a PathCanvasView with two buttons: start clears the canvas and save asks it for its path.
 */
package com.velrito.witty.view.child

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.velrito.witty.R
import com.velrito.witty.widget.PathCanvasView

class GeneratePathActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generate_path)
        // Each click looks the canvas up again by id rather than holding a reference.
        findViewById<Button>(R.id.btn_start).setOnClickListener {
            findViewById<PathCanvasView>(R.id.pathCanvasView).clear()
        }
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            findViewById<PathCanvasView>(R.id.pathCanvasView).getPath()
        }
    }

    companion object {
        /**
         * Starts the screen with a bare intent carrying no extras.
         */
        fun launch(context: Context) {
            val intent = Intent(context, GeneratePathActivity::class.java)
            context.startActivity(intent)
        }
    }
}
