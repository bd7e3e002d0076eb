/*
 * Detects the soft keyboard showing, hiding and resizing by adding an invisible, zero-width,
 * full-height view to the activity's window and watching its height change. attach2 adds the view
 * through the WindowManager. Each onSizeChanged then turns the height change into a listener
 * callback and may update a keyboard height shared by all instances. That height is static: the
 * first constructor loads it from PrefsStore, and it is saved back when a plausible new value is
 * measured. detach2 removes the view from the window again.
 */
package com.kwai.chat.components.commonview.softkeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.commonview.ResourceIds;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.utils.DimensionUtils;
import com.kwai.chat.components.utils.PreferenceUtils;
import com.kwai.chat.components.utils.PrefsStore;

public class SoftKeyboardMonitorView extends View {

    private static int sMinKeyboardHeight = GlobalContext.getAppContext().getResources().getDimensionPixelSize(ResourceIds.Dimen.keyboard_min_height);
    private static int sDefaultKeyboardHeight = GlobalContext.getAppContext().getResources().getDimensionPixelSize(ResourceIds.Dimen.keyboard_default_height);



    /**
     * -1 means not yet loaded; the first constructor replaces it with the stored value, or 0 when
     * none is stored.
     */
    private static int sSoftKeyboardHeight = -1;

    /**
     * Screen height minus status bar, computed once; onSizeChanged measures the keyboard as this
     * height minus the view's current height.
     */
    private static int sExcludeStatusBarWindownHeight = PreferenceUtils.getScreenHeight(GlobalContext.getAppContext()) - PreferenceUtils.getStatusBarHeight(GlobalContext.getAppContext());

    /**
     * Whether the device has a navigation bar, paired with that bar's height, both read once when
     * the class loads.
     */
    private static Pair<Boolean, Integer> sHasNavigationBar = new Pair<>(PreferenceUtils.hasNavigationBar(GlobalContext.getAppContext()), PreferenceUtils.getNavigationBarHeight(GlobalContext.getAppContext()));

    public interface SoftKeyboardChangeListener {
        void onSoftKeyboardChanged(boolean isVisible, int size);
    }

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParms;
    private Activity mActivity;

    private SoftKeyboardChangeListener mListener;

    /**
     * When false, onSizeChanged reports nothing and records no heights.
     */
    private boolean mIsCareSoftKeyboardHeightChange = true;
    /**
     * Height change of the previous counted resize; it lets a keyboard that shrinks in place be
     * told apart from a keyboard that closes.
     */
    private int mLastDeltaHeight = 0;
    /**
     * Last height reported as visible; it is set only when a listener is present.
     */
    private int mTempKeyboardHeight = 0;
    public void setIsCareSoftKeyboardHeightChange(boolean isCare) {
        mIsCareSoftKeyboardHeightChange = isCare;
    }

    private void removeKeyboardView() {
        try {
            // removeViewImmediate throws when the view is not attached; the exception is swallowed
            // so attach2 and detach2 can call this unconditionally.
            mWindowManager.removeViewImmediate(this);
        } catch (Exception e) {
        }
    }

    public SoftKeyboardMonitorView(Activity ctx) {
        super(ctx);
        mActivity = ctx;
        mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParms = new WindowManager.LayoutParams();
        // Zero width with match-parent height, not touchable and not focusable: the view takes no
        // input and only follows the window's height as the keyboard resizes it.
        mLayoutParms.width = 0;
        mLayoutParms.x = 0;
        mLayoutParms.height = WindowManager.LayoutParams.MATCH_PARENT;
        mLayoutParms.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        mLayoutParms.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        mLayoutParms.format = PixelFormat.TRANSPARENT;
        mLayoutParms.gravity = Gravity.TOP | Gravity.LEFT;

        if (sSoftKeyboardHeight == -1) {
            sSoftKeyboardHeight = PrefsStore.getInt(mActivity, "pref_s_key_keboard_height", 0);
        }
    }

    public void attach2() {
        Tracer.verbose("SoftKeyboardMonitorView attach()");
        // Removing first keeps a second attach2 from adding the same view twice, which addView
        // would reject.
        removeKeyboardView();
        mWindowManager.addView(this, mLayoutParms);
    }

    public void detach2() {
        Tracer.verbose("SoftKeyboardMonitorView detach()");
        removeKeyboardView();
    }

