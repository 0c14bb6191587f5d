/*
 * Freehand drawing pad: touches extend a single Path, which is painted onto an offscreen bitmap,
 * and onDraw copies that bitmap to the screen. The bitmap is recreated at view size in
 * onSizeChanged and in setPath, which drops everything drawn before. setPath swaps in a new path,
 * clear passes an empty one, and getPath returns the live path.
 */
package com.velrito.witty.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class PathCanvasView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private val paint = Paint().apply {
        isAntiAlias = true
        color = Color.BLUE
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
        strokeWidth = 10f
    }
    private var mPath: Path = Path()
    private var mCanvas: Canvas = Canvas()
    /**
     * A 1x1 bitmap until the first size change gives a real one.
     */
    private var mBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawBitmap(mBitmap, 0f, 0f, paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Resizing erases the picture; mPath is kept but appears again only at the next touch,
        // which repaints it.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        mCanvas = Canvas(mBitmap)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false lets touches pass to other views while disabled.
        if (!isEnabled) return false
        event ?: return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Each new touch starts another contour in the same path, so earlier strokes stay
                // part of it.
                mPath.moveTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                mPath.lineTo(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                mPath.lineTo(event.x, event.y)
            }
        }
        // The whole cumulative path is repainted on every event, over the strokes already on the
        // bitmap.
        mCanvas.drawPath(mPath, paint)
        invalidate()
        // Claiming the DOWN event is what makes MOVE and UP arrive here.
        return true
    }

    fun setPath(path: Path) {
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        mCanvas = Canvas(mBitmap)
        mPath = path
        mCanvas.drawPath(path, paint)
        invalidate()
    }

    fun clear() {
        setPath(Path())
    }

    fun getPath(): Path {
        // This returns the same object that later touches keep extending.
        return mPath
    }
}
