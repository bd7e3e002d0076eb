/*
 * Click listener that forwards each click, with its view, to HomeActivity.onFaceDetectClick;
 * create returns it typed as a plain View.OnClickListener.
 */
package com.kwai.buff.main;

import android.view.View;

final class HomeFaceDetectClickListener implements View.OnClickListener {

    private final HomeActivity activity;

    private HomeFaceDetectClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(HomeActivity activity) {
        return new HomeFaceDetectClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        activity.onFaceDetectClick(view);
    }
}
