/*
 * Sets the content view from getLayoutId in onCreate and then calls onContentSet, so views can be
 * found in that hook.
 */
package com.bralalin.android.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class BaseFragmentActivity extends FragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        onContentSet();
    }

    protected void onContentSet() {

    }

    protected abstract int getLayoutId();
}
