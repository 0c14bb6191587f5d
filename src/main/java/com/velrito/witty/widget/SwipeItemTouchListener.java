/*
 * Lets a RecyclerView row be dragged left to reveal an action area, moving the row's item view and
 * its extension view by the same horizontal offset. onInterceptTouchEvent watches for a mostly
 * horizontal drag, captures that row's views and takes over the gesture. onTouchEvent then follows
 * the finger, keeps the offset between zero and minus the extension width, and on release either
 * flings or snaps the row open or closed through performExpand or performCollapse. The swiped
 * row's views, position and offset stay in fields between gestures, so a later touch outside an
 * open extension first collapses it. The listener gets the open fraction on every move and on
 * every animation frame.
 */
package com.velrito.witty.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velrito.witty.R;

import java.util.ArrayList;
import java.util.List;

public class SwipeItemTouchListener extends RecyclerView.SimpleOnItemTouchListener
        implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Stays -1 until the first swipe, then holds the adapter position of the last swiped row,
     * which is passed to the listener.
     */
    private int mSwipePosition = -1;

    private View mSwipeView;

    /**
     * Its width is the largest distance the row can be dragged open.
     */
    private View mFollowView;

    /**
     * Filled only when the extension has more than one child, and then holds only its visible
     * children; the child at index 0 moves only with the extension itself.
     */
    private List<View> mMoveViews = new ArrayList<>();

    private float mInitialMotionX, mInitialMotionY;
    private float mLastMotionX;

    /**
     * Running drag offset, kept between minus the extension width and zero while dragging.
     */
    private float mTranslationX;

    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;

    private VelocityTracker mVelocityTracker;

    /**
     * True from the move that passes the slop until up or cancel; while true, intercept returns
     * true so events reach onTouchEvent.
     */
    private boolean mSwiping;
    /**
     * Set by a down that started a collapse, so moves in the same gesture cannot start a new
     * swipe.
     */
    private boolean mReverting;

    private OnSwipeListener mListener;

    public interface OnSwipeListener {
        void onSwipe(int position, float fraction);

        boolean canSwipe(int position);
    }

    public SwipeItemTouchListener(Context context) {
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Multiplied by 16 so only quick flicks count as flings, and slower releases fall back to
        // the half-width snap rule.
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    public SwipeItemTouchListener(Context context, OnSwipeListener listener) {
        this(context);
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        final int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mInitialMotionX = e.getX();
                mInitialMotionY = e.getY();
                // A row left open by an earlier gesture is still offset.
                if (mSwipeView != null && mSwipeView.getTranslationX() != 0) {
                    rv.requestDisallowInterceptTouchEvent(true);
                    RectF locationFollow = calculateLocation(mFollowView);
                    // Raw coordinates are used because calculateLocation returns screen bounds. A
                    // touch inside the open extension passes through so its children can be
                    // tapped, while a touch anywhere else closes the row and consumes the gesture.
                    if (!locationFollow.contains(e.getRawX(), e.getRawY())) {
                        performCollapse();
                        mReverting = true;
                        return true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mReverting) {
                    break;
                }

                final float x = e.getX();
                final float y = e.getY();
                float dx = Math.abs(x - mInitialMotionX);
                float dy = Math.abs(y - mInitialMotionY);
                // The drag must pass the slop and be more than twice as wide as it is tall, e.g.
                // dx 20 with dy 9 starts a swipe, but dy 10 does not.
                if (dx > mSlop && (dy < dx / 2)) {
                    // Uses the down point, so the row under the finger at the start is the one
                    // swiped.
                    ViewGroup child = (ViewGroup) rv.findChildViewUnder(mInitialMotionX, mInitialMotionY);
                    if (child == null) {
                        return false;
                    }

                    mSwipePosition = rv.getChildAdapterPosition(child);
                    if (mListener != null && !mListener.canSwipe(mSwipePosition)) {
                        return false;
                    }

                    mFollowView = child.findViewById(R.id.extension);
                    mSwipeView = child.findViewById(R.id.item);

                    if (mFollowView == null || mSwipeView == null) {
                        return false;
                    }

                    setupMoveViews();

                    // Starting from the current offset lets a row that is already open be dragged
                    // on from where it is.
                    mTranslationX = mSwipeView.getTranslationX();
                    mLastMotionX = x;
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(e);
                    mSwiping = true;
                    rv.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mReverting = false;
                break;
            }
        }

        return mSwiping || super.onInterceptTouchEvent(rv, e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        final int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (mSwiping) {
                    final float x = e.getX();
                    // Adds the change since the last event rather than the distance since the
                    // down, so the starting offset is kept.
                    float dx = x - mLastMotionX;
                    mTranslationX += dx;
                    // With an extension width of 200, an offset of -230 becomes -200, and any
                    // positive offset becomes 0.
                    if (mTranslationX < -mFollowView.getWidth()) {
                        mTranslationX = -mFollowView.getWidth();
                    }

                    if (mTranslationX > 0) {
                        mTranslationX = 0;
                    }

                    performMove(mTranslationX);

                    mLastMotionX = x;
                    mVelocityTracker.addMovement(e);
                }

                super.onTouchEvent(rv, e);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                if (mSwiping) {
                    mVelocityTracker.addMovement(e);
                    // Velocity in pixels per second.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vx = mVelocityTracker.getXVelocity();
                    float absVx = Math.abs(vx);
                    float absVy = Math.abs(mVelocityTracker.getYVelocity());
                    // A fling counts only when it is within the system bounds and more horizontal
                    // than vertical; a leftward fling opens the row and any other fling closes it.
                    if (absVx >= mMinFlingVelocity && absVx <= mMaxFlingVelocity && absVy < absVx) {
                        // 允许手势
                        if (vx < 0) {
                            performExpand(mFollowView.getWidth());
                        } else {
                            performCollapse();
                        }
                    } else {
                        // 不允许手势
                        if (mTranslationX != 0 && mTranslationX != -mFollowView.getWidth()) {
                            // Snaps by the half width, e.g. width 200: -120 opens, -80 closes.
                            if (mTranslationX < -(mFollowView.getWidth() / 2.0f)) {
                                performExpand(mFollowView.getWidth());
                            } else {
                                performCollapse();
                            }
                        }
                    }

                    // Released each gesture; the next swipe obtains a new tracker.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    mSwiping = false;
                }

                mReverting = false;
                super.onTouchEvent(rv, e);
                break;
            }

            default:
                super.onTouchEvent(rv, e);
                break;
        }
    }

    /**
     * Leaves the list empty when the extension has one child or none.
     */
    private void setupMoveViews() {
        mMoveViews.clear();
        if (mFollowView instanceof ViewGroup && ((ViewGroup) mFollowView).getChildCount() > 1) {
            int childCount = ((ViewGroup) mFollowView).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = ((ViewGroup) mFollowView).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    mMoveViews.add(child);
                }
            }
        }
    }

    private void performMove(float translation) {
        mSwipeView.setTranslationX(translation);
        mFollowView.setTranslationX(translation);

        if (mFollowView instanceof ViewGroup && ((ViewGroup) mFollowView).getChildCount() > 1) {
            int size = mMoveViews.size();
            // Child i is shifted back by i/size of the offset, e.g. three children at offset -150
            // get +50 and +100, so the children fan out as the row opens.
            for (int i = 1; i < size; i++) {
                mMoveViews.get(i).setTranslationX(-translation * i / size);
            }
        }

        // Open fraction kept between 0 and 1, e.g. offset -50 with width 200 gives 0.25.
        float fraction = Math.min(Math.max((-translation) / mFollowView.getWidth(), 0), 1);
        if (mListener != null) {
            mListener.onSwipe(mSwipePosition, fraction);
        }
    }

    private void performExpand(float width) {
        // This animator moves no view; it runs alongside the view animators only so that
        // onAnimationUpdate can report the fraction, starting from the current offset.
        ValueAnimator animator = ValueAnimator.ofFloat(mSwipeView.getTranslationX(), -width);
        animator.addUpdateListener(this);
        AnimatorSet as = new AnimatorSet();
        if (mFollowView instanceof ViewGroup && ((ViewGroup) mFollowView).getChildCount() > 1) {
            List<Animator> list = new ArrayList<>();
            list.add(animator);
            list.add(ObjectAnimator.ofFloat(mSwipeView, "translationX", -width));
            list.add(ObjectAnimator.ofFloat(mFollowView, "translationX", -width));
            int size = mMoveViews.size();
            for (int i = 1; i < size; i++) {
                // Ends at width*i/size, which is where performMove places each child at full open.
                list.add(ObjectAnimator.ofFloat(mMoveViews.get(i), "translationX", width * i / size));
            }

            as.playTogether(list);
        } else {
            as.playTogether(ObjectAnimator.ofFloat(mSwipeView, "translationX", -width),
                    animator,
                    ObjectAnimator.ofFloat(mFollowView, "translationX", -width));
        }

        // Both expand and collapse take 150 ms.
        as.setDuration(150);
        as.start();
    }

    /**
     * Public so callers can close the open row; it reads mSwipeView and mFollowView, so it needs a
     * row to have been swiped first.
     */
    public void performCollapse() {
        ValueAnimator animator = ValueAnimator.ofFloat(mSwipeView.getTranslationX(), 0);
        animator.addUpdateListener(this);

        AnimatorSet as = new AnimatorSet();
        if (mFollowView instanceof ViewGroup && ((ViewGroup) mFollowView).getChildCount() > 1) {
            List<Animator> list = new ArrayList<>();
            list.add(animator);
            list.add(ObjectAnimator.ofFloat(mSwipeView, "translationX", 0));
            list.add(ObjectAnimator.ofFloat(mFollowView, "translationX", 0));
            int size = mMoveViews.size();
            for (int i = 1; i < size; i++) {
                list.add(ObjectAnimator.ofFloat(mMoveViews.get(i), "translationX", 0));
            }

            as.playTogether(list);
        } else {
            as.playTogether(ObjectAnimator.ofFloat(mSwipeView, "translationX", 0),
                    animator,
                    ObjectAnimator.ofFloat(mFollowView, "translationX", 0));
        }

        as.setDuration(150);
        as.start();
    }

    /**
     * Bounds of the view in screen coordinates, matching the raw touch point it is tested against.
     */
    private RectF calculateLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Closes at once without animation and reports fraction 0; does nothing when no row is open.
     * Child 0 of the extension is skipped, as it is never offset.
     */
    public void reset() {
        if (mSwipeView != null && mSwipeView.getTranslationX() != 0) {
            mSwipeView.setTranslationX(0);
            mFollowView.setTranslationX(0);
            if (mFollowView instanceof ViewGroup && ((ViewGroup) mFollowView).getChildCount() > 1) {
                for (int i = 1; i < mMoveViews.size(); i++) {
                    mMoveViews.get(i).setTranslationX(0);
                }
            }

            if (mListener != null) {
                mListener.onSwipe(mSwipePosition, 0);
            }
        }
    }

    /**
     * Receives values only from the animators in performExpand and performCollapse and turns each
     * into a fraction the same way performMove does.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float translation = (float) animation.getAnimatedValue();
        float fraction = Math.min(Math.max((-translation) / mFollowView.getWidth(), 0), 1);
        if (mListener != null) {
            mListener.onSwipe(mSwipePosition, fraction);
        }
    }
}
