/*
 * Routes a click on the dialog's confirm view to ConfirmDialog.handleConfirm, which runs any
 * confirm listener and then dismisses the dialog; instances come only from create.
 */
package com.bralalin.view.cropimage;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
    private final ConfirmDialog dialog;

    private ConfirmClickListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    public static View.OnClickListener create(ConfirmDialog dialog) {
        return new ConfirmClickListener(dialog);
    }

    @Override
    public void onClick(View view) {
        dialog.handleConfirm(view);
    }
}
