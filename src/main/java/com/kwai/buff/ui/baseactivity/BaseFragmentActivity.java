/*
 * FragmentActivity counterpart of BaseActivity, with the same lifecycle chores and, here, events
 * delivered on the main thread. It adds fragment handling. A back press is swallowed when the top
 * back stack entry names a fragment that implements Toggleable and reports enabled. Otherwise the
 * whole activity finishes rather than popping. It holds at most one confirm AlertDialog and one
 * loading dialog, and helpers add fragments with or without a back stack entry.
 * onSaveInstanceState is overridden without calling super.
 */
package com.kwai.buff.ui.baseactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.kwai.buff.R;
import com.kwai.buff.model.FinishActivityEvent;
import com.kwai.buff.ui.LoadingDialog;
import com.kwai.buff.ui.basefragment.Toggleable;
import com.kwai.chat.commonview.baseview.BaseEditText;
import com.kwai.chat.commonview.mydialog.MyAlertDialog;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.statistics.StatisticsAgent;
import com.kwai.chat.components.utils.DimensionUtils;
import com.bralalin.view.cropimage.ConfirmDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseFragmentActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {
    private LoadingDialog loadingDialog;
    /**
     * The one dialog shown through showDialog. The next showDialog call replaces it, and onDestroy
     * dismisses it.
     */
    private AlertDialog alertDialog;
    private Toast toast;
    protected Unbinder unbinder;
    protected boolean isTransitionEnabled() {
        return true;
    }
    @Override
    public void finish() {
        super.finish();
        if(isTransitionEnabled()) {
            overridePendingTransition(0, R.anim.right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(isTransitionEnabled()) {
            overridePendingTransition(R.anim.left_in, 0);
        }
        super.onCreate(savedInstanceState);
        EventBusHelper.register(this);
        // The listener added here is removed again in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    public void setViewFitsSystemWindows(View rootView) {
        if (rootView != null) {
            rootView.setFitsSystemWindows(true);
        }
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
        // Both dialogs are dismissed here so their windows do not outlive the activity.
        dismissAlertDialog();
        hideLoading();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // addFragmentToBackStack uses the tag both as the fragment tag and as the entry name. For
        // example, tag "a" gives entry name "a", and findFragmentByTag("a") returns that fragment.
        if (manager.getBackStackEntryCount() > 0) {
            String tag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
            if (!TextUtils.isEmpty(tag)) {
                Fragment fragment = manager.findFragmentByTag(tag);
                if (fragment != null && fragment instanceof Toggleable) {
                    // When the fragment reports enabled, the press is consumed and the activity
                    // does not finish.
                    if (((Toggleable) fragment).isEnabled()) {
                        return;
                    }
                }
            }
        }
        // Reached when the back stack is empty, the top entry has no name, or the fragment is
        // missing, not Toggleable or not enabled. The activity finishes instead of popping the
        // back stack.
        finish();
    }

    /**
     * Because super is not called, fragment and view state are not written into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State saving is skipped on purpose
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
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

    @Override
    public void onBackStackChanged() {

    }

    /**
     * MAIN delivers the event on the main thread, unlike the POSTING mode in BaseActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FinishActivityEvent activityFinishEvent) {
        finish();
    }

    private Handler handler;

    /**
     * Does nothing by default. Subclasses override it to receive messages sent through getHandler.
     */
    protected void onHandleMessage(Message msg) {

    }


    public Handler getHandler() {
        if (handler == null) {
            // The handler is created on first use and bound to the main looper. onDestroy clears
            // its queue only if it was ever created.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    onHandleMessage(msg);
                }
            };
        }
        return handler;
    }

    public final void showDialog(ConfirmDialog.ConfirmDialogBuilder builder) {
        // Any earlier dialog is dismissed first, so at most one is held. A new dialog is still
        // created after destruction but is only shown while the activity is alive.
        dismissAlertDialog();
        this.alertDialog = builder.create(this);
        if (!isDestroyed()) {
            this.alertDialog.show();
        }
    }

    public final void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * An existing dialog is updated in place; a new one is shown with the same cancel flag.
     */
    public final void showLoading(CharSequence tipText, boolean cancelable) {
        if (loadingDialog != null) {
            loadingDialog.setCancelable(cancelable);
            loadingDialog.setTipText(tipText);
        } else {
            loadingDialog = LoadingDialog.show(this, tipText, cancelable);
        }
    }



    public final void hideLoading() {
        if (loadingDialog != null) {
            // The field is cleared so the next showLoading creates and shows a new dialog.
            loadingDialog.dismiss();
            loadingDialog = null;
        }

    }


    /**
     * Behaves as in BaseActivity. The callback type is shared with it, and length warnings go
     * through this class's postToast.
     */
    public final void showInputDialog(CharSequence title, final int formatResId, int maxLength, CharSequence hint, CharSequence cancelText, CharSequence btnText,
                                      final BaseActivity.TextInputCallback callback) {
        final BaseEditText editText = (BaseEditText) View.inflate(this, R.layout.alert_dialog_input, null);
        // The hint is inserted as real text with the cursor after its last character.
        if (!TextUtils.isEmpty(hint)) {
            editText.setText(hint);
            editText.setSelection(hint.length());
        }
        editText.limitLength(maxLength, new BaseEditText.MaxLengthListener() {
            @Override
            public void onLengthExceeded(BaseEditText edittext, int limitLength) {
                BaseFragmentActivity.this.postToast(String.format(getString(formatResId), limitLength));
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
                                    // Only trimmed text reaches the callback. The cancel button
                                    // has no listener and just closes the dialog.
                                    callback.onTextInput(editText.getText().toString().trim());
                                }
                            }
                        }

                ).show();
        // Show the keyboard once the dialog is on screen
        GlobalContext.getMainHandler().postDelayed(FragmentKeyboardRunnable.create(editText), 200);
    }


    static void showKeyboard(BaseEditText editText) {
        // Focus is requested before showing the keyboard so the input method attaches to this
        // field.
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, 0);
    }


    public final void postToast(CharSequence content) {
        // Goes through the main-looper handler, so this is callable from any thread. onDestroy
        // drops the runnable if it is still queued.
        getHandler().post(FragmentToastRunnable.create(this, content));
    }



    void showToast(CharSequence text) {
        showToastWithDuration(text, Toast.LENGTH_SHORT);
    }

    private void showToastWithDuration(CharSequence text, int duration) {
        // A single Toast is reused, so a new message replaces the current one instead of queuing
        // another.
        if (toast == null) {
            toast = Toast.makeText(this, text, duration);
        } else {
            toast.setText(text);
            toast.setDuration(duration);
        }
        toast.show();
    }


    private final void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Adds a fragment to the container and to the back stack.
     *
     * @param fragment         Fragment
     * @param containerId      id of the container view
     * @param tag              Fragment's Tag, also used as the back stack entry name
     * @param allowStateLoss   whether to commit allowing state loss
     * @return the identifier of the back stack entry
     */
    public int addFragmentToBackStack(Fragment fragment, int containerId, final String tag, boolean allowStateLoss) {
        // commit schedules the transaction asynchronously. commitAllowingStateLoss also commits
        // after state has been saved, without the exception that commit raises in that case.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.add(containerId, fragment, tag);
        // The entry is named with the tag so onBackPressed can find the fragment from the top
        // entry's name.
        transaction.addToBackStack(tag);

        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }

    /**
     * Adds a fragment to the container without adding it to the back stack.
     *
     * @param fragment         Fragment
     * @param containerId      id of the container view
     * @param tag              Fragment's Tag
     * @param allowStateLoss   whether to commit allowing state loss
     * @return the value returned by the commit
     */
    public int addFragment(Fragment fragment, int containerId, final String tag, boolean allowStateLoss) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.add(containerId, fragment, tag);

        // With no addToBackStack call, the value returned by either commit is negative.
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }

    public void addFragmentNow(Fragment fragment, int containerId, final String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.add(containerId, fragment, tag);
        // commitNow runs synchronously, so the fragment is added before this method returns.
        // commitNow does not allow a back stack entry, and none is added here.
        transaction.commitNow();
    }

}
