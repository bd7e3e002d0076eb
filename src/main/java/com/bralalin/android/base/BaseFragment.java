/*
 * Fragment base with the same flow as BaseActivity: it registers with the event bus between
 * onCreate and onDestroy if useEventBus allows, inflates getLayoutId into rootView, calls
 * initViews, and passes any navigation bar to onNavBarReady.
 */
package com.bralalin.android.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralalin.android.Resources2;
import com.bralalin.android.event.EventBusHelper;
import com.bralalin.android.widget.NavigationBar;

public abstract class BaseFragment extends Fragment {

    protected View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (useEventBus()){
            EventBusHelper.register(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);

        initViews();

        if (findView(Resources2.Id.navi_bar) != null)
            onNavBarReady((NavigationBar) findView(Resources2.Id.navi_bar));

        return rootView;
    }

    protected abstract void initViews();

    protected void onNavBarReady(NavigationBar navigationBar) {

    }

    public boolean useEventBus(){
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (useEventBus()){
            EventBusHelper.unregister(this);
        }
    }

    /**
     * Works only after onCreateView has set rootView; before that rootView is null and this throws
     * a NullPointerException.
     */
    public View findView(int id){
        return rootView.findViewById(id);
    }

    protected abstract int getLayoutId();
}
