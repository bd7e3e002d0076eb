/*
 * Adds overloads to MyAlertDialog.Builder that take string resource ids, resolve them through the
 * builder's context, and pass the text to the matching String setter.
 */
package com.kwai.chat.commonview.mydialog.alert;

import android.content.Context;
import android.content.DialogInterface;

import com.kwai.chat.commonview.mydialog.MyAlertDialog;

/**
 * MyAlertDialog.Builder that also takes string resource ids.
 */
public class AlertDialogBuilder extends MyAlertDialog.Builder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    /**
     * Returns this rather than the parent's result, so a chain started here keeps the
     * AlertDialogBuilder type and its id overloads.
     */
    public AlertDialogBuilder setMessage(int messageId) {
        setMessage(context.getString(messageId));
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(context.getString(textId), listener);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(context.getString(textId), listener);
        return this;
    }
}
