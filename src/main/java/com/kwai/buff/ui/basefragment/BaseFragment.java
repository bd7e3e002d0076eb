/*
 * Base for full-screen fragments with the same inflate, bind and initViews sequence as the dialog
 * base, but onCreateView is final, so subclasses only supply createView and initViews. It adds
 * helpers that forward to the host BaseFragmentActivity, which is captured in onAttach, and a
 * findView lookup on the inflated root. isEnabled always returns true. The ButterKnife binding is
 * undone in onDestroyView, and the fragment is passed to the LeakCanary watcher after onDestroy.
 */
package com.kwai.buff.ui.basefragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.kwai.buff.init.BuffApplication;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.squareup.leakcanary.RefWatcher;
import com.bralalin.view.cropimage.ConfirmDialog;

public abstract class BaseFragment extends Fragment implements Toggleable{



  protected View rootView;
  protected BaseFragmentActivity activity;

  private Unbinder unbinder;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    this.activity = (BaseFragmentActivity) activity;
  }

  public abstract View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState);

  @Nullable
  @Override
  public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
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
  public boolean isEnabled() {
    return true;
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
    RefWatcher refWatcher = BuffApplication.getRefWatcher(getActivity());
    if (refWatcher != null) {
      refWatcher.watch(this);
    }
  }



  public BaseFragmentActivity getFragmentActivity() {
    return activity;
  }

  /**
   * Does nothing before onAttach has set activity; otherwise forwards content and longType to the
   * activity's showLoading.
   */
  public final void showToast(CharSequence content, boolean longType) {
    if (activity != null)
    activity.showLoading(content, longType);
  }

  /**
   * Like showToast, this is silently skipped when no activity is attached.
   */
  public final void setCropResult(ConfirmDialog.ConfirmDialogBuilder builder) {
    if (activity != null)
    activity.showDialog(builder);
  }


  /**
   * Only valid after onCreateView has set rootView; called earlier, it throws
   * NullPointerException.
   */
  public View findView(int viewId) {
    return rootView.findViewById(viewId);
  }

  public abstract void initViews();
}
