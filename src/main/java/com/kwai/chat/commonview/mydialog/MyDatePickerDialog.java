/*
 * A date picker dialog built in its constructor, so setMaxDate and setTitle work before show. The
 * picker's changes are not reported until the positive button is pressed.
 */
package com.kwai.chat.commonview.mydialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.kwai.chat.commonview.CommonViewResources;

/**
 * Date picker dialog in the app's own look (layout my_date_picker_dialog). The positive button
 * reports the picked date to the listener; both buttons close the dialog.
 */
public class MyDatePickerDialog extends Dialog {

    private final TextView titleView;
    private final DatePicker datePicker;

    /**
     * month follows DatePicker and is zero-based, 0 to 11.
     */
    public MyDatePickerDialog(Context context, final DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
        super(context, CommonViewResources.Style.My_DatePickerDialog);
        setContentView(CommonViewResources.Layout2.my_date_picker_dialog);
        titleView = (TextView) findViewById(CommonViewResources.Id.alertTitle);
        datePicker = (DatePicker) findViewById(CommonViewResources.Id.datePicker);
        // The null listener means changes are only read when the positive button is pressed.
        datePicker.init(year, month, day, null);
        findViewById(CommonViewResources.Id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus lets a value typed into a picker field be taken before the date
                // is read.
                datePicker.clearFocus();
                if (listener != null) {
                    listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                }
                dismiss();
            }
        });
        findViewById(CommonViewResources.Id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, unlike the dismiss of the positive button, also runs any cancel
                // listener.
                cancel();
            }
        });
    }

    public MyDatePickerDialog setMaxDate(long maxDate) {
        datePicker.setMaxDate(maxDate);
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes to the layout's own title view in place of the window title.
        titleView.setText(title);
    }
}
