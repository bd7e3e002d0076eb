package com.bralalin.main.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.kwai.buff.R;
import com.kwai.buff.model.IntHolder;
import com.kwai.chat.commonview.baseview.BaseViewPager;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.bralalin.android.util.DensityUtil;
import com.bralalin.prefs.PreferenceFlags;
import com.bralalin.setting.ProfileFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Bottom bar whose three buttons animate while the pager moves between page 0 and page 1. Every
 * constructor registers on the event bus, and release() is the only place that unregisters.
 */
public class BottomOperateLayout extends RelativeLayout {
    private Unbinder unbinder;
    @BindView(R.id.magic_img)
    ImageView mLeftView;
    /**
     * Static and shared by all instances; it is read only in initView, so changing it affects
     * layouts created afterwards.
     */
    @DrawableRes
    static int magicIconRes = R.drawable.connect_magic;
    @BindView(R.id.makeCall_img)
    ImageView mCenterView;
    @BindView(R.id.profile_img)
    ImageView mRightView;
    @BindView(R.id.profile_unread)
    TextView mRightNewView;
    public BottomOperateLayout(Context context) {
        super(context);
        initView(context);
    }
    public BottomOperateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    public BottomOperateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @BindView(R.id.iv_hint_message)
    TextView mHintMessage;

    private BaseViewPager viewPager;
    private LayerDrawable rightDrawable;
    private LayerDrawable centerDrawable;
    private boolean rightVisible = true;

    /**
     * Read once per instance; dismissHint() is what clears it.
     */
    private boolean showHint = PreferenceFlags.isFirstMatchFragmentEnter();

