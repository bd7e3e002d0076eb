/*
 * Base for dialog fragments that inflate their own content: onCreateView asks the subclass for a
 * view through createView, makes it clickable, binds ButterKnife fields to it and then calls
 * initViews, so bound fields are ready inside initViews. The binding is released in onDestroyView,
 * and after onDestroy the fragment is handed to the LeakCanary watcher when one exists. The host
 * activity must be a BaseFragmentActivity. isEnabled from Toggleable is not implemented here, so
 * concrete subclasses must supply it.
 */
package com.kwai.buff.ui.basefragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.kwai.buff.init.BuffApplication;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.squareup.leakcanary.RefWatcher;

public abstract class BaseDialogFragment extends DialogFragment implements Toggleable{


  protected Unbinder unbinder;
  protected View rootView;
  protected BaseFragmentActivity activity;


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The cast throws ClassCastException if the host is any other activity type.
    this.activity = (BaseFragmentActivity) activity;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    rootView = createView(inflater, container, savedInstanceState);
    if (rootView != null) {
      rootView.setClickable(true);//防止事件穿透
    }
    unbinder = ButterKnife.bind(this, rootView);


    initViews();

    return rootView;
  }


  @Override
  public void onResume() {
    super.onResume();


  }

  @Override
  public void onPause() {
    super.onPause();



  }

  @Override
  public void onHiddenChanged(boolean isHidden) {
    super.onHiddenChanged(isHidden);


  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (unbinder != null) {
      unbinder.unbind();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // When getRefWatcher gives null, leak watching is skipped.
    RefWatcher refWatcher = BuffApplication.getRefWatcher(getActivity());
    if (refWatcher != null) {
      refWatcher.watch(this);
    }

  }


  public abstract View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState);

  public abstract void initViews();
}
