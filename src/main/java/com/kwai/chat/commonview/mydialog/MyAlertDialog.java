/*
 * The Builder collects its settings into one Params object and hands that object to the dialog
 * when show is called. onCreate then reads Params once to fill the title, the message, the list,
 * the custom view and the buttons. Each panel is hidden when it has nothing to show, so a dialog
 * with only a message and one button shows only those.
 */
package com.kwai.chat.commonview.mydialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kwai.chat.commonview.CommonViewResources;

/**
 * Alert dialog in the app's own look (layout my_alert_dialog): a title, then a message, a list
 * or a custom view, then the negative and positive buttons. A button click calls its listener
 * and dismisses the dialog; a list item click calls the item listener, and a plain list (no
 * checked item) dismisses the dialog after it.
 */
public class MyAlertDialog extends Dialog {

    /**
     * What a Builder collects.
     */
    static class Params {
        CharSequence title;
        CharSequence message;
        String[] items;
        boolean singleChoice;
        /**
         * -1 means no item is checked. The value is read only for a single-choice list.
         */
        int checkedItem = -1;
        DialogInterface.OnClickListener itemListener;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;
        /**
         * When null, the custom panel is hidden. Otherwise the view is added inside the custom
         * FrameLayout with the four paddings below.
         */
        View view;
        int viewLeft;
        int viewTop;
        int viewRight;
        int viewBottom;
        /**
         * Applied in the constructor. false keeps the back key and outside touches from closing
         * the dialog.
         */
        boolean cancelable = true;
    }

    /**
     * The dialog keeps the Builder's own Params object, not a copy.
     */
    private final Params p;

    protected MyAlertDialog(Context context, Params params) {
        super(context, CommonViewResources.Style.My_AlertDialog);
        p = params;
        setCancelable(p.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonViewResources.Layout2.my_alert_dialog);
        // Width is 85% of the screen; on a screen 1080 px wide, that is (int) 918.0 = 918 px.
        // Height wraps the content.
        getWindow().setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85f),
                WindowManager.LayoutParams.WRAP_CONTENT);

        TextView title = (TextView) findViewById(CommonViewResources.Id.alertTitle);
        title.setText(p.title);
        // A null or empty title hides the whole top panel, not only the text.
        findViewById(CommonViewResources.Id.topPanel).setVisibility(TextUtils.isEmpty(p.title) ? View.GONE : View.VISIBLE);

        ViewGroup content = (ViewGroup) findViewById(CommonViewResources.Id.contentPanel);
        ((TextView) findViewById(CommonViewResources.Id.message)).setText(p.message);
        findViewById(CommonViewResources.Id.scrollView).setVisibility(TextUtils.isEmpty(p.message) ? View.GONE : View.VISIBLE);
        // The list goes into the same content panel as the message, so a dialog can show both.
        if (p.items != null) {
            content.addView(createList(content));
        }
        // The content panel is hidden only when there is neither a message nor a list.
        content.setVisibility(TextUtils.isEmpty(p.message) && p.items == null ? View.GONE : View.VISIBLE);

        FrameLayout custom = (FrameLayout) findViewById(CommonViewResources.Id.custom);
        if (p.view != null) {
            custom.setPadding(p.viewLeft, p.viewTop, p.viewRight, p.viewBottom);
            custom.addView(p.view);
        }
        findViewById(CommonViewResources.Id.customPanel).setVisibility(p.view == null ? View.GONE : View.VISIBLE);

        // button1 is the positive button and button2 the negative one. The button panel is hidden
        // when neither has text.
        boolean positive = setupButton(CommonViewResources.Id.button1, p.positiveText, p.positiveListener, BUTTON_POSITIVE);
        boolean negative = setupButton(CommonViewResources.Id.button2, p.negativeText, p.negativeListener, BUTTON_NEGATIVE);
        findViewById(CommonViewResources.Id.buttonPanel).setVisibility(positive || negative ? View.VISIBLE : View.GONE);
    }

    /**
     * The list is inflated against the parent for its layout params but not attached, because the
     * caller adds it. Single-choice mode uses the item layout with a check mark.
     */
    private ListView createList(ViewGroup parent) {
        ListView list = (ListView) getLayoutInflater().inflate(CommonViewResources.Layout2.my_select_dialog, parent, false);
        final boolean singleChoice = p.singleChoice;
        int itemLayout = singleChoice ? CommonViewResources.Layout2.my_select_dialog_singlechoice
                : CommonViewResources.Layout2.my_select_dialog_item;
        list.setAdapter(new ArrayAdapter<>(getContext(), itemLayout, CommonViewResources.Id.text1, p.items));
        if (singleChoice) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Skipped for -1, so no item starts checked.
            if (p.checkedItem >= 0) {
                list.setItemChecked(p.checkedItem, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (p.itemListener != null) {
                    p.itemListener.onClick(MyAlertDialog.this, position);
                }
                // A single-choice list stays open after a click, so the choice can be changed
                // before a button is pressed. A plain list closes on a click.
                if (!singleChoice) {
                    dismiss();
                }
            }
        });
        return list;
    }

    /**
     * Returns whether the button is shown. Empty text hides it. A shown button with a null
     * listener still closes the dialog.
     */
    private boolean setupButton(int id, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = (TextView) findViewById(id);
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return false;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(MyAlertDialog.this, which);
                }
                // Runs after the listener, so the listener still sees the dialog open.
                dismiss();
            }
        });
        return true;
    }

    public static class Builder {
        protected final Context context;
        protected final Params p = new Params();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            p.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            p.message = message;
            return this;
        }

        /**
         * A list with checkedItem marked (-1: none); a click calls the listener and leaves the
         * dialog open.
         */
        public Builder setSingleChoiceItems(String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            p.items = items;
            p.singleChoice = true;
            // Stored as given, with no range check against items.
            p.checkedItem = checkedItem;
            p.itemListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            p.positiveText = text;
            p.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            p.negativeText = text;
            p.negativeListener = listener;
            return this;
        }

        /**
         * A custom view below the message, with the given padding around it.
         */
        public Builder setView(View view, int left, int top, int right, int bottom) {
            p.view = view;
            p.viewLeft = left;
            p.viewTop = top;
            p.viewRight = right;
            p.viewBottom = bottom;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            p.cancelable = cancelable;
            return this;
        }

        /**
         * Each call creates and shows a new dialog from the same Params.
         */
        public MyAlertDialog show() {
            MyAlertDialog dialog = new MyAlertDialog(context, p);
            dialog.show();
            return dialog;
        }
    }
}
