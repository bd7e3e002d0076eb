/*
 * Shows a full-screen splash image over an activity's content and later removes it. show adds the
 * fragment at once on android.R.id.content, and initViews decodes the splash drawable and sets it
 * as the view's background. dismiss takes the instance that show returned. Both static methods do
 * nothing when the activity is missing or finishing.
 */
package com.kwai.buff.init.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kwai.buff.R;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.kwai.buff.ui.basefragment.BaseFragment;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.utils.bitmap.BitmapUtils;

public class SplashFragment extends BaseFragment {


    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void initViews() {
        View buffImage = findView(R.id.splash);

        // The second argument is the screen's pixel count; for example, 1080 by 1920 gives
        // 2,073,600.
        Bitmap b = BitmapUtils.decodeResource(R.drawable.splash, GlobalContext.getScreenWidth() * GlobalContext.getScreenHeight(), getFragmentActivity());
        buffImage.setBackground(BitmapUtils.toDrawable(b));
    }



    public static SplashFragment show(BaseFragmentActivity activity) {
        // Returns null when the activity is null or finishing. dismiss accepts null, so its result
        // can be passed straight to dismiss.
        if ((activity != null) && !activity.isFinishing()) {
            SplashFragment fragment = new SplashFragment();
            activity.addFragmentNow(fragment, android.R.id.content, "SplashFragment");
            return fragment;
        }
        return null;
    }

    public static void dismiss(SplashFragment loadingFragment) {
        // Checks the fragment, its activity and the finishing state in that order, so a fragment
        // that is already detached is skipped rather than dereferenced.
        if ((loadingFragment != null) && (loadingFragment.getActivity()) != null && !loadingFragment.getActivity().isFinishing()) {
            FragmentManager fm = loadingFragment.getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(loadingFragment);
            // commitAllowingStateLoss lets the removal go ahead even after the activity has saved
            // its state, where commit would throw. The removal can then be lost if that state is
            // later restored.
            transaction.commitAllowingStateLoss();
        }
    }

}
