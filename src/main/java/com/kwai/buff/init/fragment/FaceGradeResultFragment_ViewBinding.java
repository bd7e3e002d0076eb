/*
 * Binds the result fragment's layout views into its fields and wires two click handlers, then
 * undoes all of it in unbind. The constructor looks up each id inside the source view and casts it
 * to the field's type; a missing required view makes binding fail. Two of the views also get
 * debounced listeners that call back into the fragment. References to those two views are kept so
 * that unbind can detach their listeners. unbind may run only once per binding, and a second call
 * throws.
 */
package com.kwai.buff.init.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.chat.commonview.baseview.BaseRecyclerView;
import com.kwai.chat.commonview.imageview.AlphaAnimatedImageView;
import com.kwai.chat.commonview.rippleview.RippleTextView;

public class FaceGradeResultFragment_ViewBinding implements Unbinder {
  private FaceGradeResultFragment target;

  /**
   * This field and loginEnterView exist only so unbind can remove the two listeners set in the
   * constructor.
   */
  private View shareTitleView;

  private View loginEnterView;

  /**
   * Must run on the UI thread. source is the view whose subtree holds every id used below, and any
   * one of them missing stops the binding with an exception.
   */
  @UiThread
  public FaceGradeResultFragment_ViewBinding(final FaceGradeResultFragment target, View source) {
    this.target = target;

    View view;
    target.mCloseBtn = Utils.findRequiredViewAsType(source, R.id.close_btn, "field 'mCloseBtn'", AlphaAnimatedImageView.class);
    target.mQRCodeView = Utils.findRequiredViewAsType(source, R.id.qr_code, "field 'mQRCodeView'", KwaiDraweeView.class);
    target.mFaceCount = Utils.findRequiredViewAsType(source, R.id.face_count, "field 'mFaceCount'", TextView.class);
    target.mFaceGrade = Utils.findRequiredViewAsType(source, R.id.face_grade, "field 'mFaceGrade'", TextView.class);
    target.mFaceAge = Utils.findRequiredViewAsType(source, R.id.face_age, "field 'mFaceAge'", TextView.class);
    target.mPassRuleTip = Utils.findRequiredViewAsType(source, R.id.pass_rule_tip, "field 'mPassRuleTip'", TextView.class);
    target.mButton = Utils.findRequiredViewAsType(source, R.id.button, "field 'mButton'", TextView.class);
    target.mShareButton = Utils.findRequiredViewAsType(source, R.id.share_btn, "field 'mShareButton'", TextView.class);
    // The login entry needs both a field and a click handler. It is found first as a plain View
    // and then cast, so the same view object receives the listener.
    view = Utils.findRequiredView(source, R.id.login_enter, "field 'mLoginEnter' and method 'onClickLoginEnter'");
    target.mLoginEnter = Utils.castView(view, R.id.login_enter, "field 'mLoginEnter'", TextView.class);
    loginEnterView = view;
    // DebouncingOnClickListener ignores clicks that arrive right after one it has handled, so
    // rapid taps run onClickLoginEnter only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLoginEnter();
      }
    });
    view = Utils.findRequiredView(source, R.id.share_title, "field 'mShareTitle' and method 'onClickTitleBar'");
    target.mShareTitle = Utils.castView(view, R.id.share_title, "field 'mShareTitle'", TextView.class);
    shareTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTitleBar();
      }
    });
    target.mShareRecyclerView = Utils.findRequiredViewAsType(source, R.id.share_recycler_view, "field 'mShareRecyclerView'", BaseRecyclerView.class);
    target.mAvatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatarView'", KwaiDraweeView.class);
    target.mShareArea = Utils.findRequiredViewAsType(source, R.id.share_area, "field 'mShareArea'", LinearLayout.class);
    target.mOpetationArea = Utils.findRequiredViewAsType(source, R.id.opeation_area, "field 'mOpetationArea'", LinearLayout.class);
    target.mContentArea = Utils.findRequiredViewAsType(source, R.id.content_area, "field 'mContentArea'", RelativeLayout.class);
    target.mRetestBtn = Utils.findRequiredViewAsType(source, R.id.retest_btn, "field 'mRetestBtn'", RippleTextView.class);
    target.vIncludeShareContainer = Utils.findRequiredViewAsType(source, R.id.ll_include_share_container, "field 'vIncludeShareContainer'", LinearLayout.class);
    target.vIncludeShareContent = Utils.findRequiredViewAsType(source, R.id.rv_include_share_content, "field 'vIncludeShareContent'", BaseRecyclerView.class);
    // No type is given here, so the field receives the view as a plain View.
    target.vIncludeShareCancel = Utils.findRequiredView(source, R.id.tv_include_share_cancel, "field 'vIncludeShareCancel'");
  }

  @CallSuper
  @Override
  public void unbind() {
    FaceGradeResultFragment target = this.target;
    // A null target means unbind has already run, which makes a second unbind an error rather than
    // a silent no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // This is cleared before the fields so the binding drops its own hold on the fragment.
    this.target = null;

    // Each field is nulled so the fragment stops referencing its views. Any use of these fields
    // after unbind sees null.
    target.mCloseBtn = null;
    target.mQRCodeView = null;
    target.mFaceCount = null;
    target.mFaceGrade = null;
    target.mFaceAge = null;
    target.mPassRuleTip = null;
    target.mButton = null;
    target.mShareButton = null;
    target.mLoginEnter = null;
    target.mShareTitle = null;
    target.mShareRecyclerView = null;
    target.mAvatarView = null;
    target.mShareArea = null;
    target.mOpetationArea = null;
    target.mContentArea = null;
    target.mRetestBtn = null;
    target.vIncludeShareContainer = null;
    target.vIncludeShareContent = null;
    target.vIncludeShareCancel = null;

    // Listeners were set only on these two views, so only they need detaching. This also drops the
    // anonymous listeners' references to the fragment.
    loginEnterView.setOnClickListener(null);
    loginEnterView = null;
    shareTitleView.setOnClickListener(null);
    shareTitleView = null;
  }
}
