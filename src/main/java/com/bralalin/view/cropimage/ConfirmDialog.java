/*
 * Shows a confirm dialog whose layout and view ids can be configured. ConfirmDialogBuilder
 * collects the layout, ids, texts and listeners, and create copies them into a new dialog.
 * onCreate inflates the layout, looks up each view by id and fills in only the parts that exist
 * and have content. Clicks on the confirm or cancel view go through ConfirmClickListener or
 * CancelClickListener back to handleConfirm or handleCancel, which call the caller's listener and
 * then dismiss.
 */
package com.bralalin.view.cropimage;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwai.buff.R;

public class ConfirmDialog extends AlertDialog {


    /**
     * These ids come from the builder; an id that is not in the inflated layout leaves the
     * matching view null, and onCreate then skips that part.
     */
    @LayoutRes
    private int layoutRes;
    @IdRes
    private int titleId;
    @IdRes
    private int messageId;
    @IdRes
    private int iconId;
    @IdRes
    private int confirmId;
    @IdRes
    private int cancelId;

    /**
     * -1 means no icon; onCreate only applies the drawable when this differs from -1.
     */
    @DrawableRes
    private int iconResId;

    /**
     * Either listener may be null; a click on a wired view still dismisses the dialog.
     */
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    private String title;
    private String message;
    private String confirmText;
    private String cancelText;

    private TextView messageView;
    private TextView titleView;
    private ImageView iconView;
    private View confirmView;
    private View cancelView;

    /**
     * Every builder field is copied here, so changes made to the builder after create do not reach
     * this dialog.
     */
    private ConfirmDialog(Context context, ConfirmDialogBuilder builder) {
        super(context);
        this.layoutRes = builder.layoutRes;
        this.titleId = builder.titleId;
        this.messageId = builder.messageId;
        this.iconId = builder.iconId;
        this.confirmId = builder.confirmId;
        this.cancelId = builder.cancelId;
        this.iconResId = builder.iconResId;

        this.confirmListener = builder.confirmListener;
        this.cancelListener = builder.cancelListener;

        this.title = builder.title;
        this.message = builder.message;
        this.confirmText = builder.confirmText;
        this.cancelText = builder.cancelText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so the inflater does not apply layout parameters set on the
        // layout's root.
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, null);
        setContentView(view);
        messageView = (TextView) view.findViewById(messageId);
        titleView = (TextView) view.findViewById(titleId);
        iconView = (ImageView) view.findViewById(iconId);
        confirmView = view.findViewById(confirmId);
        cancelView = view.findViewById(cancelId);

        // The icon is set as the view's background, not as its image source.
        if (iconView!=null && iconResId != -1) {
            iconView.setBackgroundResource(iconResId);
        }

        if (titleView!=null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (messageView!=null && !TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        // The confirm view only gets a click listener when confirmText is non-empty; a view that
        // is not a TextView still gets the listener but no text.
        if (confirmView!=null && !TextUtils.isEmpty(confirmText)) {
            if (confirmView instanceof TextView) {
                ((TextView) confirmView).setText(confirmText);
            }
            confirmView.setOnClickListener(ConfirmClickListener.create(this));
        }

        // Same rule as for confirm: without a non-empty cancelText the cancel view gets no click
        // handler from this dialog.
        if (cancelView!=null && !TextUtils.isEmpty(cancelText)) {
            if (cancelView instanceof TextView) {
                ((TextView) cancelView).setText(cancelText);
            }
            cancelView.setOnClickListener(CancelClickListener.create(this));
        }
    }

    /**
     * Called from ConfirmClickListener; the caller's listener runs while the dialog is still
     * showing, and the dialog is dismissed whether or not a listener was set.
     */
    final void handleConfirm(View view) {
        if (confirmListener != null) {
            confirmListener.onClick(view);
        }
        dismiss();
    }

    final void handleCancel(View view) {
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
        dismiss();
    }



    /**
     * Starts from the dialog_layout_connect_tip layout and its dialog_* ids; a layout passed to
     * setLayout must use those same ids, because this builder has no setters for them.
     */
    public static class ConfirmDialogBuilder {

        @LayoutRes
        private int layoutRes = R.layout.dialog_layout_connect_tip;

        @IdRes
        private int titleId = R.id.dialog_title;
        @IdRes
        private int messageId = R.id.dialog_message;
        @IdRes
        private int iconId = R.id.dialog_icon;
        @IdRes
        private int confirmId = R.id.dialog_confirm;
        @IdRes
        private int cancelId = R.id.dialog_cancel;

        @DrawableRes
        private int iconResId = -1;

        private View.OnClickListener confirmListener;
        private View.OnClickListener cancelListener;

        private String title;
        private String message;
        private String confirmText;
        private String cancelText;

        public ConfirmDialogBuilder() {}

        public ConfirmDialogBuilder setLayout(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public ConfirmDialogBuilder setConfirmListener(View.OnClickListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public ConfirmDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ConfirmDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ConfirmDialogBuilder setConfirmText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }


        /**
         * Each call builds a new dialog from the builder's current values, so one builder can
         * create several dialogs.
         */
        public ConfirmDialog create(Context context) {
            return new ConfirmDialog(context, this);
        }
    }


}
