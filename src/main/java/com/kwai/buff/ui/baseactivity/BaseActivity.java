/*
 * Base Activity that ties shared chores to the lifecycle. It sets slide transitions on entry and
 * on finish, and calls the statistics agent on resume and pause. It registers on the event bus
 * from onCreate to onDestroy, so a FinishActivityEvent finishes it. ButterKnife binding is redone
 * after every setContentView. It keeps at most one loading dialog, one reused Toast, and a lazily
 * created main-looper Handler. That Handler routes messages to onHandleMessage and carries posted
 * toasts. onDestroy tears all of these down.
 */
package com.kwai.buff.ui.baseactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.kwai.buff.R;
import com.kwai.buff.model.FinishActivityEvent;
import com.kwai.buff.ui.LoadingDialog;
import com.kwai.chat.commonview.baseview.BaseEditText;
import com.kwai.chat.commonview.mydialog.MyAlertDialog;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.statistics.StatisticsAgent;
import com.kwai.chat.components.utils.DimensionUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends Activity {
    private Toast toast;
    protected Unbinder unbinder;
    private LoadingDialog loadingDialog;
    /**
     * Subclasses return false to skip both the enter and the exit transition override.
     */
    protected boolean isTransitionEnabled() {
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish so the exit animation applies to the finish that was just
        // requested.
        if(isTransitionEnabled()) {
            overridePendingTransition(0, R.anim.right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate so the enter animation applies to the opening of this
        // activity.
        if(isTransitionEnabled()) {
            overridePendingTransition(R.anim.left_in, 0);
        }
        super.onCreate(savedInstanceState);
        EventBusHelper.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
        cancelToast();
        hideLoading();
        // The handler is null unless getHandler was called. A null token removes every pending
        // message and runnable, including queued toast runnables that would otherwise run after
        // destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * Inflating with a null parent drops the root's XML layout params. The view is marked to fit
     * system windows before it becomes the content.
     */
    public View inflateLayout(int resId) {
        View view = LayoutInflater.from(this).inflate(resId, null);
        return this.setFittedContentView(view);
    }

    public View setFittedContentView(View view) {
        this.applyFitsSystemWindows(view);
        this.setContentView(view);
        return view;
    }

    protected void applyFitsSystemWindows(View rootView) {
        if (rootView != null) {
            rootView.setFitsSystemWindows(true);
        }
    }

    /**
     * Does nothing by default. Subclasses override it to handle messages sent through getHandler.
     */
    protected void onHandleMessage(Message msg) {
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Binding happens after the content is set, so ButterKnife can find the views. Each call
        // overwrites unbinder, so only the latest binding is unbound in onDestroy.
        unbinder = ButterKnife.bind(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        unbinder = ButterKnife.bind(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        unbinder = ButterKnife.bind(this);
    }

    /**
     * POSTING runs finish on whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(FinishActivityEvent activityFinishEvent) {
        finish();
    }

    private Handler handler;

    public Handler getHandler() {
        // The handler is created on first use and bound to the main looper, so handleMessage runs
        // on the main thread whichever thread sends the message.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    onHandleMessage(msg);
                }
            };
        }
        return handler;
    }

    /**
     * An existing dialog is reused and only its text and cancel flag change. When none exists, a
     * new one is shown with the same cancel flag.
     */
    public final void showLoading(CharSequence tipText, boolean cancelable) {
        if (loadingDialog != null) {
            loadingDialog.setCancelable(cancelable);
            loadingDialog.setTipText(tipText);
        } else {
            loadingDialog = LoadingDialog.show(this, tipText, cancelable);
        }
    }


    void showToast(CharSequence text) {
        showToastWithDuration(text, Toast.LENGTH_SHORT);
    }

    private void showToastWithDuration(CharSequence text, int duration) {
        // One Toast is reused. Later calls replace its text and duration instead of stacking new
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(this, text, duration);
        } else {
            toast.setText(text);
            toast.setDuration(duration);
        }
        toast.show();
    }

    public final void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // The field is cleared so the next showLoading builds a new dialog rather than
            // updating a dismissed one.
            loadingDialog = null;
        }
    }

    private final void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }


    /**
     * Posting through the main-looper handler makes this callable from any thread. If onDestroy
     * clears the queue first, the runnable never runs.
     */
    public final void postToast(CharSequence content) {
        getHandler().post(ToastRunnable.create(this, content));
    }


    public final void showInputDialog(CharSequence title, final int formatResId, int maxLength, CharSequence hint, CharSequence cancelText, CharSequence btnText,
                                      final TextInputCallback callback) {
        final BaseEditText editText = (BaseEditText) View.inflate(this, R.layout.alert_dialog_input, null);
        // The hint is inserted as real editable text, and the cursor is placed after its last
        // character.
        if (!TextUtils.isEmpty(hint)) {
            editText.setText(hint);
            editText.setSelection(hint.length());
        }
        // When input would pass maxLength, the string resource formatResId is formatted with
        // limitLength as its one argument and posted as a toast.
        editText.limitLength(maxLength, new BaseEditText.MaxLengthListener() {
            @Override
            public void onLengthExceeded(BaseEditText edittext, int limitLength) {
                BaseActivity.this.postToast(String.format(getString(formatResId), limitLength));
            }
        });

        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
        builder.setView(editText, DimensionUtils.dpToPx(this, 20.0f), 0, DimensionUtils.dpToPx(this, 20.0f), 50)
                .setTitle(title)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null) {
                                    // The text is trimmed before delivery, so surrounding spaces
                                    // never reach the callback.
                                    callback.onTextInput(editText.getText().toString().trim());
                                }
                            }
                        }

                ).show();
        // Show the keyboard once the dialog is on screen
        GlobalContext.getMainHandler().postDelayed(KeyboardRunnable.create(editText), 200);
    }

    static void showKeyboard(BaseEditText editText) {
        // Focus is requested first so the input method has a focused view to show the keyboard
        // for. Flag 0 asks for no extra behavior.
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, 0);
    }

    /**
     * Receives the trimmed text when the positive button is pressed.
     */
    public interface TextInputCallback {
        void onTextInput(String input);
    }

}
