/*
 * Runs phone login as a two-page pager that can't be swiped: page 0 takes the phone number and
 * page 1 the SMS code. Pages change only through IntStringPair events received on the main thread,
 * which also give the code page the number the code was sent to. The face score data from the
 * intent goes into the code fragment when it is created. A soft-keyboard monitor lifts the pager
 * above the keyboard while it shows, and when it closes hides the input and resets the margin.
 */
package com.kwai.buff.login.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.kwai.buff.R;
import com.kwai.buff.model.IntStringPair;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.kwai.chat.commonview.baseview.BaseViewPager;
import com.kwai.chat.components.utils.screen.ScreenHelper;
import com.kwai.chat.components.commonview.softkeyboard.SoftKeyboardMonitorView;
import com.bralalin.api.dto.FaceScoreData;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginPhoneActivity extends BaseFragmentActivity {
    @BindView(R.id.login_view_pager)
    BaseViewPager loginPager;

    private LoginPhoneInputFragment phoneFragment;
    private LoginCodeInputFragment codeFragment;

    private FragmentsAdapter pagerAdapter;

    private FaceScoreData faceScoreData;

    /**
     * Shared by reference with the adapter; its order, phone then code, fixes the page indexes
     * that onEvent uses.
     */
    private List<Fragment> fragments = new ArrayList<>();
    protected SoftKeyboardMonitorView keyboardHelper;

    protected SoftKeyboardMonitorView.SoftKeyboardChangeListener keyboardListener = new SoftKeyboardMonitorView.SoftKeyboardChangeListener() {

        @Override
        public void onSoftKeyboardChanged(boolean visible, int bottom) {
            // While the keyboard shows, the pager's bottom margin is set to the keyboard's
            // reported bottom so the inputs stay above it.
            if (!visible) {
                cancelToast();
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loginPager.getLayoutParams();
                lp.bottomMargin = bottom;
                loginPager.setLayoutParams(lp);
            }
        }
    };

    public static void start(Activity activity, FaceScoreData faceScoreData) {
        Intent intent = new Intent(activity, LoginPhoneActivity.class);
        // onCreate reads this key back with getSerializableExtra.
        intent.putExtra("EXTRA_FACE_SCORE_DATA", faceScoreData);
        activity.startActivity(intent);
    }

    private void cancelToast() {
        if (!isFinishing() && loginPager != null) {
            View view = getCurrentFocus();

            // Acts only when a view holds focus, since hiding the keyboard needs that view's
            // window token; otherwise the margin is left as it is.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loginPager.getLayoutParams();
                lp.bottomMargin = 0;
                loginPager.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_phone);
        ScreenHelper.init(this);

        // Null when the activity starts without the extra; the code fragment then sends a face
        // score of 0.
        faceScoreData = (FaceScoreData) getIntent().getSerializableExtra("EXTRA_FACE_SCORE_DATA");

        // Swiping is off, so the user moves between pages only through the events.
        loginPager.setScrollable(false);
        phoneFragment = new LoginPhoneInputFragment();
        codeFragment = new LoginCodeInputFragment(faceScoreData);
        fragments.add(phoneFragment);
        fragments.add(codeFragment);
        pagerAdapter = new FragmentsAdapter(getSupportFragmentManager(), fragments);
        loginPager.setAdapter(pagerAdapter);
        // The monitor is built once per instance, attached here and detached in onDestroy.
        if (keyboardHelper == null) {
            keyboardHelper = new SoftKeyboardMonitorView(this);
            keyboardHelper.setSoftKeyboardChangeListener(keyboardListener);
        }
        keyboardHelper.attach2();
    }

    private class FragmentsAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<>();

        public FragmentsAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        keyboardHelper.detach2();
    }

    // 1: code sent to the number in the event, show the code page; 2: back to the phone page
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntStringPair event) {
        if (event != null) {
            if (1 == event.code) {
                loginPager.setCurrentItem(1);
                codeFragment.onCodeSent(event.message);
            } else if (2 == event.code) {
                loginPager.setCurrentItem(0);
            } else if (3 == event.code) {

            }
        }
    }
}
