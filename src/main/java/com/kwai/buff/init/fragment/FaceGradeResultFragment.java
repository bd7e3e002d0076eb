/*
 * Shows a face-score result from a FaceScoreData passed in through newInstance's arguments, and
 * lets the user continue, retake, log in or share a rendered result picture. initViews reads the
 * arguments and calls showResult, which picks one of two layouts by source: a QR-and-share layout,
 * or a pass/fail layout whose main button leads to profile completion, home, login or back.
 * Sharing goes through ShareAdapter: a click either saves the picture or calls a shareToX method,
 * which checks the target app, shows a loading dialog and renders the picture on the IO pool, then
 * posts the launch back to the main handler. renderShareImage blocks its worker thread while
 * captureView snapshots the card on the main thread, so it must be called only off the main
 * thread. The fragment registers on the event bus in onCreate and unregisters in onDestroy, so
 * onEvent can show a share-success toast.
 */
package com.kwai.buff.init.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;

import butterknife.BindView;
import butterknife.OnClick;

import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.debug.XActivity;
import com.kwai.buff.event.FinishFaceGradeEvent;
import com.kwai.buff.image.FrescoHelper;
import com.kwai.buff.init.activity.FaceGradeActivity;
import com.kwai.buff.login.LoginActivity;
import com.kwai.buff.main.HomeActivity;
import com.kwai.buff.meta.MetaInfoManager;
import com.kwai.buff.profile.ProfileCompleteActivity;
import com.kwai.buff.storage.StoragePaths;
import com.kwai.buff.ui.CustomTypefaceSpan;
import com.kwai.buff.ui.basefragment.BaseFragment;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.chat.commonview.baseview.BaseRecyclerView;
import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.commonview.imageview.AlphaAnimatedImageView;
import com.kwai.chat.commonview.rippleview.RippleTextView;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.threading.ThreadPools;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.imageoptions.ImageOptions;
import com.kwai.chat.components.statistics.StatisticsAgent;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.utils.DimensionUtils;
import com.kwai.chat.components.utils.FileUtils2;
import com.kwai.chat.components.utils.PreferenceUtils;
import com.kwai.chat.components.utils.StreamUtils;
import com.kwai.chat.components.utils.bitmap.BitmapUtils;
import com.kwai.chat.myswiperefresh.base.BaseRecyclerViewHolder;
import com.kwai.chat.share.data.PicInfo;
import com.kwai.chat.share.platform.qq.QQProxy;
import com.kwai.chat.share.platform.wb.WBProxy;
import com.kwai.chat.share.platform.wechat.WeChatShareHelper;
import com.kwai.chat.share.holder.IntHolder;
import com.bralalin.api.dto.FaceScoreData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FaceGradeResultFragment extends BaseFragment {

    @BindView(R.id.content_area)
    protected RelativeLayout mContentArea;

    @BindView(R.id.avatar)
    protected KwaiDraweeView mAvatarView;

    @BindView(R.id.face_age)
    protected TextView mFaceAge;

    @BindView(R.id.face_count)
    protected TextView mFaceCount;

    @BindView(R.id.face_grade)
    protected TextView mFaceGrade;

    /**
     * Shown by an animation only in the pass/fail layout; in the only-source layout it is set to
     * GONE.
     */
    @BindView(R.id.opeation_area)
    protected LinearLayout mOpetationArea;

    @BindView(R.id.pass_rule_tip)
    protected TextView mPassRuleTip;

    @BindView(R.id.button)
    protected TextView mButton;

    @BindView(R.id.login_enter)
    protected TextView mLoginEnter;

    @BindView(R.id.close_btn)
    protected AlphaAnimatedImageView mCloseBtn;

    @BindView(R.id.retest_btn)
    protected RippleTextView mRetestBtn;

    @BindView(R.id.share_area)
    protected LinearLayout mShareArea;

    @BindView(R.id.share_btn)
    protected TextView mShareButton;

    @BindView(R.id.share_title)
    protected TextView mShareTitle;

    @BindView(R.id.qr_code)
    protected KwaiDraweeView mQRCodeView;

    @BindView(R.id.share_recycler_view)
    protected BaseRecyclerView mShareRecyclerView;

    /**
     * Bottom share sheet. showShareArea shows the container and the cancel view hides it. Its list
     * is filled once by setupShareList.
     */
    @BindView(R.id.tv_include_share_cancel)
    View vIncludeShareCancel;
    @BindView(R.id.ll_include_share_container)
    LinearLayout vIncludeShareContainer;
    @BindView(R.id.rv_include_share_content)
    BaseRecyclerView vIncludeShareContent;

    /**
     * Loaded in the constructor of each instance; it styles both the grade number and the count
     * span in showResult.
     */
    private Typeface dinTypeface;

    /**
     * Set in initViews from the arguments. When it is null the screen pops itself and showResult
     * never runs, so later handlers can assume it is set.
     */
    private FaceScoreData faceScoreData;
    private String filePath;
    /**
     * Source tag from the arguments. FaceGradeActivity's isOnlySource and isCompleteInfoSource
     * checks on it choose the layout and where the enter button leads.
     */
    private String source;

    /**
     * State for the triple-tap detector in onClickTitleBar. A time of zero means no tap has
     * happened yet, so the very first tap always counts.
     */
    protected long lastTitleClickTime = 0L;
    protected int titleClickCount = 0;

    // Three quick taps on the title bar open the debug screen
    @OnClick(R.id.share_title)
    protected void onClickTitleBar() {
        long currentTime = System.currentTimeMillis();
        // A tap counts if it comes within 700 ms of the previous one or is the first ever. For
        // example, taps at 1000, 1500 and 1900 ms reach a count of 3 and open XActivity. A gap of
        // 700 ms or more resets the count to 0 without counting that tap, so three more quick taps
        // are then needed.
        if (currentTime - lastTitleClickTime < 700 || lastTitleClickTime == 0L) {
            titleClickCount++;
            if (titleClickCount >= 3) {
                Intent intent = new Intent(getActivity(), XActivity.class);
                startActivity(intent);
                titleClickCount = 0;
            }
        } else {
            titleClickCount = 0;
        }
        lastTitleClickTime = currentTime;
    }

    public FaceGradeResultFragment() {
        // Uses the global app context because a fragment has no activity while its constructor
        // runs. Each new instance reads the font file again.
        dinTypeface = Typeface.createFromAsset(GlobalContext.getAppContext().getAssets(),
                "fonts/DINPro-Bold.otf");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pairs with the unregister call in onDestroy; onEvent receives IntHolder events only
        // between the two calls.
        EventBusHelper.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    @OnClick(R.id.login_enter)
    protected void onClickLoginEnter() {
        LoginActivity.start(getFragmentActivity(), faceScoreData);
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_face_grade_result, container, false);
    }

    @Override
    public void initViews() {
        // These keys must match the ones newInstance writes. getArguments() is null for a fragment
        // built without arguments, so newInstance is the expected way to create this screen.
        faceScoreData = (FaceScoreData) getArguments().getSerializable("EXTRA_FACE_SCORE_DATA");
        if (faceScoreData == null) {
            // With no score data a toast is posted, and isEnabled is called only because it pops
            // this fragment off the back stack; its return value is not used.
            getFragmentActivity().postToast(getString(R.string.no_face_grade_data));
            isEnabled();
        } else {
            // filePath and source stay null in the no-data branch, which never reaches showResult.
            filePath = getArguments().getString("EXTRA_FILE_PATH");
            source = getArguments().getString("EXTRA_SOURCE");
            showResult();
        }
    }

    @Override
    public boolean isEnabled() {
        // Pops the back stack and returns true in both outcomes. popBackStack throws
        // IllegalStateException when the fragment manager refuses it, for example after the state
        // has been saved, and that case is caught and ignored.
        try {
            getFragmentActivity().getSupportFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            // ignore FragmentManager.popBackStack cannot be run
        }
        return true;
    }

    private void showResult() {
        // The card slides in with top_in over 350 ms. The listener sets the card GONE at the start
        // and VISIBLE at the end, so it is left visible once the animation ends.
        Animation anim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.top_in);
        anim.setDuration(350);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mContentArea.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mContentArea.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Cancels any animation still running on the card before the new one starts, so repeated
        // calls do not overlap.
        mContentArea.clearAnimation();
        mContentArea.startAnimation(anim);
        // Only-source layout: close finishes the activity, retest pops back, the QR code is loaded
        // and the inline share list is filled, while the pass/fail operation area stays hidden.
        if (FaceGradeActivity.isOnlySource(source)) {
            mCloseBtn.setImageResource(R.drawable.connect_close_tech);
            mCloseBtn.setOnClickListener(this::finishActivity);
            mQRCodeView.setVisibility(View.VISIBLE);
            ImageOptions imageOption = new ImageOptions();
            imageOption.backgroundScaleType = ScalingUtils.ScaleType.CENTER_CROP;
            // The QR code is loaded by its local path from MetaInfoManager; renderShareImage
            // decodes the same path when it builds the share picture.
            imageOption.cacheKey = MetaInfoManager.getInstance().getQrPath();
            FrescoHelper.loadImage(imageOption, mQRCodeView);

            mRetestBtn.setOnClickListener(this::goBack);
            mOpetationArea.setVisibility(View.GONE);

            LinearLayoutManager layout = new LinearLayoutManager(getFragmentActivity());
            layout.setOrientation(LinearLayoutManager.HORIZONTAL);
            mShareRecyclerView.setLayoutManager(layout);
            // This inline list keeps every target ShareAdapter found, including save and weibo,
            // unlike the bottom sheet built by setupShareList.
            mShareRecyclerView.setAdapter(new ShareAdapter(getFragmentActivity()));

            // The share area, close button and retest button slide in from the bottom together and
            // turn visible when the animation ends.
            anim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.bottom_in);
            anim.setDuration(350);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mShareArea.setVisibility(View.GONE);
                    mCloseBtn.setVisibility(View.GONE);
                    mRetestBtn.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mShareArea.setVisibility(View.VISIBLE);
                    mCloseBtn.setVisibility(View.VISIBLE);
                    mRetestBtn.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mShareArea.clearAnimation();
            mShareArea.startAnimation(anim);
        } else {
            // Pass/fail layout: the only-source controls are hidden first, and the operation area
            // slides in instead.
            mCloseBtn.setVisibility(View.GONE);
            mRetestBtn.setVisibility(View.GONE);
            mShareArea.setVisibility(View.GONE);
            anim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.bottom_in);
            anim.setDuration(350);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mOpetationArea.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mOpetationArea.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mOpetationArea.clearAnimation();
            mOpetationArea.startAnimation(anim);

            // On a pass the main button reads enter. It leads to profile completion for the
            // complete-info source and otherwise runs through openHomeOrProfile. The share button
            // opens the bottom sheet, and the login link is made invisible but keeps its space.
            if (faceScoreData.pass) {
                StatisticsAgent.onEvent("face_detect_pass");
                mPassRuleTip.setTextColor(getResources().getColor(R.color.white));
                mFaceGrade.setTextColor(getResources().getColor(R.color.face_tip_color));
                mLoginEnter.setVisibility(View.INVISIBLE);
                mShareButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.enter);
                if (FaceGradeActivity.isCompleteInfoSource(source)) {
                    mButton.setOnClickListener(this::openProfileComplete);
                } else {
                    mButton.setOnClickListener(this::openHomeOrProfile);
                }
                mShareButton.setOnClickListener(this::onClickShare);
                String tip = getString(R.string.detect_pass);
                mPassRuleTip.setText(tip);
            } else {
                // On a fail the main button retakes the photo by popping back. The tip shows the
                // required age and score from the data, and the login link is shown unless the
                // source is complete-info.
                StatisticsAgent.onEvent("face_detect_not_pass");
                mPassRuleTip.setTextColor(getResources().getColor(R.color.yellow_27));
                mFaceGrade.setTextColor(getResources().getColor(R.color.common_unread_background));
                mButton.setText(R.string.face_rephotograph);
                if (FaceGradeActivity.isCompleteInfoSource(source)) {
                    mLoginEnter.setVisibility(View.INVISIBLE);
                } else {
                    mLoginEnter.setVisibility(View.VISIBLE);
                }
                mButton.setOnClickListener(this::dismissBack);
                String tip = getString(R.string.face_pass_rule_tip, faceScoreData.passAge,
                        faceScoreData.passScore);
                mPassRuleTip.setText(tip);
            }
        }
        // Uses the tested face count when it is positive and a fixed fallback otherwise. %,d
        // groups digits with the default locale's separator, so 12643005 becomes 12,643,005 in an
        // English locale.
        String passCount = String.format("%,d", (faceScoreData.testedFaceCount > 0 ? faceScoreData.testedFaceCount : 12643005L));
        String tip = getString(R.string.face_count_tip, passCount);
        // The spans cover the first place the formatted count appears in the tip, so
        // face_count_tip must contain the count exactly. If it did not, indexOf would return -1
        // and setSpan would throw.
        int index = tip.indexOf(passCount);
        SpannableString spannableString = new SpannableString(tip);
        spannableString.setSpan(new CustomTypefaceSpan(dinTypeface), index, index + passCount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The true flag means 18 is read in dip rather than pixels.
        spannableString.setSpan(new AbsoluteSizeSpan(18, true), index, index + passCount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.login_type_color)),
                index, index + passCount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mFaceCount.setText(spannableString);
        mFaceGrade.setText(String.valueOf(faceScoreData.faceScore));
        mFaceGrade.setTypeface(dinTypeface);
        // A gender of true selects the female label and false the male one; the age is the second
        // format argument.
        mFaceAge.setText(getString(R.string.user_age_str_format, getString(faceScoreData.gender
                ? R.string.female : R.string.male), faceScoreData.age));

        // The cached copy for the same path is evicted from memory first, so a new photo saved
        // under an unchanged path is decoded again rather than shown from the earlier bitmap.
        ImageOptions imageOption = new ImageOptions();
        imageOption.backgroundScaleType = ScalingUtils.ScaleType.CENTER_CROP;
        imageOption.cacheKey = filePath;
        FrescoHelper.evictFromMemory(imageOption);
        FrescoHelper.loadImage(imageOption, mAvatarView);
    }

    /**
     * Bound as the close button's listener in the only-source layout. The view argument is unused
     * and is there only so the method fits View.OnClickListener.
     */
    final void finishActivity(View view) {
        getFragmentActivity().finish();
    }

    /**
     * Retest in the only-source layout returns to the previous fragment.
     */
    final void goBack(View view) {
        getFragmentActivity().getSupportFragmentManager().popBackStack();
    }

    final void openProfileComplete(View view) {
        ProfileCompleteActivity.start(getFragmentActivity(),
                faceScoreData, StoragePaths.TEMP_AVATAR_PATH);
    }

    /**
     * Three outcomes: a logged-in user with a complete profile goes home and FinishFaceGradeEvent
     * is posted; a logged-in user without one goes to profile completion with the temp avatar
     * path; anyone not logged in goes to login with the score data.
     */
    void openHomeOrProfile(View view) {
        if (AccountManager.getInstance().isLoggedIn()) {
            if (AccountManager.getInstance().isProfileComplete()) {
                HomeActivity.start(getFragmentActivity());
                // The face-score flow ends here: the screen under Home closes.
                EventBusHelper.post(new FinishFaceGradeEvent());
            } else {
                ProfileCompleteActivity.start(getFragmentActivity(),
                        faceScoreData, StoragePaths.TEMP_AVATAR_PATH);
            }
        } else {
            LoginActivity.start(getFragmentActivity(), faceScoreData);
        }
    }

    void onClickShare(View view) {
        showShareArea();
    }

    /**
     * Does the same back-stack pop as goBack; it serves the retake button after a failed result.
     */
    void dismissBack(View view) {
        getFragmentActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Shows the sheet, then fills its list on first use. The cancel listener is set again on each
     * call, which simply replaces the old one.
     */
    private void showShareArea() {
        vIncludeShareContainer.setVisibility(View.VISIBLE);
        setupShareList();
        vIncludeShareCancel.setOnClickListener(this::onClickHideShare);
    }

    void onClickHideShare(View view) {
        hideShareArea();
    }

    private void setupShareList() {
        // The adapter is built only once, so later openings keep the same list even if apps were
        // installed or removed in the meantime.
        if (vIncludeShareContent.getAdapter() == null) {
            vIncludeShareContent.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            vIncludeShareContent.setHasFixedSize(true);
            ShareAdapter shareAdapter = new ShareAdapter(getContext());
            // ArrayList.remove drops the first matching entry and does nothing when the entry is
            // absent. As a result neither weibo nor save appears in this sheet, and with none of
            // the share apps installed the list is empty.
            shareAdapter.getShareTargets().remove("weibo");
            shareAdapter.getShareTargets().remove("save");
            vIncludeShareContent.setAdapter(shareAdapter);
        }
    }

    private void hideShareArea() {
        vIncludeShareContainer.setVisibility(View.GONE);
    }

    /**
     * Writes the kept copy to the image directory and announces it to the media scanner.
     */
    private String createShareImage() {
        return renderShareImage(false);
    }

    // Draws the result card and the QR code into a 1080x1920 JPEG; returns its path, or null if it cannot be written
    private String renderShareImage(boolean isTemp) {
        // RGB_565 has no alpha channel, so the canvas starts opaque black. Everything after this
        // is placed in fixed pixel coordinates on a 1080 by 1920 page.
        Bitmap shareBitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.RGB_565);
        shareBitmap.eraseColor(Color.parseColor("#000000"));

        // The backgrounds come from assets, and the QR code is decoded from the path
        // MetaInfoManager gives; it is drawn only when that decode returns a bitmap.
        Bitmap shareImage = AppHelper.loadBitmapFromAssets(getFragmentActivity(), "share_bg.webp");
        Bitmap qrImage = AppHelper.loadBitmapFromAssets(getFragmentActivity(), "share_qr_bg.webp");
        Bitmap qrCodeImage = BitmapFactory.decodeFile(MetaInfoManager.getInstance().getQrPath());

        // The card view is captured on the main thread; this thread waits for the bitmap.
        FutureTask<Bitmap> captureTask = new FutureTask<>(() -> captureView(mContentArea));
        GlobalContext.getMainHandler().post(captureTask);
        Bitmap contectImage;
        try {
            // get blocks this thread until the main thread runs captureView. The main thread
            // cannot run the posted task while it is itself waiting here, so this method must stay
            // off the main thread. An interruption, or an exception inside captureView, makes the
            // method return null.
            contectImage = captureTask.get();
        } catch (InterruptedException | ExecutionException e) {
            Tracer.errorException(e);
            return null;
        }
        // The capture is drawn unscaled only at density 3.0; at any other density it first goes
        // through BitmapUtils.scaleBitmap.
        if (GlobalContext.getDensity() != 3.0f) {
            contectImage = BitmapUtils.scaleBitmap(contectImage, 1137);
        }

        Canvas canvas = new Canvas(shareBitmap);
        canvas.drawBitmap(shareImage, 0, 0, null);
        // Each layer is centred with (1080 - width) / 2. For example, a card 1000 pixels wide
        // starts at x 40, 100 pixels from the top. The QR background sits on the bottom edge, the
        // QR code 150 pixels below that background's top, and the tip's baseline on that top edge.
        canvas.drawBitmap(contectImage, (int) ((1080 - contectImage.getWidth()) / 2.0f), 100, null);
        canvas.drawBitmap(qrImage, (int) ((1080 - qrImage.getWidth()) / 2.0f), 1920 - qrImage.getHeight(), null);
        if (qrCodeImage != null) {
            canvas.drawBitmap(qrCodeImage, (int) ((1080 - qrCodeImage.getWidth()) / 2.0f), 1920 - qrImage.getHeight() + 150, null);
        }

        String tip = getResources().getString(R.string.face_share_qr_code_tip);
        Paint txtPaint = new Paint();
        txtPaint.setStrokeWidth(3);
        txtPaint.setTextSize(40);
        txtPaint.setColor(getResources().getColor(R.color.white));
        txtPaint.setTextAlign(Paint.Align.LEFT);
        Rect bounds = new Rect();
        // The measured bounds give the text width used for centring; with left alignment, the x
        // passed to drawText is where the text starts.
        txtPaint.getTextBounds(tip, 0, tip.length(), bounds);
        canvas.drawText(tip, (int) (((1080 - bounds.width()) / 2.0f)), 1920 - qrImage.getHeight(), txtPaint);

        // Temp renders for share apps go to face_share.jpg in the temp directory, and the kept
        // copy goes to face_grade.jpg. Each fixed name is overwritten by the next render of its
        // kind.
        String path = FileUtils2.getFile(AppHelper.getImageDir(), "face_grade.jpg");
        if (isTemp) {
            path = AppHelper.getTempImageDir() + "/face_share.jpg";
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // JPEG at quality 80. Only the kept copy is announced to the media scanner so gallery
            // apps list it; temp files are not announced.
            shareBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            if (!isTemp) {
                getFragmentActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(path))));
            }
            // The path is returned from inside try, but finally still closes the stream first. A
            // FileNotFoundException falls through to the null return.
            return path;
        } catch (FileNotFoundException e) {
            Tracer.errorException(e);
        } finally {
            StreamUtils.close(out);
        }
        return null;
    }

    /**
     * Stores the three values under the keys initViews reads back. Any of them may be null, but
     * null score data makes the screen pop itself.
     */
    public static FaceGradeResultFragment newInstance(FaceScoreData faceScoreData, String filePath, String source) {
        FaceGradeResultFragment fragment = new FaceGradeResultFragment();
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_FACE_SCORE_DATA", faceScoreData);
        args.putString("EXTRA_FILE_PATH", filePath);
        args.putString("EXTRA_SOURCE", source);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run on the main thread with the view already laid out, because a zero width or height
     * makes Bitmap.createBitmap throw. layout is called with the view's current bounds, then its
     * background and the view itself are drawn onto an ARGB_8888 bitmap of the view's size.
     */
    public static Bitmap captureView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        }
        view.draw(canvas);

        return returnedBitmap;
    }


    /**
     * Adapter over a list of target keys. Each item is a text view with a top icon chosen by its
     * key, and a single click handler serves all items by reading the key back from the view's
     * tag.
     */
    class ShareAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private ArrayList<String> shareTargets = new ArrayList<>();
        private Context context;

        /**
         * save is always first. The other keys follow in the order qq, qqzone, wechat, moment,
         * weibo, each added only if its app package is installed when the adapter is built.
         */
        public ShareAdapter(Context context) {
            this.context = context;
            this.shareTargets.add("save");
            if (PreferenceUtils.isAppInstalled("com.tencent.mobileqq", this.context)) {
                this.shareTargets.add("qq");
                this.shareTargets.add("qqzone");
            }
            if (PreferenceUtils.isAppInstalled("com.tencent.mm", this.context)) {
                this.shareTargets.add("wechat");
                this.shareTargets.add("moment");
            }
            if (PreferenceUtils.isAppInstalled("com.sina.weibo", this.context)) {
                this.shareTargets.add("weibo");
            }
        }

        /**
         * Returns the live list, not a copy, so setupShareList can remove entries before the
         * adapter is attached.
         */
        public ArrayList<String> getShareTargets() {
            return this.shareTargets;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Items are built in code rather than inflated, with 2 dp side padding, 12 dp top and
            // bottom padding and 12 dp text; the adapter itself is the click listener.
            BaseTextView itemView = new BaseTextView(this.context);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            itemView.setGravity(Gravity.CENTER);
            itemView.setPadding(DimensionUtils.dpToPx(this.context, 2.0f), DimensionUtils.dpToPx(this.context, 12.0f),
                    DimensionUtils.dpToPx(this.context, 2.0f), DimensionUtils.dpToPx(this.context, 12.0f));
            itemView.setTextColor(this.context.getResources().getColor(R.color.white_40_transparent));
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            itemView.setOnClickListener(this);
            return new BaseRecyclerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BaseRecyclerViewHolder itemHolder = (BaseRecyclerViewHolder) holder;
            // The tags are rewritten on every bind because holders are recycled; onClick relies on
            // tag_item_data holding the key for the item's current position.
            itemHolder.itemView.setTag(R.id.tag_item_position, Integer.valueOf(position));
            itemHolder.itemView.setTag(R.id.tag_view_holder, itemHolder);

            String target = this.shareTargets.get(position);
            itemHolder.itemView.setTag(R.id.tag_item_data, target);

            BaseTextView textView = (BaseTextView) itemHolder.itemView;
            if ("save".equals(target)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pop_share_save_phone, 0, 0);
            } else if ("moment".equals(target)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pop_share_moments, 0, 0);
            } else if ("wechat".equals(target)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pop_share_wechat, 0, 0);
            } else if ("qqzone".equals(target)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pop_share_qqzone, 0, 0);
            } else if ("weibo".equals(target)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pop_share_weibo, 0, 0);
            } else if ("qq".equals(target)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pop_share_qq, 0, 0);
            }
        }

        @Override
        public int getItemCount() {
            return this.shareTargets.size();
        }

        @Override
        public void onClick(View v) {
            // A key that matches no branch still logs the statistics event, with empty params, and
            // does nothing else.
            String shareType = (String) v.getTag(R.id.tag_item_data);
            HashMap<String, Object> params = new HashMap<>();
            if ("save".equals(shareType)) {
                params.put("share_type", "save");
                // Saving runs on the IO pool because renderShareImage blocks while waiting for the
                // main thread. The other targets do their own install check and move their work
                // off the main thread themselves.
                ThreadPools.submitIo(this::showSaveSuccess);
            } else if ("moment".equals(shareType)) {
                params.put("share_type", "moment");
                shareToMoments();
            } else if ("wechat".equals(shareType)) {
                params.put("share_type", "wechat");
                shareToWechat();
            } else if ("qqzone".equals(shareType)) {
                params.put("share_type", "qqzone");
                shareToQzone();
            } else if ("weibo".equals(shareType)) {
                params.put("share_type", "weibo");
                shareToWeibo();
            } else if ("qq".equals(shareType)) {
                shareToQq();
                params.put("share_type", "qq");
            }
            StatisticsAgent.onEvent("share_face_detect", params);
        }

        final void showSaveSuccess() {
            // The success toast is shown only when createShareImage returns a path.
            if (!TextUtils.isEmpty(createShareImage())) {
                getFragmentActivity().postToast(getString(R.string.save_image_success_tip));
            }
        }
    }

    /**
     * The install check is repeated because the app may be removed after the list was built. The
     * loading dialog shown here is hidden on the main thread, either by sendToQq or by
     * prepareQqShare's failure branch.
     */
    private void shareToQq() {
        if (PreferenceUtils.isAppInstalled("com.tencent.mobileqq", getFragmentActivity())) {
            getFragmentActivity().showLoading(getString(R.string.sharing), false);
            ThreadPools.submitIo(this::prepareQqShare);
        } else {
            getFragmentActivity().postToast(getString(R.string.no_app));
        }
    }

    /**
     * Runs on the IO pool. The share call is posted to the main handler because it touches the
     * activity and the UI. A null path only posts hiding the loading dialog.
     */
    final void prepareQqShare() {
        String path = renderShareImage(true);
        if (!TextUtils.isEmpty(path)) {
            PicInfo picInfo = new PicInfo();
            picInfo.setImageUrl(path);
            GlobalContext.getMainHandler().post(() -> sendToQq(picInfo));
        } else {
            GlobalContext.getMainHandler().post(() -> getFragmentActivity().hideLoading());
        }
    }

    /**
     * Runs on the main thread; it hides the loading dialog before handing the temp picture to
     * QQProxy.
     */
    void sendToQq(PicInfo picInfo) {
        getFragmentActivity().hideLoading();
        QQProxy.launchQQShare(picInfo, getActivity());
    }

    /**
     * Uses the same install check and the same render, post and hide steps as shareToQq, but ends
     * in QQProxy.launchQzoneShare.
     */
    private void shareToQzone() {
        if (PreferenceUtils.isAppInstalled("com.tencent.mobileqq", getFragmentActivity())) {
            getFragmentActivity().showLoading(getString(R.string.sharing), false);
            ThreadPools.submitIo(this::prepareQzoneShare);
        } else {
            getFragmentActivity().postToast(getString(R.string.no_app));
        }
    }

    /**
     * Renders the temp picture on the IO pool, then posts either sendToQzone or just hiding the
     * loading dialog, depending on whether a path came back.
     */
    final void prepareQzoneShare() {
        String path = renderShareImage(true);
        if (!TextUtils.isEmpty(path)) {
            PicInfo picInfo = new PicInfo();
            picInfo.setImageUrl(path);
            GlobalContext.getMainHandler().post(() -> sendToQzone(picInfo));
        } else {
            GlobalContext.getMainHandler().post(() -> getFragmentActivity().hideLoading());
        }
    }

    void sendToQzone(PicInfo picInfo) {
        getFragmentActivity().hideLoading();
        QQProxy.launchQzoneShare(picInfo, getActivity());
    }

    /**
     * Same flow as the QQ methods but checks the WeChat package; on success sendToWechat shares to
     * a chat session.
     */
    private void shareToWechat() {
        if (PreferenceUtils.isAppInstalled("com.tencent.mm", getFragmentActivity())) {
            getFragmentActivity().showLoading(getString(R.string.sharing), false);
            ThreadPools.submitIo(this::prepareWechatShare);
        } else {
            getFragmentActivity().postToast(getString(R.string.no_app));
        }
    }

    /**
     * If no path came back, only the loading dialog is hidden and no share is attempted.
     */
    final void prepareWechatShare() {
        String path = renderShareImage(true);
        if (!TextUtils.isEmpty(path)) {
            PicInfo picInfo = new PicInfo();
            picInfo.setImageUrl(path);
            GlobalContext.getMainHandler().post(() -> sendToWechat(picInfo));
        } else {
            GlobalContext.getMainHandler().post(() -> getFragmentActivity().hideLoading());
        }
    }

    /**
     * Shares to a chat session; sendToMoments uses the same helper but posts to the timeline.
     */
    void sendToWechat(PicInfo picInfo) {
        getFragmentActivity().hideLoading();
        WeChatShareHelper.getInstance(getActivity()).shareToSession(picInfo);
    }

    /**
     * Checks the same package as shareToWechat, since moments and wechat share one app.
     */
    private void shareToMoments() {
        if (PreferenceUtils.isAppInstalled("com.tencent.mm", getFragmentActivity())) {
            getFragmentActivity().showLoading(getString(R.string.sharing), false);
            ThreadPools.submitIo(this::prepareMomentsShare);
        } else {
            getFragmentActivity().postToast(getString(R.string.no_app));
        }
    }

    /**
     * Runs on the IO pool; the result is posted to the main handler, where sendToMoments hides the
     * dialog and shares to the timeline.
     */
    final void prepareMomentsShare() {
        String path = renderShareImage(true);
        if (!TextUtils.isEmpty(path)) {
            PicInfo picInfo = new PicInfo();
            picInfo.setImageUrl(path);
            GlobalContext.getMainHandler().post(() -> sendToMoments(picInfo));
        } else {
            GlobalContext.getMainHandler().post(() -> getFragmentActivity().hideLoading());
        }
    }

    void sendToMoments(PicInfo picInfo) {
        getFragmentActivity().hideLoading();
        WeChatShareHelper.getInstance(getActivity()).shareToTimeline(picInfo);
    }

    /**
     * Reached only from the inline list, because the bottom sheet removes weibo. The install check
     * and loading dialog follow the other targets.
     */
    private void shareToWeibo() {
        if (PreferenceUtils.isAppInstalled("com.sina.weibo", getFragmentActivity())) {
            getFragmentActivity().showLoading(getString(R.string.sharing), false);
            ThreadPools.submitIo(this::prepareWeiboShare);
        } else {
            getFragmentActivity().postToast(getString(R.string.no_app));
        }
    }

    /**
     * Like the other prepare methods, it renders a fresh temp picture on every call and overwrites
     * face_share.jpg.
     */
    final void prepareWeiboShare() {
        String path = renderShareImage(true);
        if (!TextUtils.isEmpty(path)) {
            PicInfo picInfo = new PicInfo();
            picInfo.setImageUrl(path);
            GlobalContext.getMainHandler().post(() -> sendToWeibo(picInfo));
        } else {
            GlobalContext.getMainHandler().post(() -> getFragmentActivity().hideLoading());
        }
    }

    void sendToWeibo(PicInfo picInfo) {
        getFragmentActivity().hideLoading();
        WBProxy.launchWeiboShare(picInfo, getActivity());
    }

    /**
     * Delivered on the main thread while the fragment is registered. Only an IntHolder whose value
     * is 1 produces the success toast; any other value, or null, is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntHolder intHolder) {
        if (intHolder != null && intHolder.value == 1) {
            getFragmentActivity().postToast(getString(R.string.share_success));
        }
    }
}
