/*
 * Pull-down container for nested scrolling: child 0 is a header laid out above the top edge and
 * child 1 is content filling the view. When the content cannot use a downward drag, the leftover
 * distance scrolls this view to reveal the header, damped as the pull grows. Upward drags then
 * shrink the pull before the content moves again. When the nested scroll stops, a scroller
 * animates either to rest with the header fully shown, setting pulledOpen, or back to zero. Pull
 * events go to the listener, and also to the header when it implements OnPullListener.
 */
package com.bralalin.android.widget;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.Locale;

public class NestedScrollView extends ViewGroup implements NestedScrollingParent {

    private NestedScrollingParentHelper parentHelper;
    private ScrollerCompat scroller;

    public interface OnPullListener{
        void onPullStart(NestedScrollView sv);
        void onPullProgress(NestedScrollView sv,float progress);
        void onScrollStop(NestedScrollView sv);
        void onPulledOpen(NestedScrollView sv);
    }
    private OnPullListener pullListener;
    private View header;
    /**
     * Once true, onStartNestedScroll refuses new nested scrolls, so the view stays open.
     */
    private boolean pulledOpen;

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    private void init(Context context){
        parentHelper = new NestedScrollingParentHelper(this);
        scroller = ScrollerCompat.create(context,new DecelerateInterpolator());
        // The no-op default lets the dispatch methods call the listener without a null check, so
        // setOnPullListener must be given a non-null listener.
        pullListener = new OnPullListener() {
            @Override
            public void onPullStart(NestedScrollView sv) {

            }

            @Override
            public void onPullProgress(NestedScrollView sv, float progress) {

            }

            @Override
            public void onScrollStop(NestedScrollView sv) {

            }

            @Override
            public void onPulledOpen(NestedScrollView sv) {

            }
        };
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        header = getChildAt(0);
        // A negative top places the header just above the visible area, so it shows only while
        // scrollY is negative.
        header.layout(0,-header.getMeasuredHeight(),header.getMeasuredWidth(),0);
        View content = getChildAt(1);
        content.layout(0,0,content.getMeasuredWidth(),getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return !pulledOpen;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        parentHelper.onNestedScrollAccepted(child, target, axes);
        dispatchPullStart(this);
    }

    @Override
    public void onStopNestedScroll(View target) {
        Log.d("camera","onStopNestedScroll:"+pulledOpen);
        dispatchScrollStop(this);
        parentHelper.onStopNestedScroll(target);
        if (-getScrollY()>header.getHeight()){
            // Past the header, with scrollY = -300 and a 200-pixel header, it animates by 100 to
            // -200, leaving the header exactly in view. Otherwise, as with -150, it animates by
            // 150 back to 0.
            scroller.startScroll(0,getScrollY(),0,-getScrollY()-header.getHeight());
            pulledOpen = true;
            dispatchPulledOpen(this);
        }else{
            scroller.startScroll(0, getScrollY(), 0, -getScrollY());
            pulledOpen = false;
        }
        postInvalidate();
    }

    public void setOnPullListener(OnPullListener listener) {
        pullListener = listener;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each frame moves to the scroller's position and posts another draw until the
            // animation ends.
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        Log.d("camera",String.format(Locale.getDefault(),
                "onNestedScroll:%d,%d", dyConsumed, dyUnconsumed));
        if (dyConsumed==0) {
            //滑动没有被消费
            //先缩放，然后scrollBy
            float progress = getScrollY()/(float)getHeight();
            // Damps the leftover drag by the pull already made. With scrollY = -100 in a
            // 1000-pixel view, progress is -0.1, and a drag of -30 scrolls by (int)(-30 * 0.9) =
            // -27. The listener gets 0.1, the progress before this step.
            scrollBy(0, (int) (dyUnconsumed*(1-Math.abs(progress))));
            dispatchPullProgress(this,-progress);
        }else{
            //滑动被消费
            if (getScrollY()!=0){
                //处于下拉状态
            }
        }
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        Log.d("camera", String.format(Locale.getDefault(), "onNestedPreScroll:%d, scrollY=%d", dy, getScrollY()));
        if (!pulledOpen){
            // While pulled down, the whole dy is consumed here so the content does not scroll.
            if (getScrollY()!=0){
                //先缩放，再scrollBy
                float progress = getScrollY()/(float)getHeight();
                consumed[0] = 0;
                consumed[1] = dy;
                int slideUp = (int) (dy*(1-Math.abs(progress)));
                // A product below zero means the step would cross zero. With scrollY = -20, dy =
                // 50 and height 1000 the damped step is 49, so it is cut to 20 and the view stops
                // at 0.
                if (getScrollY()*(getScrollY()+slideUp)<0){
                    //不要滑太远
                    slideUp = -getScrollY();
                }
                scrollBy(0,slideUp);
                dispatchPullProgress(this,-progress);
            }else{
                consumed[0] = 0;
                // Nothing is consumed, so the content scrolls first and any leftover arrives in
                // onNestedScroll.
                consumed[1] = 0;
                //继续onscroll
            }
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Returning false leaves flings to the content.
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }

    public void dispatchPullStart(NestedScrollView sv){
        pullListener.onPullStart(sv);
        // The header receives the same event as the listener when it implements the interface.
        if (header instanceof OnPullListener){
            ((OnPullListener)header).onPullStart(sv);
        }
    }
    public void dispatchPullProgress(NestedScrollView sv,float progress){
        pullListener.onPullProgress(sv,progress);
        if (header instanceof OnPullListener){
            ((OnPullListener)header).onPullProgress(sv,progress);
        }
    }
    public void dispatchScrollStop(NestedScrollView sv){
        pullListener.onScrollStop(sv);
        if (header instanceof OnPullListener){
            ((OnPullListener)header).onScrollStop(sv);
        }
    }
    public void dispatchPulledOpen(NestedScrollView sv){
        pullListener.onPulledOpen(sv);
        if (header instanceof OnPullListener){
            ((OnPullListener)header).onPulledOpen(sv);
        }
    }
}
