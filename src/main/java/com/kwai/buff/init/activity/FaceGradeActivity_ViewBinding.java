/*
 * Looks up the five views FaceGradeActivity uses by id in the source view and assigns them to its
 * fields with the expected types. findRequiredViewAsType fails at bind time if a view is missing
 * or of the wrong type. unbind nulls every field and drops the target, so the activity must not
 * touch these views afterwards.
 */
package com.kwai.buff.init.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.bralalin.main.view.FaceScanView2;

public class FaceGradeActivity_ViewBinding implements Unbinder {
  private FaceGradeActivity target;

  @UiThread
  public FaceGradeActivity_ViewBinding(FaceGradeActivity target, View source) {
    this.target = target;

    target.mPreviewLayout = Utils.findRequiredViewAsType(source, R.id.preview_container, "field 'mPreviewLayout'", FrameLayout.class);
    target.mFaceScan = Utils.findRequiredViewAsType(source, R.id.face_scan_view, "field 'mFaceScan'", FaceScanView2.class);
    target.mFaceImage = Utils.findRequiredViewAsType(source, R.id.face_img, "field 'mFaceImage'", ImageView.class);
    target.mFaceFrame = Utils.findRequiredViewAsType(source, R.id.face_frame, "field 'mFaceFrame'", ImageView.class);
    target.mCheckTips = Utils.findRequiredViewAsType(source, R.id.check_tips, "field 'mCheckTips'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FaceGradeActivity target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPreviewLayout = null;
    target.mFaceScan = null;
    target.mFaceImage = null;
    target.mFaceFrame = null;
    target.mCheckTips = null;
  }
}
