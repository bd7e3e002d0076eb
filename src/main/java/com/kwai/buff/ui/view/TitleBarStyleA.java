/*
 * Title bar that inflates title_bar_style_a into itself and exposes its title text, left image
 * button and right text button. Every constructor has ButterKnife fill the three fields right
 * after inflation.
 */
package com.kwai.buff.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kwai.buff.R;
import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.commonview.imageview.AlphaAnimatedImageView;
import com.kwai.chat.commonview.textview.AlphaAnimatedTextView;

public class TitleBarStyleA extends RelativeLayout {

  /**
   * Package-private so the generated binding class can assign them.
   */
  @BindView(R.id.title) BaseTextView titleView;
  @BindView(R.id.left_iv_btn) AlphaAnimatedImageView leftImageView;
  @BindView(R.id.right_tv_btn) AlphaAnimatedTextView rightTextView;

  public TitleBarStyleA(Context context) {
    super(context);
    initView();
  }

  public TitleBarStyleA(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public TitleBarStyleA(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView();
  }

  /**
   * Inflation must come first, because binding looks up the three ids inside this view and fails
   * if any is missing.
   */
  private void initView(){
    inflate(getContext(), R.layout.title_bar_style_a, this);
    ButterKnife.bind(this,this);
  }

  public TextView getTitleView(){
    return titleView;
  }

  public ImageView getLeftBtnView(){
    return leftImageView;
  }

  public TextView getRightBtnView(){
    return rightTextView;
  }

}
