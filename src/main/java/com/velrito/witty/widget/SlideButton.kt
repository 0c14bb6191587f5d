/*
 * Draws a pill-shaped on/off switch that flips on a tap or a horizontal drag. Layout sizes the
 * track and the square thumb, drawing picks one of three looks, and touch handling decides when to
 * start a single 150 ms animator. The animator writes mThumbDistance each frame and disables the
 * view while it runs, which blocks touches and selects the in-between look. Only when it ends does
 * it invert mIsChecked and notify the listener. setChecked changes the state at once, with no
 * animation and no callback.
 */
package com.velrito.witty.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateInterpolator
import androidx.core.content.ContextCompat
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip

class SlideButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
	: View(context, attrs, defStyleAttr) {
	private var mTouchSlop: Int = 0
	private var mIsChecked = false
	private var mIsDragging = false
	/**
	 * Position of the ACTION_DOWN; drags and their direction are measured from here.
	 */
	private var mInitialMotionX: Float = 0.toFloat()
	private var mInitialMotionY: Float = 0.toFloat()
	private var mColorTrackOn: Int = 0
	private var mColorTrackOff: Int = 0
	private var mColorThumb: Int = 0
	private var mColorBorder: Int = 0
	private var mColorThumbShadow: Int = 0
	private var mBorderWidth: Float = 0.toFloat()
	private var mShadowWidth: Float = 0.toFloat()
	private var mThumbWidth: Float = 0.toFloat()
	/**
	 * Thumb offset from its left rest position while animating, from 0 to mThumbMaxDistance; only
	 * the disabled branch of onDraw reads it.
	 */
	private var mThumbDistance: Float = 0.toFloat()
	/**
	 * Thumb travel length, set in onLayout; 0 until the first layout.
	 */
	private var mThumbMaxDistance: Float = 0f
	private lateinit var mPaint: Paint
	private lateinit var mRectFTrack: RectF
	private lateinit var mRectFThumb: RectF
	private var mThumbAnimator: ValueAnimator? = null
	private var mListener: OnCheckedChangeListener? = null

	/**
	 * The checked-track color is not read from attributes; init takes it from the theme color and
	 * setThemeColor can replace it.
	 */
	init {
		val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideButton, defStyleAttr, 0)
		mColorThumb = typedArray.getColor(R.styleable.SlideButton_thumb_color, Color.WHITE)
		mColorBorder = typedArray.getColor(R.styleable.SlideButton_border_color, Color.parseColor("#E3E3E3"))
		mColorTrackOff = typedArray.getColor(R.styleable.SlideButton_track_color_off, Color.parseColor("#F1F1F1"))
		mColorThumbShadow = typedArray.getColor(R.styleable.SlideButton_thumb_shadow_color, Color.parseColor("#7FAAAAAA"))
		typedArray.recycle()
		init(context)
	}

	private fun init(context: Context) {
		val viewConfiguration = ViewConfiguration.get(context)
		mTouchSlop = viewConfiguration.scaledTouchSlop // Distance a touch can wander before we think the user is scrolling in pixels
		mBorderWidth = 0f + context.dip(1)
		mShadowWidth = 0f + context.dip(1.5f)
		mColorTrackOn = ContextCompat.getColor(context, R.color.colorTheme)
		mRectFTrack = RectF()
		mRectFThumb = RectF()
		mPaint = Paint()
		// Only animatedFraction is read, not the int value. mIsChecked still holds the old state
		// during the run, so from unchecked the thumb moves right and from checked it moves left;
		// with a 62 px travel, fraction 0.5 gives 31 px either way.
		mThumbAnimator = ValueAnimator.ofInt(0, 1).apply {
			duration = 150L
			interpolator = AccelerateInterpolator()
			addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
				override fun onAnimationUpdate(animation: ValueAnimator) {
					mThumbDistance = if (!mIsChecked) {
						mThumbMaxDistance * animation.animatedFraction
					} else {
						mThumbMaxDistance * (1 - animation.animatedFraction)
					}
					postInvalidate()
				}
			})
			addListener(object : AnimatorListenerAdapter() {
				override fun onAnimationStart(animation: Animator) {
					// While disabled, onTouchEvent rejects touches and onDraw uses the
					// interpolated branch.
					isEnabled = false
				}

				override fun onAnimationEnd(animation: Animator) {
					isEnabled = true
					// The state flips only once the thumb has arrived, so the listener sees the
					// final value.
					mIsChecked = !mIsChecked
					mListener?.onCheckedChanged(this@SlideButton, mIsChecked)
				}

			})
		}
		// Hardware-accelerated canvases ignore shadow layers on shapes before API 28, so a
		// software layer is needed for the thumb's shadow.
		setLayerType(LAYER_TYPE_SOFTWARE, null)
	}

	/**
	 * Ignores the parent's specs and forces 43 dp wide and width / 1.9 tall; e.g. 129 px wide
	 * gives (129 / 1.9).toInt() = 67 px tall.
	 */
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val minWidth = context.dip(43)
		val width = View.MeasureSpec.makeMeasureSpec(minWidth, View.MeasureSpec.EXACTLY)
		val minHeight = (minWidth / 1.9).toInt()
		val height = View.MeasureSpec.makeMeasureSpec(minHeight, View.MeasureSpec.EXACTLY)
		super.onMeasure(width, height)
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		// Inset by half the border so the stroke, centred on the rect edge, stays inside the view.
		mRectFTrack.set(
				mBorderWidth / 2,
				mBorderWidth / 2,
				width - mBorderWidth / 2,
				height - mBorderWidth / 2)
		mRectFThumb.set(
				mBorderWidth,
				mBorderWidth,
				height.toFloat() - mBorderWidth,
				height.toFloat() - mBorderWidth)
		mThumbWidth = height - mBorderWidth * 2
		// Example: width 129, height 67 and border 3 give a 61 px thumb and 129 - 6 - 61 = 62 px
		// of travel.
		mThumbMaxDistance = width - mBorderWidth * 2 - mThumbWidth
	}

	override fun onDraw(canvas: Canvas) {
		mPaint.isAntiAlias = true
		mPaint.strokeWidth = mBorderWidth
		// A corner radius of half the height makes the track ends semicircles.
		val round = height.toFloat() / 2
		mPaint.color = mColorTrackOff
		mPaint.style = Paint.Style.FILL_AND_STROKE
		canvas.drawRoundRect(mRectFTrack, round, round, mPaint)
		mPaint.color = mColorBorder
		mPaint.style = Paint.Style.STROKE
		canvas.drawRoundRect(mRectFTrack, round, round, mPaint)
		when {
			// Any disabled state, the whole animation included, draws from mThumbDistance. The
			// on-track fades in with alpha = distance / max, e.g. 31 / 62 gives 0.5 and a paint
			// alpha of 127.
			!isEnabled -> {
				val alpha = mThumbDistance / mThumbMaxDistance
				mPaint.color = mColorTrackOn
				mPaint.style = Paint.Style.FILL_AND_STROKE
				mPaint.alpha = (255 * alpha).toInt()
				canvas.drawRoundRect(mRectFTrack, round, round, mPaint)

				mPaint.color = mColorThumb
				mPaint.style = Paint.Style.FILL
				// The shadow's x offset slides from +mShadowWidth at alpha 0 to -mShadowWidth at
				// alpha 1, matching the two resting branches below.
				mPaint.setShadowLayer(mShadowWidth, -2 * mShadowWidth * alpha + mShadowWidth, 0f, mColorThumbShadow)
				mRectFThumb.set(
						mBorderWidth + mThumbDistance,
						mBorderWidth,
						mBorderWidth + mThumbWidth + mThumbDistance,
						mThumbWidth + mBorderWidth)
				canvas.drawOval(mRectFThumb, mPaint)
			}
			mIsChecked -> {
				mPaint.color = mColorTrackOn
				mPaint.style = Paint.Style.FILL_AND_STROKE
				canvas.drawRoundRect(mRectFTrack, round, round, mPaint)
				mPaint.color = mColorThumb
				mPaint.style = Paint.Style.FILL
				mPaint.setShadowLayer(mShadowWidth, -mShadowWidth, 0f, mColorThumbShadow)
				mRectFThumb.set(width.toFloat() - mBorderWidth - mThumbWidth,
						mBorderWidth,
						width.toFloat() - mBorderWidth,
						mBorderWidth + mThumbWidth)
				canvas.drawOval(mRectFThumb, mPaint)
			}
			else -> {
				mPaint.color = mColorThumb
				mPaint.style = Paint.Style.FILL
				mPaint.setShadowLayer(mShadowWidth, mShadowWidth, 0f, mColorThumbShadow)
				mRectFThumb.set(
						mBorderWidth,
						mBorderWidth,
						mBorderWidth + mThumbWidth,
						mThumbWidth + mBorderWidth)
				canvas.drawOval(mRectFThumb, mPaint)
			}
		}
		// Clears the shadow layer and alpha so they do not carry into the next frame.
		mPaint.reset()
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		// Returning false while the animator runs drops the whole gesture.
		if (!isEnabled) return false
		when (event.action) {
			MotionEvent.ACTION_DOWN -> {
				mInitialMotionX = event.x
				mInitialMotionY = event.y
			}
			// A gesture becomes a drag once its horizontal travel exceeds the touch slop and beats
			// its vertical travel. The parent is then told not to intercept, so a scrolling
			// container won't take it over.
			MotionEvent.ACTION_MOVE -> if (!mIsDragging) {
				val adx = Math.abs(event.x - mInitialMotionX)
				val ady = Math.abs(event.y - mInitialMotionY)
				if (adx > mTouchSlop && adx > ady) {
					mIsDragging = true
					parent.requestDisallowInterceptTouchEvent(true)
					return true
				}
			}
			MotionEvent.ACTION_UP,
			MotionEvent.ACTION_CANCEL -> if (mIsDragging) {
				// A drag toggles only when it points toward the other state: rightward from off,
				// leftward from on. A drag the other way, or one with no net movement, leaves the
				// state unchanged.
				val distance = event.x - mInitialMotionX
				if (!mIsChecked && distance > 0) {
					mThumbAnimator!!.start()
				}
				if (mIsChecked && distance < 0) {
					mThumbAnimator!!.start()
				}
				mIsDragging = false
				parent.requestDisallowInterceptTouchEvent(false)
			} else if (event.action == MotionEvent.ACTION_UP) {
				mThumbAnimator!!.start()
			}
		}
		return true
	}

	/**
	 * Applies the state without animation or a listener call, and leaves mThumbDistance untouched.
	 */
	fun setChecked(checked: Boolean) {
		mIsChecked = checked
		invalidate()
	}

	fun isChecked(): Boolean = mIsChecked

	/**
	 * Also colors the fill that fades in during animation.
	 */
	fun setThemeColor(color: Int) {
		mColorTrackOn = color
		invalidate()
	}

	fun setNightModeEnable(enable: Boolean) {
		invalidate()
	}

	/**
	 * Called only from onAnimationEnd, so setChecked never triggers it; null removes the listener.
	 */
	fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
		mListener = listener
	}

	interface OnCheckedChangeListener {
		fun onCheckedChanged(buttonView: SlideButton, isChecked: Boolean)
	}
}
