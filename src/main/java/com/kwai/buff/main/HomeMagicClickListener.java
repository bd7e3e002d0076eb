/*
 * Click listener that forwards each click, with its view, to HomeActivity.onMagicClick; create
 * returns it typed as a plain View.OnClickListener.
 */
package com.kwai.buff.main;

import android.view.View;

final class HomeMagicClickListener implements View.OnClickListener {

    private final HomeActivity activity;

    private HomeMagicClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(HomeActivity activity) {
        return new HomeMagicClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        activity.onMagicClick(view);
    }
}
