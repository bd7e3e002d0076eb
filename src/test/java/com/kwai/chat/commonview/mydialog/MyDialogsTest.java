/*
 * Exercises the app's dialog classes on a plain Robolectric activity: an AlertDialogBuilder
 * confirm dialog, MyAlertDialog.Builder with a single-choice list, MyDialog.Builder with a plain
 * item list, and MyDatePickerDialog. Each test shows a dialog, finds its views by
 * CommonViewResources ids, drives them with performClick or performItemClick, and records what the
 * listeners receive in local lists or arrays. text reads a TextView inside a dialog for the
 * assertions.
 */
package com.kwai.chat.commonview.mydialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.kwai.chat.commonview.CommonViewResources;
import com.kwai.chat.commonview.mydialog.alert.AlertDialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDialogsTest {

    /**
     * JUnit makes a new test instance per method, so each test builds its own activity through
     * this initializer.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The confirm dialog shows its message and buttons; the positive button reports and closes.
     */
    @Test
    public void confirmDialogReportsPositiveAndCloses() {
        // A final list, so the anonymous listener can record into it.
        final List<Integer> clicks = new ArrayList<>();
        // The negative button gets text but a null listener; only its label is checked.
        MyAlertDialog dialog = new AlertDialogBuilder(activity).setMessage(CommonViewResources.String2.loading)
                .setPositiveButton(CommonViewResources.String2.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicks.add(which);
                    }
                }).setNegativeButton(CommonViewResources.String2.cancel, null).show();

        // The text the test expects for String2.loading.
        assertEquals("加载中…", text(dialog, CommonViewResources.Id.message));
        assertEquals("取消", text(dialog, CommonViewResources.Id.button2));
        // button1 is the positive button; performClick returns true only if a listener ran.
        assertTrue(dialog.findViewById(CommonViewResources.Id.button1).performClick());
        assertEquals(1, clicks.size());
        // The listener gets BUTTON_POSITIVE as which, not an index.
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertFalse(dialog.isShowing());
    }

    /**
     * A single-choice list marks the current item and stays open on a pick; a plain item list
     * closes after the pick.
     */
    @Test
    public void choiceListsReportTheItem() {
        final List<Integer> picks = new ArrayList<>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                picks.add(which);
            }
        };
        // Item 1 is passed as the checked item when the dialog is built.
        MyAlertDialog gender = new MyAlertDialog.Builder(activity).setTitle("性别")
                .setSingleChoiceItems(new String[] {"女", "男"}, 1, listener).show();
        ListView list = (ListView) gender.findViewById(CommonViewResources.Id.select_dialog_listview);
        assertEquals(1, list.getCheckedItemPosition());
        // Picking item 0 leaves this dialog open, unlike the plain item list below.
        list.performItemClick(null, 0, 0);
        assertTrue(gender.isShowing());

        MyDialog report = new MyDialog.Builder(activity).setTitle("举报").setItems(new String[] {"广告", "色情"}, listener)
                .setNegativeButton("取消", null).show();
        ListView items = (ListView) report.findViewById(CommonViewResources.Id.select_dialog_listview);
        // Picking item 1 closes this dialog.
        items.performItemClick(null, 1, 1);
        assertFalse(report.isShowing());
        // Both dialogs share one listener, so picks holds 0 then 1 in pick order.
        assertEquals(2, picks.size());
        assertEquals(0, (int) picks.get(0));
        assertEquals(1, (int) picks.get(1));
    }

    /**
     * The date picker reports the date it was opened with when confirmed.
     */
    @Test
    public void datePickerReportsTheDate() {
        // Out-parameter for the listener: year, month, day.
        final int[] date = new int[3];
        // Month 0 is January, since the listener uses zero-based months; the max date of now keeps
        // 1995 selectable.
        MyDatePickerDialog dialog = new MyDatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                date[0] = year;
                date[1] = month;
                date[2] = day;
            }
        }, 1995, 0, 1).setMaxDate(System.currentTimeMillis());
        dialog.setTitle(CommonViewResources.String2.app_name);
        dialog.show();
        // "Buff" is the text the test expects for String2.app_name.
        assertEquals("Buff", text(dialog, CommonViewResources.Id.alertTitle));
        dialog.findViewById(CommonViewResources.Id.button1).performClick();
        // Runs main-looper work posted by the button before the listener's values and the
        // dismissal are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1995, date[0]);
        assertEquals(0, date[1]);
        // The unchanged date is reported: 1995, 0, 1.
        assertEquals(1, date[2]);
        assertFalse(dialog.isShowing());
    }

    private static String text(android.app.Dialog dialog, int id) {
        // The cast fails with ClassCastException if the id is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
