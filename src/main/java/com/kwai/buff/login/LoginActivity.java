/*
 * Shows the login-type selection screen as a full-screen activity that slides in from the bottom
 * and slides back out on finish. start() puts a FaceScoreData into the intent, and onCreate reads
 * it back and gives it to a new LoginTypeSelectFragment placed in the content view. Activity
 * results are forwarded to that fragment. A back press may be consumed by the top back-stack
 * fragment. A LoginFinishEvent delivered on the main thread closes the screen.
 */
package com.kwai.buff.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.kwai.buff.R;
import com.kwai.buff.model.LoginFinishEvent;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.kwai.buff.ui.basefragment.Toggleable;
import com.bralalin.api.dto.FaceScoreData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录界面
 */

public class LoginActivity extends BaseFragmentActivity {
    private LoginTypeSelectFragment loginFragment;

    @Override
    protected boolean isTransitionEnabled() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so that the bottom_out exit animation replaces the default
        // close transition.
        overridePendingTransition(0, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the bottom_in enter animation applies to this launch.
        overridePendingTransition(R.anim.bottom_in, 0);
        super.onCreate(savedInstanceState);
        // A ColorDrawable of 0 is fully transparent, so whatever lies beneath shows around the
        // fragment.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The key must match the one used in start(). If the extra is absent, data is null and is
        // passed on unchanged.
        FaceScoreData data = (FaceScoreData) getIntent().getSerializableExtra("EXTRA_FACE_SCORE_DATA");
        showLoginFragment(data);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // The press is consumed only when the newest back-stack entry's name is a tag of a
        // Toggleable fragment whose isEnabled() returns true. In every other case, including an
        // empty stack or a blank name, the activity finishes.
        if (fm.getBackStackEntryCount() > 0) {
            String topTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            if (!TextUtils.isEmpty(topTag)) {
                Fragment topFragment = fm.findFragmentByTag(topTag);
                if (topFragment != null && topFragment instanceof Toggleable) {
                    if (((Toggleable) topFragment).isEnabled()) {
                        return;
                    }
                }
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded without calling super so that the fragment's QQ flow receives the result.
        // loginFragment is always set in onCreate.
        loginFragment.onActivityResult(requestCode, resultCode, data);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final LoginFinishEvent event) {
        finish();
    }


    private void showLoginFragment(FaceScoreData faceScoreData) {
        loginFragment = new LoginTypeSelectFragment();
        loginFragment.setFaceScoreData(faceScoreData);
        addFragment(loginFragment, android.R.id.content, "LoginTypeSelectFragment", false);
    }

    /**
     * Launches the login screen carrying the face-score data that the fragment later sends with
     * the login request.
     */
    public static void start(Context context, FaceScoreData data) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("EXTRA_FACE_SCORE_DATA", data);
        context.startActivity(intent);
    }
}
