/*
 * Click listener that forwards each click, with its view, to HomeActivity.onMakeCallClick; create
 * returns it typed as a plain View.OnClickListener.
 */
package com.kwai.buff.main;

import android.view.View;

final class HomeMakeCallClickListener implements View.OnClickListener {

    private final HomeActivity activity;

    private HomeMakeCallClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(HomeActivity activity) {
        return new HomeMakeCallClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        activity.onMakeCallClick(view);
    }
}
