/*
 * Activity base that runs after the parent has set the layout: it registers with the event bus if
 * useEventBus is true, calls initViews, then passes the navigation bar to onNavBarReady when the
 * layout has one. The same useEventBus check also guards unregistration, so an override must
 * return the same value both times.
 */
package com.bralalin.android.base;

import android.os.Bundle;
import android.os.Handler;

import com.bralalin.android.Resources2;
import com.bralalin.android.event.EventBusHelper;
import com.bralalin.android.widget.NavigationBar;

public abstract class BaseActivity extends BaseFragmentActivity {
    private NavigationBar navBar;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // BaseFragmentActivity.onCreate has set the layout.
        super.onCreate(savedInstanceState);

        if (useEventBus()){
            EventBusHelper.register(this);
        }

        // Runs before the navigation bar lookup, so onNavBarReady has not run yet inside
        // initViews.
        initViews();

        navBar = ((NavigationBar)findViewById(Resources2.Id.navi_bar));
        if (navBar != null) {
            onNavBarReady(navBar);
        }

    }

    protected abstract void initViews();

    protected void onNavBarReady(NavigationBar navigationBar) {

    }

    public boolean useEventBus(){
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (useEventBus()){
            EventBusHelper.unregister(this);
        }
    }

    @Override
    protected abstract int getLayoutId();

}
