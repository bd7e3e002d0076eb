/*
 * Shows a message with either one positive button or a negative and positive pair. The setters
 * only store values; onCreate applies them once, so they must be called before the dialog is first
 * shown. Builder gathers values and passes them through create, and showAlert builds a
 * message-only dialog. Each button click runs its listener, if any, then dismisses.
 */
package com.bralalin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kwai.buff.R;
import com.bralalin.android.util.DensityUtil;

public class BuffAlertDialog extends Dialog {
    @BindView(R.id.buff_alert_top_space)
    Space mTopSpace;

    @BindView(R.id.buff_alert_message)
    TextView mMessageTextView;

    @BindView(R.id.buff_alert_positive)
    TextView mPositiveTextView;

    @BindView(R.id.buff_alert_single_positive)
    TextView mSinglePositiveTextView;

    @BindView(R.id.buff_alert_negative)
    TextView mNegativeTextView;

    @BindView(R.id.buff_alert_opt)
    ViewGroup mOptLayout;

    private CharSequence message;

    private CharSequence positiveText;

    private View.OnClickListener positiveListener;

    private CharSequence negativeText;

    private View.OnClickListener negativeListener;

    /**
     * Uses the BuffAlertDialog style; the content view and the bindings are set up later, in
     * onCreate.
     */
    public BuffAlertDialog(@NonNull Context context) {
        super(context, R.style.BuffAlertDialog);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buff_alert);
        ButterKnife.bind(this);
        mMessageTextView.setText(message);

        // A null negative text selects the single-button layout: the pair row is hidden and the
        // top gap is 28dp instead of 49dp.
        if (negativeText == null) {
            mSinglePositiveTextView.setVisibility(View.VISIBLE);
            mOptLayout.setVisibility(View.GONE);
            mTopSpace.getLayoutParams().height = DensityUtil.dp2px(28F);
        } else {
            mNegativeTextView.setText(negativeText);
            mOptLayout.setVisibility(View.VISIBLE);
            mSinglePositiveTextView.setVisibility(View.GONE);
            mTopSpace.getLayoutParams().height = DensityUtil.dp2px(49F);
        }

        // With no positive text, both positive views keep the text set in the layout.
        if (positiveText != null) {
            mPositiveTextView.setText(positiveText);
            mSinglePositiveTextView.setText(positiveText);
        }
    }

    @OnClick(R.id.buff_alert_negative)
    void onClickNegative(View v) {
        // The listener runs before dismiss, so it runs while the dialog is still showing and ahead
        // of any dismiss listener.
        if (negativeListener != null) {
            negativeListener.onClick(v);
        }
        dismiss();
    }

    /**
     * Both positive views route here; onCreate makes only one of them visible.
     */
    @OnClick({R.id.buff_alert_positive, R.id.buff_alert_single_positive})
    void onClickPositive(View v) {
        if (positiveListener != null) {
            positiveListener.onClick(v);
        }
        dismiss();
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener onClickListener) {
        this.positiveText = text;
        this.positiveListener = onClickListener;
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener onClickListener) {
        this.negativeText = text;
        this.negativeListener = onClickListener;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public static class Builder {
        Context context;

        CharSequence message;

        CharSequence positiveText;

        View.OnClickListener positiveListener;

        CharSequence negativeText;

        View.OnClickListener negativeListener;

        DialogInterface.OnDismissListener dismissListener;

        /**
         * Applied only through setCanceledOnTouchOutside; create does not call setCancelable.
         */
        boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Fields never set stay null, so a dialog built here with no negative text gets the
         * single-button layout.
         */
        public BuffAlertDialog create() {
            BuffAlertDialog buffAlertDialog = new BuffAlertDialog(context);
            buffAlertDialog.setMessage(message);
            buffAlertDialog.setNegativeButton(negativeText, negativeListener);
            buffAlertDialog.setPositiveButton(positiveText, positiveListener);
            buffAlertDialog.setOnDismissListener(dismissListener);
            buffAlertDialog.setCanceledOnTouchOutside(cancelable);
            return buffAlertDialog;
        }

        public BuffAlertDialog show() {
            BuffAlertDialog buffAlertDialog = create();
            buffAlertDialog.show();
            return buffAlertDialog;
        }
    }

    /**
     * Shows the message with the single positive button, which carries the layout's text, has no
     * listener and simply dismisses.
     */
    public static void showAlert(Context context, CharSequence message) {
        new Builder(context).setMessage(message).show();
    }
}
