/*
 * Binds the views of BuffAlertDialog's layout to its fields and routes clicks on its three buttons
 * to onClickPositive and onClickNegative. unbind reverses this by clearing the fields and
 * detaching the listeners, and it may be called only once.
 */
package com.bralalin.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.kwai.buff.R;

public class BuffAlertDialog_ViewBinding implements Unbinder {
    private BuffAlertDialog target;

    /**
     * These three fields keep the clickable views only so that unbind can remove their listeners.
     */
    private View view2131230774;
    private View view2131230775;
    private View view2131230772;

    @UiThread
    public BuffAlertDialog_ViewBinding(BuffAlertDialog target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType fails with an exception naming the field when the id is absent or
        // the view has another type.
        target.mTopSpace = Utils.findRequiredViewAsType(source, R.id.buff_alert_top_space, "field 'mTopSpace'", Space.class);
        target.mMessageTextView = Utils.findRequiredViewAsType(source, R.id.buff_alert_message, "field 'mMessageTextView'", TextView.class);
        // The view is fetched and cast in two steps because the same instance is also kept and
        // given a click listener.
        view = Utils.findRequiredView(source, R.id.buff_alert_positive, "field 'mPositiveTextView' and method 'onClickPositive'");
        target.mPositiveTextView = Utils.castView(view, R.id.buff_alert_positive, "field 'mPositiveTextView'", TextView.class);
        view2131230774 = view;
        // DebouncingOnClickListener drops further clicks arriving in quick succession, so a fast
        // double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPositive(p0);
            }
        });
        // Both positive views call the same handler.
        view = Utils.findRequiredView(source, R.id.buff_alert_single_positive, "field 'mSinglePositiveTextView' and method 'onClickPositive'");
        target.mSinglePositiveTextView = Utils.castView(view, R.id.buff_alert_single_positive, "field 'mSinglePositiveTextView'", TextView.class);
        view2131230775 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPositive(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.buff_alert_negative, "field 'mNegativeTextView' and method 'onClickNegative'");
        target.mNegativeTextView = Utils.castView(view, R.id.buff_alert_negative, "field 'mNegativeTextView'", TextView.class);
        view2131230772 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickNegative(p0);
            }
        });
        target.mOptLayout = Utils.findRequiredViewAsType(source, R.id.buff_alert_opt, "field 'mOptLayout'", ViewGroup.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BuffAlertDialog target = this.target;
        // A null target marks the bindings as already cleared, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTopSpace = null;
        target.mMessageTextView = null;
        target.mPositiveTextView = null;
        target.mSinglePositiveTextView = null;
        target.mNegativeTextView = null;
        target.mOptLayout = null;

        // Removing the listeners drops the references to the dialog that the anonymous listeners
        // hold.
        view2131230774.setOnClickListener(null);
        view2131230774 = null;
        view2131230775.setOnClickListener(null);
        view2131230775 = null;
        view2131230772.setOnClickListener(null);
        view2131230772 = null;
    }
}
