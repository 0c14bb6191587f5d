// Stand-in for MagicIndicator's WrapPagerIndicator (library not served): a filled rounded box
// around the current title's content, moving with the pager.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

public class WrapPagerIndicator extends View implements IPagerIndicator {
    /**
     * Both paddings start at 0 here, where MagicIndicator starts from 6 dp and 10 dp.
     */
    private int mVerticalPadding;
    private int mHorizontalPadding;
    private int mFillColor;
    private Number mRoundRadius = 0;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PositionTracker mTracker = new PositionTracker();
    private final RectF mRect = new RectF();

    public WrapPagerIndicator(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] b = mTracker.bounds(true);
        if (b == null) return;
        mRect.set(b[0] - mHorizontalPadding, b[1] - mVerticalPadding, b[2] + mHorizontalPadding, b[3] + mVerticalPadding);
        // The radius starts at 0 and is capped at half the height here, whereas MagicIndicator
        // uses half the height until a radius is set, then uses the set radius as given.
        float radius = Math.min(mRoundRadius.floatValue(), mRect.height() / 2f);
        mPaint.setColor(mFillColor);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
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

    public Number getRoundRadius() {
        return mRoundRadius;
    }

    public void setRoundRadius(Number roundRadius) {
        mRoundRadius = roundRadius;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
    }

    public int getVerticalPadding() {
        return mVerticalPadding;
    }

    public void setVerticalPadding(int verticalPadding) {
        mVerticalPadding = verticalPadding;
    }

    public int getHorizontalPadding() {
        return mHorizontalPadding;
    }

    public void setHorizontalPadding(int horizontalPadding) {
        mHorizontalPadding = horizontalPadding;
    }
}
