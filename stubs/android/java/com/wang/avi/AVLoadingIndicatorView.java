// Stand-in for AVLoadingIndicatorView (com.wang.avi, not served): a spinning loading view that
// show() and hide() make visible or gone. Like the library's indicator, which it draws itself, its
// spinner is drawn on any canvas at every step of its turn (Holo's rotating rings, not Material's
// ring, which is empty where its animation starts and ends).
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {
    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, android.R.style.Widget_Holo_ProgressBar);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
