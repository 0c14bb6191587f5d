/*
 * A tab title for a MagicIndicator navigator that measures and paints its own text. onEnter and
 * onLeave store a covered fraction and the side it grows from. onDraw paints the whole text in the
 * text colour, then repaints only the clipped slice in the clip colour. The content bounds report
 * the text's box, centred in the view, for indicators that size themselves to the text.
 */
package com.velrito.witty.view.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IMeasurablePagerTitleView;

/**
 * A tab title drawn as text in the text colour; the part of it that the selection covers (all of
 * it while selected, a growing or shrinking part while the pager scrolls) is drawn in the clip
 * colour, so it reads over a filled indicator.
 */
public class ClipPagerTitleView2 extends View implements IMeasurablePagerTitleView {
    private String mText = "";
    private int mTextColor;
    private int mClipColor;
    /**
     * Fraction 0..1 of the width painted in the clip colour; 0 or less skips the second pass.
     */
    private float mClipPercent;
    /**
     * True when the covered part grows from the left edge.
     */
    private boolean mLeftToRight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClipPagerTitleView2(Context context) {
        super(context);
        mPaint.setTextSize(UIUtil.dip2px(context, 16));
        int padding = UIUtil.dip2px(context, 10);
        setPadding(padding, 0, padding, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is the text's width and full font height plus padding; resolveSize then
        // fits it to the parent's spec.
        int width = (int) mPaint.measureText(mText) + getPaddingLeft() + getPaddingRight();
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        int height = (int) (metrics.bottom - metrics.top) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = (getWidth() - mPaint.measureText(mText)) / 2f;
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // This baseline centres the glyph box vertically. top is negative, so top -20 and bottom 5
        // on a 60px view give 30 + 7.5 = 37.5.
        float y = getHeight() / 2f - (metrics.bottom + metrics.top) / 2f;
        mPaint.setColor(mTextColor);
        canvas.drawText(mText, x, y, mPaint);
        // With nothing covered, the plain text is all that shows.
        if (mClipPercent <= 0f) return;
        canvas.save();
        float clipWidth = getWidth() * mClipPercent;
        if (mLeftToRight) {
            canvas.clipRect(0, 0, clipWidth, getHeight());
        } else {
            // A right-to-left clip keeps the covered slice anchored at the right edge.
            canvas.clipRect(getWidth() - clipWidth, 0, getWidth(), getHeight());
        }
        mPaint.setColor(mClipColor);
        canvas.drawText(mText, x, y, mPaint);
        canvas.restore();
    }

    /**
     * Nothing happens here; only the clip state set by onEnter and onLeave decides the colours.
     */
    @Override
    public void onSelected(int index, int totalCount) {
    }

    @Override
    public void onDeselected(int index, int totalCount) {
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        // The leaving tab's covered part runs from the side opposite an entering tab's, so the
        // direction is inverted; leavePercent 0.25 leaves 0.75 covered.
        mLeftToRight = !leftToRight;
        mClipPercent = 1f - leavePercent;
        invalidate();
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        mLeftToRight = leftToRight;
        // enterPercent 0.4 covers 40% of the width, from the side given by leftToRight.
        mClipPercent = enterPercent;
        invalidate();
    }

    @Override
    public int getContentLeft() {
        // The text's left edge in the parent's coordinates, since the text is centred in the view.
        return getLeft() + getWidth() / 2 - (int) mPaint.measureText(mText) / 2;
    }

    @Override
    public int getContentTop() {
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        return (int) (getHeight() / 2 - (metrics.bottom - metrics.top) / 2);
    }

    @Override
    public int getContentRight() {
        return getLeft() + getWidth() / 2 + (int) mPaint.measureText(mText) / 2;
    }

    @Override
    public int getContentBottom() {
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        return (int) (getHeight() / 2 + (metrics.bottom - metrics.top) / 2);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        // New text changes the measured width, so layout must run again, not just a redraw.
        requestLayout();
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        invalidate();
    }

    public int getClipColor() {
        return mClipColor;
    }

    public void setClipColor(int clipColor) {
        mClipColor = clipColor;
        invalidate();
    }

    /** In pixels; callers give an Int or a Float. */
    public Number getTextSize() {
        return mPaint.getTextSize();
    }

    public void setTextSize(Number textSize) {
        // floatValue accepts either numeric type; a new size also needs a fresh measure.
        mPaint.setTextSize(textSize.floatValue());
        requestLayout();
    }
}
