// Stand-in for MagicIndicator's LinePagerIndicator (library not served): a rounded line at the
// bottom under the current title, moving with the pager.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

public class LinePagerIndicator extends View implements IPagerIndicator {
    /** The line as wide as the title. */
    public static final int MODE_MATCH_EDGE = 0;
    /** The line as wide as the title's content. */
    public static final int MODE_WRAP_CONTENT = 1;
    /** The line lineWidth wide, centred under the title. */
    public static final int MODE_EXACTLY = 2;

    private int mMode = MODE_MATCH_EDGE;
    private Number mLineWidth = 0;
    /**
     * Both line sizes start as fixed pixel counts here (width 0, height 6), where MagicIndicator
     * sets them to 10 dp and 3 dp, scaled by screen density.
     */
    private Number mLineHeight = 6;
    private Number mRoundRadius = 0;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PositionTracker mTracker = new PositionTracker();
    private final RectF mRect = new RectF();

    public LinePagerIndicator(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] b = mTracker.bounds(mMode == MODE_WRAP_CONTENT);
        if (b == null) return;
        float left = b[0], right = b[2];
        if (mMode == MODE_EXACTLY) {
            float center = (left + right) / 2f, half = mLineWidth.floatValue() / 2f;
            left = center - half;
            right = center + half;
        }
        mRect.set(left, getHeight() - mLineHeight.floatValue(), right, getHeight());
        canvas.drawRoundRect(mRect, mRoundRadius.floatValue(), mRoundRadius.floatValue(), mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mTracker.position = position;
        mTracker.offset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (mTracker.offset == 0f) {
            mTracker.position = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPositionDataProvide(List<PositionData> dataList) {
        mTracker.positions = dataList;
        invalidate();
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public Number getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(Number lineWidth) {
        mLineWidth = lineWidth;
    }

    public Number getLineHeight() {
        return mLineHeight;
    }

    public void setLineHeight(Number lineHeight) {
        mLineHeight = lineHeight;
    }

    public Number getRoundRadius() {
        return mRoundRadius;
    }

    public void setRoundRadius(Number roundRadius) {
        mRoundRadius = roundRadius;
    }

    /** The first colour paints the line. */
    public void setColors(Integer... colors) {
        // Only the first colour is used, and it stays the same on every page, unlike
        // MagicIndicator, whose line blends between the colours of the current and next page while
        // scrolling.
        if (colors.length > 0) mPaint.setColor(colors[0]);
    }
}
