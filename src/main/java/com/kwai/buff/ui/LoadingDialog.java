/*
 * Wraps a Dialog that holds a spinner and a tip text, built from one layout. The static show
 * creates an instance, then inflates the layout again and replaces that instance's views and
 * dialog with new ones. The new content is sized 155 dp square and is what gets shown. dismiss,
 * setCancelable and setTipText check their fields for null and act on whichever dialog and text
 * view the instance currently holds.
 */
package com.kwai.buff.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.buff.R;
import com.kwai.chat.components.commonview.spinkit.SpinKitView;
import com.kwai.chat.components.commonview.spinkit.fadingcircle.FadingCircle;
import com.kwai.chat.components.utils.DimensionUtils;

public class LoadingDialog {
    private TextView tipTextView;
    private SpinKitView spinner;
    private Dialog dialog;

    /**
     * The layout is inflated with a null parent, so the root's size comes only from the
     * MATCH_PARENT (-1, -1) params passed to setContentView.
     */
    public LoadingDialog(Activity context) {
        View view = LayoutInflater.from(context).inflate(R.layout.folding_cube_progress_dialog, null);
        tipTextView = (TextView) view.findViewById(R.id.tipTextView);
        spinner = (SpinKitView) view.findViewById(R.id.loading_pb);
        FadingCircle spinnerDrawable = new FadingCircle();
        spinner.setIndeterminateDrawable(spinnerDrawable);

        dialog = new Dialog(context, R.style.my_progress_dialog_style);
        // The dialog starts non-cancelable. Callers change this through setCancelable.
        dialog.setCancelable(false);
        dialog.setContentView(view, new LinearLayout.LayoutParams(-1, -1));
    }

    public static LoadingDialog show(Activity context, CharSequence message, boolean cancelable) {
        LoadingDialog loadingDialog = new LoadingDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.folding_cube_progress_dialog, null);
        loadingDialog.tipTextView = (TextView) view.findViewById(R.id.tipTextView);
        loadingDialog.spinner = (SpinKitView) view.findViewById(R.id.loading_pb);
        FadingCircle spinnerDrawable = new FadingCircle();
        loadingDialog.spinner.setIndeterminateDrawable(spinnerDrawable);
        loadingDialog.tipTextView.setText(message);

        loadingDialog.dialog = new Dialog(context, R.style.my_progress_dialog_style);
        loadingDialog.dialog.setContentView(view, new LinearLayout.LayoutParams(-1, -1));
        // These sizes are set after setContentView because the root only has layout params once it
        // is attached with them. The 155 dp values replace the MATCH_PARENT width and height.
        view.getLayoutParams().width = DimensionUtils.dpToPx(context, 155.0F);
        view.getLayoutParams().height = DimensionUtils.dpToPx(context, 155.0F);
        loadingDialog.setCancelable(cancelable);
        // Showing is skipped while the activity is finishing. The instance is still returned, and
        // a later dismiss does nothing because isShowing is false.
        if(!context.isFinishing()) {
            loadingDialog.dialog.show();
        }

        return loadingDialog;
    }

    public void dismiss() {
        // The isShowing check makes repeated dismiss calls do nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }

    }

    public void setTipText(CharSequence msg) {
        // A null message leaves the current tip text unchanged.
        if (msg != null && tipTextView != null) {
            tipTextView.setText(msg);
        }


    }
}