    public void setSoftKeyboardChangeListener(SoftKeyboardChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Tracer.verbose("SoftKeyboardMonitorView onSizeChanged, h=" + h + ", oldh=" + oldh + ", isCare=" + mIsCareSoftKeyboardHeightChange
                + ", sSoftKeyboardHeight=" + sSoftKeyboardHeight + ",mLastDeltaHeight=" + mLastDeltaHeight + ", sExcludeStatusBarWindownHeight=" + sExcludeStatusBarWindownHeight);

        int windowAvailableHeight = sExcludeStatusBarWindownHeight;

        // 如果之前设备是有导航栏的情况下，显示软键盘时减去导航栏高度
        if (sHasNavigationBar.first && PreferenceUtils.isNavigationBarShown(mActivity)) {
            windowAvailableHeight = sExcludeStatusBarWindownHeight - sHasNavigationBar.second;
        }

        // oldh is 0 on the first layout after attaching, so that initial sizing is not taken as a
        // keyboard change.
        if (mIsCareSoftKeyboardHeightChange && oldh > 0) {
            int dh = Math.abs(h - oldh);
            // 过滤掉导航栏的收起，显示操作
            if (sHasNavigationBar.first && dh == sHasNavigationBar.second) {
                Tracer.verbose("SoftKeyboardMonitorView onSizeChanged navigation bar changed, ignore.");
                // Returns before mLastDeltaHeight is updated, so a navigation bar toggle does not
                // disturb the close detection below.
                return;
            }
            // 如果本地有记录当前设备可用的高度，则用记录的值 - h
            int changeHeight = (windowAvailableHeight > 0 ? (windowAvailableHeight - h) : dh);
            Tracer.verbose("SoftKeyboardMonitorView windowAvailableHeight=" + windowAvailableHeight + ", changeHeight=" + changeHeight);
            // Example: available height 1860 (1920 screen, 60 status bar), h drops from 1860 to
            // 1100, so dh and changeHeight are both 760 and the keyboard is reported visible at
            // 760.
            if (h < oldh) {
                if (mListener != null) {
                    mListener.onSoftKeyboardChanged(true, changeHeight);
                    Tracer.verbose("SoftKeyboardMonitorView h < oldh maybe secondChange. isVisible " + changeHeight);
                    mTempKeyboardHeight = changeHeight;
                }
            } else if (h > oldh) {
                if (null != mListener) {
                    // A growth smaller than the last change means the keyboard got shorter but
                    // stayed open, e.g. a 100 drop followed by a 40 rise. A growth at least as
                    // large as the last change is treated as the keyboard closing.
                    if (dh < mLastDeltaHeight) {
                        mListener.onSoftKeyboardChanged(true, changeHeight);
                        mTempKeyboardHeight = changeHeight;
                        Tracer.verbose("SoftKeyboardMonitorViewh > oldh maybe secondChange. isNotVisible " + changeHeight);
                    } else {
                        mListener.onSoftKeyboardChanged(false, 0);
                        Tracer.verbose("SoftKeyboardMonitorViewh > oldh isNotVisible, is 0");
                    }
                }
            }

            // Also runs on close, where changeHeight is usually near zero and is rejected by the
            // minimum check in updateKeyboardHeight.
            updateKeyboardHeight(changeHeight);
            mLastDeltaHeight = dh;
        }
    }

    public int getTempKeyboardHeight() {
        return mTempKeyboardHeight;
    }

    /**
     * Falls back to the default dimension while the stored value is below the minimum, for example
     * the unset -1 or a stored 0.
     */
    public static int getSoftKeyboardHeight() {
        return sSoftKeyboardHeight < sMinKeyboardHeight ? sDefaultKeyboardHeight : sSoftKeyboardHeight;
    }
    /**
     * Saves size when it exceeds the minimum, without the 50 dp closeness check that
     * updateKeyboardHeight applies.
     */
    public static void setSoftKeyboardHeight(int size) {
        if (size > sMinKeyboardHeight) {
            sSoftKeyboardHeight = size;
            PrefsStore.putInt(GlobalContext.getAppContext(), "pref_s_key_keboard_height", sSoftKeyboardHeight);
        }
    }

    /**
     * Accepts a measured height only if it exceeds the minimum, differs from the current value,
     * and lies within 50 dp of the default; the closeness check is skipped when the minimum is not
     * positive. Accepted values go to memory and PrefsStore. Example: with a default of 800 px and
     * 50 dp = 150 px, 900 is kept and 1000 is dropped.
     */
    private static void updateKeyboardHeight(int size) {
        if (size <= sMinKeyboardHeight || size == sSoftKeyboardHeight) {
            return;
        }

        if (sMinKeyboardHeight <= 0 || Math.abs(size - sDefaultKeyboardHeight) <= DimensionUtils.dpToPx(GlobalContext.getAppContext(), 50.0F)) {
            sSoftKeyboardHeight = size;
            PrefsStore.putInt(GlobalContext.getAppContext(), "pref_s_key_keboard_height", sSoftKeyboardHeight);
        }
    }
}
