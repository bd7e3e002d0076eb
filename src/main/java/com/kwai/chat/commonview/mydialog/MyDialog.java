/*
 * A list dialog on top of MyAlertDialog: a click on a plain item list calls the listener and then
 * closes the dialog. The Builder overloads return MyDialog.Builder, so calls can be chained into
 * setItems.
 */
package com.kwai.chat.commonview.mydialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Item list dialog: a title, the items and a cancel button. Picking an item calls the listener
 * and closes the dialog.
 */
public class MyDialog extends MyAlertDialog {

    MyDialog(Context context, Params params) {
        super(context, params);
    }

    public static class Builder extends MyAlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        /**
         * A String overload that returns this subclass, so setItems can still follow in the chain.
         */
        public Builder setTitle(String title) {
            super.setTitle(title);
            return this;
        }

        public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
            p.items = items;
            // false makes an item click close the dialog once the listener has run.
            p.singleChoice = false;
            p.itemListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(text, listener);
            return this;
        }

        @Override
        public MyDialog show() {
            // Builds a MyDialog, rather than a MyAlertDialog, from the same Params.
            MyDialog dialog = new MyDialog(context, p);
            dialog.show();
            return dialog;
        }
    }
}
