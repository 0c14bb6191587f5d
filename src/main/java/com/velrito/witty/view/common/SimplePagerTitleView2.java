/*
 * Tab title view for a MagicIndicator pager navigator. It shows a centered, single-line label,
 * switches between two colors on select and deselect, and blends the text size between two sp
 * values as the pager scrolls into or out of the tab. The content-bound methods report the text's
 * box rather than the view's box.
 */
package com.velrito.witty.view.common;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IMeasurablePagerTitleView;

public class SimplePagerTitleView2 extends AppCompatTextView implements IMeasurablePagerTitleView {
    /**
     * Colors and sizes stay 0 until their setters run. Sizes are in sp and only become pixels in
     * onEnter and onLeave.
     */
    protected int mSelectedColor;
    protected int mNormalColor;

    protected float mSelectedTextSize;
    protected float mNormalTextSize;



    public SimplePagerTitleView2(Context context) {
        super(context, null);
        init(context);
    }




    private void init(Context context) {
        setGravity(Gravity.CENTER);
        // The label gets 10 dp of side padding and stays on one line, ending in an ellipsis when
        // it is too long.
        int pad = UIUtil.dip2px(context,10);
        setPadding(pad,0,pad,0);

        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void onSelected(int index, int totalCount) {
        setTextColor(mSelectedColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setTextColor(mNormalColor);
    }


    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
      // Blends linearly from the selected size to the normal size as leavePercent goes from 0 to
      // 1.
      setTextSize(TypedValue.COMPLEX_UNIT_PX,sp2px(mSelectedTextSize)+(sp2px(mNormalTextSize)-sp2px(mSelectedTextSize))*leavePercent);

    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        // With normal 14sp, selected 18sp and scaledDensity 2, the ends are 28 and 36 px, so
        // enterPercent 0.5 gives 28 + 8 × 0.5 = 32 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX,sp2px(mNormalTextSize)+(sp2px(mSelectedTextSize)-sp2px(mNormalTextSize))*enterPercent);
    }

    private int sp2px(float textSize){
        // The cast to int drops each converted size's fraction before blending.
        return (int) (textSize * getContext().getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public int getContentLeft() {
        Rect rect = new Rect();
        String text="";

        // for multi-line titles, measure the longest line
        if(getText().toString().contains("\n")){
            String[] strings = getText().toString().split("\\n");
            for (String text1 : strings) {
                if(text1.length()>text.length()){
                    text=text1;
                }
            }
        }else{
            text=getText().toString();

        }
        // The line is picked by character count, not drawn width. The text is taken as centered,
        // so left 100, width 200 and text width 80 give 100 + 100 − 40 = 160.
        getPaint().getTextBounds(text, 0, text.length(), rect);
        int i = rect.width();

        return getLeft() + getWidth() / 2 - i / 2;
    }

    @Override
    public int getContentTop() {
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        // Uses the full font height from the top metric to the bottom metric, centered on this
        // view's height.
        float contentHeight = metrics.bottom - metrics.top;
        return (int) (getHeight() / 2 - contentHeight / 2);
    }

    @Override
    public int getContentRight() {
        Rect rect = new Rect();
        String text="";

        // for multi-line titles, measure the longest line
        if(getText().toString().contains("\n")){
            String[] strings = getText().toString().split("\\n");
            for (String text1 : strings) {
                if(text1.length()>text.length()){
                    text=text1;
                }
            }
        }else{
            text=getText().toString();

        }
        getPaint().getTextBounds(text, 0, text.length(), rect);
        int i = rect.width();

        // Same longest line as getContentLeft, taken half its width to the right of center.
        return getLeft() + getWidth() / 2 + i / 2;
    }

    @Override
    public int getContentBottom() {
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        float contentHeight = metrics.bottom - metrics.top;
        return (int) (getHeight() / 2 + contentHeight / 2);
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        mSelectedColor = selectedColor;
    }

    public int getNormalColor() {
        return mNormalColor;
    }

    public void setNormalColor(int normalColor) {
        mNormalColor = normalColor;
    }

    public float getSelectedTextSize() {
        return mSelectedTextSize;
    }

    public void setSelectedTextSize(float selectedTextSize) {
        mSelectedTextSize = selectedTextSize;
    }

    public float getNormalTextSize() {
        return mNormalTextSize;
    }

    public void setNormalTextSize(float normalTextSize) {
        mNormalTextSize = normalTextSize;
    }

}
