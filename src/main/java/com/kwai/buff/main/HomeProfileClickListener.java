/*
 * Click listener that forwards each click, with its view, to HomeActivity.onProfileClick; create
 * returns it typed as a plain View.OnClickListener.
 */
package com.kwai.buff.main;

import android.view.View;

final class HomeProfileClickListener implements View.OnClickListener {

    private final HomeActivity activity;

    private HomeProfileClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(HomeActivity activity) {
        return new HomeProfileClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        activity.onProfileClick(view);
    }
}
