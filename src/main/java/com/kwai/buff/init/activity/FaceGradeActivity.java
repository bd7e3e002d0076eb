/*
 * Runs a face-scoring screen. A camera preview fragment sends face detections to onFaceDataReady,
 * which checks the face's pose and position against an on-screen frame and runs a short countdown
 * while the face stays valid. It then reads pixels with glReadPixels into a bitmap and posts it
 * for processing. Processing crops an avatar and a scaled face image, writes both to temporary
 * files and uploads the face through UserApi.scoreFace; the result opens in a back-stack fragment.
 * Shared flags (faceCaptured, countdownFinished, countdownPosted, traceDataLoaded, and
 * splashFragment being non-null) gate each frame, and event-bus events dismiss the splash, mark
 * tracking data as loaded or close the screen.
 */
package com.kwai.buff.init.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.kwai.buff.R;
import com.kwai.buff.event.FinishFaceGradeEvent;
import com.kwai.buff.event.HideSplashEvent;
import com.kwai.buff.event.LoadTraceDataEvent;
import com.kwai.buff.event.TraceDataLoadedEvent;
import com.kwai.buff.init.fragment.FaceGradeResultFragment;
import com.kwai.buff.init.fragment.SplashFragment;
import com.kwai.buff.model.FirstFrameEvent;
import com.kwai.buff.storage.StoragePaths;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.kwai.buff.ui.basefragment.BasePreviewFragment;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.statistics.StatisticsAgent;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.utils.StreamUtils;
import com.kwai.chat.components.utils.bitmap.BitmapUtils;
import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;
import com.bralalin.api.UserApi;
import com.bralalin.api.dto.FaceScoreData;
import com.bralalin.main.view.FaceScanView2;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FaceGradeActivity extends BaseFragmentActivity implements BasePreviewFragment.FaceDataListener {
    @BindView(R.id.preview_container) FrameLayout mPreviewLayout;
    @BindView(R.id.face_scan_view) FaceScanView2 mFaceScan;
    @BindView(R.id.face_img) ImageView mFaceImage;
    @BindView(R.id.face_frame) ImageView mFaceFrame;
    @BindView(R.id.check_tips) TextView mCheckTips;

    private String sourceType;
    private BasePreviewFragment previewFragment = null;
    private SplashFragment splashFragment;

    private boolean faceCaptured = false;
    private boolean traceDataLoaded = true;
    private boolean showSplash = true;

    private boolean previewStarted = false;

    /**
     * Frame area in screen pixels: 15% to 85% of the screen width across, and 21.7% to 86% of the
     * longest screen side down. For example, a 1080x1920 screen gives left 162, top 416.64, right
     * 918 and bottom 1651.2; checkFaceValid compares preview-mapped face rectangles against it.
     */
    private RectF frameRect = new RectF(GlobalContext.getScreenWidth() * 0.15f, GlobalContext.getMaxScreenSide() * 0.217f, GlobalContext.getScreenWidth() * 0.85f, GlobalContext.getMaxScreenSide() * 0.86f);

    /**
     * Steps left before capture. Starting at 2, the tip shows 2, then 1 after 500 ms, and another
     * 500 ms later countdownFinished is set, so a face must stay valid for about one second.
     */
    private int countdown = 2;
    private boolean countdownFinished = false;
    /**
     * Set when the first countdown run is posted. countdown stays at 2 until that run executes, so
     * without this flag every valid frame in between would post another chain.
     */
    private boolean countdownPosted = false;
    /**
     * Each run shows the current number and reposts itself after 500 ms until countdown reaches 0;
     * the final run only sets the flag and the testing tip.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                mCheckTips.setText(getString(R.string.face_test_countdown, countdown));
                countdown--;
                getHandler().postDelayed(countdownRunnable, 500);
            } else {
                countdownFinished = true;
                mCheckTips.setText(getString(R.string.face_testing));
            }
        }
    };

    /**
     * Restores the start value and removes any pending run, so an old chain cannot keep
     * decrementing after a reset; clearing both flags lets the next valid face start a fresh
     * countdown.
     */
    private void resetCountdown() {
        countdown = 2;
        getHandler().removeCallbacks(countdownRunnable);
        countdownFinished = false;
        countdownPosted = false;
    }

    @Override
    protected boolean isTransitionEnabled() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Exit slides out through bottom_out, pairing with the bottom_in enter set in onCreate.
        overridePendingTransition(0, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.bottom_in, 0);
        super.onCreate(savedInstanceState);

        // Keeps the display awake while the user holds still for the scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before the showSplash check below, because the extra decides whether the
        // preview is built now or after the window gains focus.
        parseIntent(getIntent());

        setContentView(R.layout.activity_face_grade);
        // With a splash, the permission request and preview wait for onWindowFocusChanged. Without
        // one they happen here, and cancelToast sets previewStarted, so the focus handler will not
        // add a second preview.
        if (showSplash) {
            splashFragment = SplashFragment.show(this);
        } else {
            requestCameraPermission();
            cancelToast();
        }

        StatisticsAgent.onEvent("face_detect");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only sourceType and showSplash are refreshed; the splash-or-preview choice made in
        // onCreate is not redone.
        parseIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Tracer.verbose("FaceGradeActivity, onWindowFocusChanged");

        // previewStarted makes this block run at most once per activity instance.
        if (hasFocus && !previewStarted) {
            previewStarted = true;
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    requestCameraPermission();
                    cancelToast();
                    // The nested post sends LoadTraceDataEvent one handler pass after the preview
                    // fragment has been added.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            EventBusHelper.post(new LoadTraceDataEvent());
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // previewFragment stays null until cancelToast has run.
        if (previewFragment != null) {
            previewFragment.resetFilter();
        }
        // Both resume and pause reset the countdown and restore the first tip, so a countdown
        // never carries across a pause.
        resetCountdown();
        mCheckTips.setText(R.string.face_check_tip);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Tracer.verbose("FaceGradeActivity, onPause");

        resetCountdown();
        mCheckTips.setText(R.string.face_check_tip);
    }

    @Override
    public void onBackStackChanged() {
        // An empty back stack means the result fragment was popped: the frame comes back and
        // capture is re-armed. Otherwise the frame hides and faceCaptured blocks new captures.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showFaceFrame();
        } else {
            hideFaceFrame();
        }
    }

    /**
     * A null intent keeps the previous values; a missing splash extra defaults to true.
     */
    protected void parseIntent(Intent intent) {
        if (intent != null) {
            sourceType = intent.getStringExtra("EXTRA_SOURCE");
            showSplash = intent.getBooleanExtra("EXTRA_SHOW_SPLASH", true);
        }
    }

    /**
     * Builds the preview, masking it only when no splash is shown, and registers this activity for
     * face data. A sticky TraceDataLoadedEvent means tracking data is already loaded; otherwise
     * frames are ignored and the loading tip stays until onEvent(TraceDataLoadedEvent).
     */
    protected void cancelToast() {
        previewStarted = true;

        previewFragment = new BasePreviewFragment();
        previewFragment.setMaskEnabled(!showSplash);
        previewFragment.setFaceDataListener(this);
        previewFragment.resetFilter();
        addFragment(previewFragment, R.id.preview_container, "BasePreviewFragment", false);

        traceDataLoaded = (EventBusHelper.getStickyEvent(TraceDataLoadedEvent.class) != null);
        if (!traceDataLoaded) {
            mCheckTips.setText(R.string.face_trace_data_loading);
        }
    }

    void showFaceScoreResult(final FaceScoreData data) {
        Tracer.verbose("FaceGradeActivity, showFaceScoreResult");

        // Passes the score, the path of the uploaded face image and the launch source. Adding to
        // the back stack over android.R.id.content makes back return to the scan through
        // onBackStackChanged.
        FaceGradeResultFragment fragment = FaceGradeResultFragment.newInstance(data, StoragePaths.TEMP_FACE_PATH, sourceType);
        addFragmentToBackStack(fragment, android.R.id.content, "FaceGradeResultFragment", true);
    }

    private void showFaceFrame() {
        // Does nothing if the views are not bound. Otherwise it hides the last captured image and
        // landmark overlay and clears faceCaptured so scanning starts over.
        if (mFaceFrame != null) {
            mFaceImage.setVisibility(View.GONE);
            mFaceScan.setVisibility(View.GONE);
            mFaceScan.clearAnimation();

            mFaceFrame.clearAnimation();
            mFaceFrame.setVisibility(View.VISIBLE);

            mCheckTips.setVisibility(View.VISIBLE);

            faceCaptured = false;
            resetCountdown();
            mCheckTips.setText(R.string.face_check_tip);
        }
    }

    private void hideFaceFrame() {
        if (mFaceFrame != null) {
            // Fades the frame out over 300 ms and sets it GONE when the animation ends.
            Animation alphaOut = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
            alphaOut.setDuration(300);
            alphaOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFaceFrame.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mFaceFrame.clearAnimation();
            mFaceFrame.startAnimation(alphaOut);

            mCheckTips.setVisibility(View.GONE);

            // Keeps onFaceDataReady from capturing while the result is on screen.
            faceCaptured = true;
            resetCountdown();
            mCheckTips.setText(R.string.face_check_tip);
        }
    }

    @Override
    public void onFaceDataReady(FaceInfo[] faces) {
        // Frames are ignored while the splash is shown or before tracking data has loaded.
        if (splashFragment != null) {
            Tracer.warn("mSplashFragment is shown");
            return;
        }

        if (!traceDataLoaded) {
            Tracer.warn("face track not load completed");
            return;
        }

        // Only the first detected face is used; a null or empty array does nothing.
        if (faces != null && faces.length > 0) {
            final FaceInfo faceModel = faces[0];

            // a face capture is already in progress
            if (faceCaptured)
                return;

            // face is out of the frame or turned too far.
            if (!checkFaceValid(faceModel)) {
                // Any invalid frame restarts the countdown, so the face must stay valid for its
                // whole length; the second tip is set through the handler.
                resetCountdown();
                getHandler().post(FaceGradeCheckTip2Runnable.create(this));
                return;
            } else {
                // Only the first valid frame after a reset posts the countdown.
                if (countdown == 2 && !countdownPosted) {
                    countdownPosted = true;
                    getHandler().post(countdownRunnable);
                }
                if (!countdownFinished) {
                    return;
                }
            }

            // Set before reading so later frames return early. saveFaceImages clears it on
            // failure, and showFaceFrame clears it after a result.
            faceCaptured = true;
            int width = previewFragment.previewWidth;
            int height = previewFragment.previewHeight;
            // Four bytes per pixel for RGBA. Width and height are swapped in the read, so with
            // previewWidth 1280 and previewHeight 720 it reads 720 across by 1280 down into a
            // 3,686,400-byte buffer.
            ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, height, width, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf.position(0));
            final Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buf);

            // Cropping, saving and uploading run later on the handler, not inside this callback.
            getHandler().post(FaceGradeBitmapRunnable.create(this, bitmap, faceModel));
        }
    }

    final void processFaceCapture(Bitmap bitmap, FaceInfo faceModel) {
        saveFaceImages(bitmap, faceModel);
    }

    final void showSecondCheckTip() {
        mCheckTips.setText(R.string.face_check_tip_2);
    }

    /**
     * Rotation must lie in [-290, -250], so -270 passes and -300 fails; yaw must be within ±15°
     * and pitch within ±12°, both converted from radians. The face then passes if the frame
     * contains it or if the overlap covers at least 70% of its area. For example, a 10000-area
     * face overlapping by 6500 fails, since 6500 < 7000.
     */
    private boolean checkFaceValid(FaceInfo faceModel) {
        Tracer.verbose("--- rotation=" + faceModel.rotation + ", yaw=" + Math.toDegrees(faceModel.yaw) + ", pitch=" + Math.toDegrees(faceModel.pitch));

        if (faceModel.rotation < -290 || faceModel.rotation > -250) {
            Tracer.verbose("FaceGrade: rotation out " + faceModel.rotation);
            return false;
        } else if (Math.toDegrees(faceModel.yaw) > 15 || Math.toDegrees(faceModel.yaw) < -15) {
            Tracer.verbose("FaceGrade: yaw out " + Math.toDegrees(faceModel.yaw));
            return false;
        } else if (Math.toDegrees(faceModel.pitch) > 12 || Math.toDegrees(faceModel.pitch) < -12) {
            Tracer.verbose("FaceGrade: pitch out " + Math.toDegrees(faceModel.pitch));
            return false;
        }

        RectF faceRect = mapToPreviewRect(computeFaceRect(faceModel));

        RectF ri = new RectF(frameRect);
        if (!ri.intersect(faceRect)) {
            // no overlap: intersect() leaves ri unchanged
            ri.setEmpty();
        }

        // Areas of the face and of the overlap; ri was emptied above when there is no overlap,
        // giving an overlap area of 0.
        float s1 = Math.abs(faceRect.width()) * Math.abs(faceRect.height());
        float s2 = Math.abs(ri.width()) * Math.abs(ri.height());
        if (!frameRect.contains(faceRect) && s2 < s1 * 0.7) {
            Tracer.verbose("FaceGrade: out of frame: frame = " + frameRect.toString() + ", face = " + faceRect.toString());
            return false;
        } else {
            return true;
        }
    }

    // face rectangle in the original scope
    private RectF computeFaceRect(FaceInfo faceModel) {
        // Net effect of the two steps: left = height - bounds.bottom, right = height - bounds.top,
        // top = width - bounds.right, bottom = width - bounds.left. For example, width 1280,
        // height 720 and bounds (400, 200, 600, 500) give (220, 680, 520, 880).
        int width = previewFragment.previewWidth;
        int height = previewFragment.previewHeight;

        RectF bound = new RectF();
        bound.left = faceModel.bounds.top;
        bound.top = width - faceModel.bounds.right;
        bound.right = faceModel.bounds.bottom;
        bound.bottom = width - faceModel.bounds.left;

        RectF rct = new RectF();
        rct.left = height - bound.right;
        rct.top = bound.top;
        rct.right = height - bound.left;
        rct.bottom = bound.bottom;

        // Raises the top by 0.4 of the box height times sin(rotation), truncated to int. At
        // rotation -270, sin is 1, so a 200-high box moves its top up 80, from 680 to 600.
        double offset = 0.4 * rct.height() * Math.sin(Math.toRadians(faceModel.rotation));
        rct.top -= (int) offset;

        // Clamps to the rotated image, which spans height across and width down.
        rct.left = Math.max(rct.left, 0);
        rct.top = Math.max(rct.top, 0);
        rct.right = Math.min(rct.right, height);
        rct.bottom = Math.min(rct.bottom, width);

        return rct;
    }

    // face rectangle in the preview scope
    private RectF mapToPreviewRect(RectF rect) {
        int width = previewFragment.previewWidth;
        int height = previewFragment.previewHeight;

        // 计算渲染过程中从原图到预览view的放大比例
        float ratioX = (float) mPreviewLayout.getWidth() / height;
        float ratioY = (float) mPreviewLayout.getHeight() / width;

        // scale: 原图到预览view的放大比例
        // 经过ratioX ratioY计算后,保证放大是等比放大且最短的边能填满预览view
        float scale = Math.max(ratioX, ratioY);

        // Scaling alone keeps the rectangle relative to the image's top-left corner; the offset
        // below then aligns it to the view.
        RectF rt = new RectF(rect);
        rt.left *= scale;
        rt.right *= scale;
        rt.top *= scale;
        rt.bottom *= scale;

        // center the side of the scaled image that overflows the preview view
        if (ratioX > ratioY) {
            rt.offset(0, (mPreviewLayout.getHeight() - width * scale) / 2);
        } else if (ratioY > ratioX) {
            rt.offset((mPreviewLayout.getWidth() - height * scale) / 2, 0);
        }

        return rt;
    }

    // face landmarks in the preview scope
    private PointF[] mapPointsToPreview(PointF[] points) {
        // Same mapping as mapToPreviewRect, built as a matrix: first center the image in the view,
        // then scale about the view center. With the numbers above, point (0, 0) goes to (180,
        // 440) and then to (-67.5, 0), matching the rectangle mapping.
        final int width = previewFragment.previewWidth;
        final int height = previewFragment.previewHeight;

        final int viewWidth = mPreviewLayout.getWidth();
        final int viewHeight = mPreviewLayout.getHeight();

        float ratioX = (float) viewWidth / height;
        float ratioY = (float) viewHeight / width;

        float scale = Math.max(ratioX, ratioY);

        Matrix matrix = new Matrix();
        matrix.postTranslate((viewWidth - height) / 2.0f, (viewHeight - width) / 2.0f);
        matrix.postScale(scale, scale, (float) viewWidth / 2, (float) viewHeight / 2);

        // The two scratch arrays are reused for every point; each result is copied into a new
        // PointF.
        PointF[] previewPoints = new PointF[points.length];
        float[] pts1 = new float[2];
        float[] pts2 = new float[2];
        for (int i = 0; i < points.length; i++) {
            pts1[0] = points[i].x;
            pts1[1] = points[i].y;
            matrix.mapPoints(pts2, pts1);
            previewPoints[i] = new PointF(pts2[0], pts2[1]);
        }

        return previewPoints;
    }

    /**
     * Shows the captured image and landmark overlay, writes an avatar JPEG and a face JPEG, and
     * uploads the face. A failed compress or any exception clears faceCaptured so a later valid
     * frame can capture again; the finally block closes both streams in every case.
     */
    private void saveFaceImages(final Bitmap bitmap, final FaceInfo faceModel) {
        FileOutputStream fosAvatar = null;
        FileOutputStream fosFace = null;
        try {
            final PointF[] points = mapPointsToPreview(faceModel.points);

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mFaceImage.setImageBitmap(bitmap);
                    mFaceImage.setVisibility(View.VISIBLE);
                    mFaceScan.setVisibility(View.VISIBLE);
                    mFaceScan.setFaceData(points);
                }
            });

            // 获取人脸区域
            RectF faceBounds = computeFaceRect(faceModel);

            float bitmapWidth = bitmap.getWidth();
            float bitmapHeight = bitmap.getHeight();

            // square avatar image around the face, at least 480 * 480
            Bitmap avatarBitmap;
            int avatarSize = 480;
            int faceHeight = (int) faceBounds.height();
            // A face taller than 480 takes a full-width strip of faceHeight rows from the face top
            // and centers it on a black square of that side; a 720-wide strip on an 800 square is
            // drawn at x = 40. Otherwise a 480x480 crop from x = 0 is centered vertically on the
            // face and clamped to the bitmap. For example, face top 1000 and height 200 in a
            // 1280-high bitmap give faceTop 860, and since 860 + 480 > 1280, faceY becomes 800.
            if (faceHeight > avatarSize) {
                avatarBitmap = Bitmap.createBitmap(faceHeight, faceHeight, Bitmap.Config.RGB_565);
                avatarBitmap.eraseColor(Color.parseColor("#000000"));//填充颜色
                Bitmap b2 = Bitmap.createBitmap(bitmap, 0, (int) faceBounds.top, (int) bitmapWidth, faceHeight, null, true);
                Canvas canvas = new Canvas(avatarBitmap);
                canvas.drawBitmap(b2, (int) ((avatarBitmap.getWidth() - b2.getWidth()) / 2.0), 0, null);
            } else {
                int yMargin = (int) ((avatarSize - faceHeight) / 2.0);
                int faceTop = (int) faceBounds.top - yMargin;
                int faceY;
                if (faceTop > 0) {
                    if (faceTop + avatarSize > bitmapHeight) {
                        faceY = (int) bitmapHeight - avatarSize;
                    } else {
                        faceY = faceTop;
                    }
                } else {
                    faceY = 0;
                }
                avatarBitmap = Bitmap.createBitmap(bitmap, 0, faceY, avatarSize, avatarSize, null, true);
            }

            // The avatar goes through BitmapUtils.resizeBitmap with 320 and is saved as a
            // quality-80 JPEG at TEMP_AVATAR_PATH.
            avatarBitmap = BitmapUtils.resizeBitmap(avatarBitmap, 320);
            fosAvatar = new FileOutputStream(StoragePaths.TEMP_AVATAR_PATH);
            avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fosAvatar);

            // scaled copy that is uploaded for scoring
            Bitmap faceBitmap = BitmapUtils.scaleBitmap(bitmap, 400);
            fosFace = new FileOutputStream(StoragePaths.TEMP_FACE_PATH);
            // The upload starts only if the face JPEG was written. The result is shown 2000 ms
            // after the callback, and its data is cast to FaceScoreData without a check.
            if (faceBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fosFace)) {
                UserApi.scoreFace(new File(StoragePaths.TEMP_FACE_PATH), new ResultCallback<FaceScoreData>() {
                    @Override
                    public void onResult(final ApiResult result) {
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showFaceScoreResult((FaceScoreData) result.getData());
                            }
                        }, 2000);
                    }
                });
            } else {
                // The upload never started, so capture is re-armed for the next valid frame.
                faceCaptured = false;
            }
        } catch (Exception e) {
            Tracer.errorException(e);
            faceCaptured = false;
        } finally {
            StreamUtils.closeQuietly(fosFace);
            StreamUtils.closeQuietly(fosAvatar);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FinishFaceGradeEvent event) {
        // Another screen can close this activity by posting FinishFaceGradeEvent.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TraceDataLoadedEvent event) {
        // Enables frame handling in onFaceDataReady and replaces the loading tip.
        traceDataLoaded = true;
        mCheckTips.setText(R.string.face_check_tip);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FirstFrameEvent event) {
        // The preview shows its first camera frame: the splash over it can go.
        EventBusHelper.post(new HideSplashEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HideSplashEvent event) {
        // Clearing the field also stops onFaceDataReady from skipping frames.
        if (splashFragment != null) {
            SplashFragment.dismiss(splashFragment);
            splashFragment = null;
        }
    }

    /**
     * Only on API 23 and above, and only if CAMERA is not yet granted, it asks with request code
     * 0; on older APIs nothing is requested.
     */
    final void requestCameraPermission() {
        List<String> permissionsList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(android.Manifest.permission.CAMERA);

            if(permissionsList.size()!=0){
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for request code 0 are only logged; a denial gets no further handling here.
        if (requestCode == 0) {
            for (int i =0; i < grantResults.length; i++) {
                Tracer.warn("FaceGradeActivity permission " + permissions[i] + ":" + grantResults[i]);
            }
        }
    }

    /**
     * The extras set here are the ones parseIntent reads.
     */
    public static void launch(Context context, String sourceType, boolean showSplash) {
        Intent intent = new Intent(context, FaceGradeActivity.class);
        intent.putExtra("EXTRA_SHOW_SPLASH", showSplash);
        intent.putExtra("EXTRA_SOURCE", sourceType);
        context.startActivity(intent);
    }

    public static void launch(Context context, String sourceType) {
        // The short form launches without a splash.
        launch(context, sourceType, false);
    }

    /**
     * Null or any other value gives false, since equals is called on the literal.
     */
    public static boolean isCompleteInfoSource(String sourceType) {
        return "SOURCE_COMPLETE_INFO".equals(sourceType);
    }

    public static boolean isOnlySource(String sourceType) {
        return "SOURCE_ONLY".equals(sourceType);
    }
}