    /**
     * After this the bound views are null, so no other method may be called. A second call throws
     * IllegalStateException from the binding's unbind().
     */
    public void release() {
        EventBusHelper.unregister(this);
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    private void initView(Context context) {
        EventBusHelper.register(this);
        LayoutInflater.from(context).inflate(R.layout.layout_bottom_operate, this);
        unbinder = ButterKnife.bind(this);

        mLeftView.setImageResource(magicIconRes);

        // In both drawables layer 0 is the unselected icon and layer 1 the selected one; the alpha
        // setters cross-fade them.
        rightDrawable = new LayerDrawable(new Drawable[] {
                getResources().getDrawable(R.drawable.connect_tab_me),
                getResources().getDrawable(R.drawable.tabbar_me_pressed)
        });
        centerDrawable = new LayerDrawable(new Drawable[] {
                getResources().getDrawable(R.drawable.connect_btn_scan),
                getResources().getDrawable(R.drawable.tabbar_chat_normal)
        });

        mRightView.setImageDrawable(rightDrawable);
        mCenterView.setImageDrawable(centerDrawable);
        // Start in the page 0 state: unselected layer opaque, selected layer hidden.
        setRightAlpha(255, 0);
        setCenterAlpha(255, 0);
        setHintVisible(true);

        // Pivots need measured sizes, so they are set on the first pre-draw, and the listener
        // removes itself so this runs once. Pivot at bottom centre makes scaling shrink toward the
        // bottom edge. Returning false cancels that one frame.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                mCenterView.setPivotX((float) (mCenterView.getWidth() * 0.5));
                mCenterView.setPivotY(mCenterView.getHeight());
                mLeftView.setPivotX((float) (mLeftView.getWidth() * 0.5));
                mLeftView.setPivotY(mLeftView.getHeight());
                mRightView.setPivotX((float) (mRightView.getWidth() * 0.5));
                mRightView.setPivotY(mRightView.getHeight());
                return false;
            }
        });
    }

    public void setOnMakeCallClickListener(View.OnClickListener onClickListener) {
        mCenterView.setOnClickListener(onClickListener);
    }

    public void setOnMagicClickListener(View.OnClickListener onClickListener) {
        mLeftView.setOnClickListener(onClickListener);
    }

    public void setOnProfileClickListener(View.OnClickListener onClickListener) {
        mRightView.setOnClickListener(onClickListener);
    }

    /**
     * A null pager is ignored. Listeners are only added, never removed, so each call adds five
     * more.
     */
    public void setViewPager(BaseViewPager viewPager) {
        if (viewPager != null) {
            this.viewPager = viewPager;
            viewPager.addOnPageChangeListener(new MagicPageListener());
            viewPager.addOnPageChangeListener(new MakeCallPageListener());
            viewPager.addOnPageChangeListener(new ProfileButtonPageListener());
            viewPager.addOnPageChangeListener(new ProfileBadgePageListener());
            viewPager.addOnPageChangeListener(new HintPageListener());
        }
    }

    /**
     * Persists the flag only the first time; it does not hide the hint view, which needs
     * setHintVisible.
     */
    public void dismissHint() {
        if(showHint) {
            PreferenceFlags.markMatchFragmentEntered();
        }
        showHint = false;
    }

    /**
     * The hint shows only when asked for and showHint is still true.
     */
    public void setHintVisible(boolean visible) {
        mHintMessage.setVisibility(visible && showHint ? VISIBLE : GONE);
    }

    /**
     * rightVisible lets onEvent avoid showing the badge while the right button is hidden.
     */
    public void setButtonsVisible(boolean left, boolean center, boolean right) {
        mLeftView.setVisibility(left ? VISIBLE : GONE);
        mCenterView.setVisibility(center ? VISIBLE : GONE);
        mRightView.setVisibility(right ? VISIBLE : GONE);
        // The badge shows only when the right button is visible and the count is positive.
        mRightNewView.setVisibility(right && ProfileFragment.getQqCount() > 0 ? VISIBLE : GONE);
        mLeftView.setEnabled(left);
        mCenterView.setEnabled(center);
        mRightView.setEnabled(right);
        mRightNewView.setEnabled(right);
        rightVisible = right;
    }

    public boolean isMakeCallVisible() {
        return mCenterView.getVisibility() == VISIBLE;
    }

    private void setRightAlpha(int unselected, int selcted) {
        rightDrawable.getDrawable(0).setAlpha(unselected);
        rightDrawable.getDrawable(1).setAlpha(selcted);
        mRightView.invalidate();
    }

    private void setCenterAlpha(int unselected, int selcted) {
        centerDrawable.getDrawable(0).setAlpha(unselected);
        centerDrawable.getDrawable(1).setAlpha(selcted);
        mCenterView.invalidate();
    }

    /**
     * The new layers do not inherit alpha from earlier setCenterAlpha calls; they keep their own
     * until the next call.
     */
    public void setCenterIcon(int icon) {
        centerDrawable = new LayerDrawable(new Drawable[] {
                getResources().getDrawable(icon),
                getResources().getDrawable(R.drawable.tabbar_chat_normal)
        });
        mCenterView.setImageDrawable(centerDrawable);
    }

    public void setMagicIcon(int icon) {
        mLeftView.setImageResource(icon);
    }

    /**
     * Affects only layouts created afterwards; use setMagicIcon for an existing one.
     */
    public static void setMagicIconRes(@DrawableRes int magicIconRes) {
        BottomOperateLayout.magicIconRes = magicIconRes;
    }

    /**
     * Progress runs from 0 on page 0 to 1 on page 1. Other pages leave the current state as it is.
     */
    private abstract class PageScrollListener implements ViewPager.OnPageChangeListener {
        private boolean scrolling = false;
        private int currentPage = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Offsets are forwarded only while the pager is between page 0 and page 1.
            if (scrolling && position == 0) {
                onPageProgress(positionOffset, true);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            // A page change without a drag jumps straight to the end state.
            if (!scrolling) {
                if (position == 0) {
                    onPageReset();
                } else if (position == 1) {
                    onPageProgress(1, false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                scrolling = true;
            } else if (state == ViewPager.SCROLL_STATE_SETTLING
                    && (viewPager.getCurrentItem() == 0 || currentPage == 0)) {
                scrolling = true;
            }

            // When a scroll ends, snap to the exact end state, since the last offset may not be
            // exactly 0 or 1.
            if (scrolling && state == ViewPager.SCROLL_STATE_IDLE) {
                scrolling = false;
                if (currentPage == 0) {
                    onPageReset();
                } else if (currentPage == 1) {
                    onPageProgress(1, false);
                }
            }
        }

        protected abstract void onPageReset();
        protected abstract void onPageProgress(float progress, boolean setCurrent);
    }

    private class MakeCallPageListener extends PageScrollListener {
        private void applyProgress(float progress) {
            // With a 1080 px screen at density 3, 115dp is 345 px, so at progress 1 the button is
            // at 345 - 540 = -195 px. Scale goes from 1 to 0.55.
            mCenterView.setTranslationX(
                    (DensityUtil.dp2px(115) - GlobalContext.getScreenWidth() / 2) * progress);
            mCenterView.setScaleX((float) (1 - progress * 0.45));
            mCenterView.setScaleY((float) (1 - progress * 0.45));
            // The unselected layer is gone by progress 0.5, e.g. 0.25 gives 127, while the
            // selected layer rises linearly, 0.25 giving 63.
            int alphaUnselected = (int) (Math.max(0, 1 - 2 * progress) * 255);
            int alphaSelected = (int) (255 * progress);
            setCenterAlpha(alphaUnselected, alphaSelected);
        }

        @Override
        protected void onPageReset() {
            applyProgress(0f);
        }

        @Override
        protected void onPageProgress(float progress, boolean setCurrent) {
            applyProgress(progress);
        }
    }

    private class MagicPageListener extends PageScrollListener {
        private void moveLeftButton(float progress) {
            // Slides 75dp left, shrinks to 0.88 and is fully faded by progress 0.5.
            mLeftView.setTranslationX(DensityUtil.dp2px(-75) * progress);
            mLeftView.setScaleX((float) (1 - progress * 0.12));
            mLeftView.setScaleY((float) (1 - progress * 0.12));
            mLeftView.setAlpha(Math.max(0, 1 - 2 * progress));

            // GONE only at exactly 1, so it takes no clicks once page 1 is reached.
            if(progress == 1) {
                mLeftView.setVisibility(GONE);
            } else {
                mLeftView.setVisibility(VISIBLE);
            }
        }
        @Override
        protected void onPageReset() {
            moveLeftButton(0f);
        }

        @Override
        protected void onPageProgress(float progress, boolean setCurrent) {
            moveLeftButton(progress);
        }
    }

    private class ProfileBadgePageListener extends PageScrollListener {
        private void moveRightBadge(float progress) {
            // Moves 1dp further left than the button's 75dp and 1dp down.
            mRightNewView.setTranslationX(-DensityUtil.dp2px(76) * progress);
            mRightNewView.setTranslationY(DensityUtil.dp2px(1) * progress);
        }
        @Override
        protected void onPageReset() {
            moveRightBadge(0f);
        }

        @Override
        protected void onPageProgress(float progress, boolean setCurrent) {
            moveRightBadge(progress);
        }
    }

    private class ProfileButtonPageListener extends PageScrollListener {
        private void moveRightButton(float progress) {
            mRightView.setTranslationX(-DensityUtil.dp2px(75) * progress);
            mRightView.setScaleX((float) (1 - progress * 0.12));
            mRightView.setScaleY((float) (1 - progress * 0.12));
        }
        @Override
        protected void onPageReset() {
            moveRightButton(0f);
            // The reset also restores the icon alpha, because onPageProgress changes it.
            setRightAlpha(255, 0);
        }

        @Override
        protected void onPageProgress(float progress, boolean setCurrent) {
            moveRightButton(progress);
            int alphaUnselected = (int) (Math.max(0, 1 - 2 * progress) * 255);
            int alphaSelected = (int) (255 * progress);
            setRightAlpha(alphaUnselected, alphaSelected);
        }
    }

    private class HintPageListener extends PageScrollListener {

        @Override
        protected void onPageReset() {
            // Shows again on page 0 only if showHint is still true.
            setHintVisible(true);
        }

        @Override
        protected void onPageProgress(float progress, boolean setCurrent) {
            // Any progress, including 0 during a drag, hides the hint.
            setHintVisible(false);
        }
    }

    /**
     * Delivered on the main thread. A null holder is ignored. The text is updated even while the
     * right button is hidden, but it becomes visible only when rightVisible is true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntHolder count) {
        if (count != null) {
            if (count.count > 0) {
                if(rightVisible) {
                    mRightNewView.setVisibility(VISIBLE);
                }
                mRightNewView.setText(String.valueOf(count.count));
            } else {
                mRightNewView.setVisibility(GONE);
            }
        }
    }
}
