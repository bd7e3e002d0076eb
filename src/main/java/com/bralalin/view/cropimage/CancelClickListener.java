/*
 * Routes a click on the dialog's cancel view to ConfirmDialog.handleCancel, which runs any cancel
 * listener and then dismisses the dialog; instances come only from create.
 */
package com.bralalin.view.cropimage;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

    private final ConfirmDialog dialog;

    private CancelClickListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    public static View.OnClickListener create(ConfirmDialog dialog) {
        return new CancelClickListener(dialog);
    }

    @Override
    public void onClick(View view) {
        dialog.handleCancel(view);
    }
}
