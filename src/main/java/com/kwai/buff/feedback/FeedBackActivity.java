/*
 * Feedback screen: the title bar's right button starts a commit that zips the app's log folder on
 * the IO pool, uploads the archive, then submits the typed text with the returned URL. Each step
 * reports its outcome by posting a task to the main handler. There, handleFailure or handleSuccess
 * updates the UI only if the activity is not finishing. The loading view shown at commit stays up
 * until one of those handlers hides it.
 */
package com.kwai.buff.feedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;

import com.kwai.buff.R;
import com.kwai.buff.api.BuffApi;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.ui.baseactivity.BaseActivity;
import com.kwai.buff.ui.view.TitleBarStyleA;
import com.kwai.chat.commonview.baseview.BaseEditText;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.click.DebouncedClickListener;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.utils.statusbar.StatusBarUtils;
import com.kwai.chat.components.threading.ThreadPools;
import com.kwai.chat.components.utils.FileUtils2;
import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;

import java.io.File;

/**
 * Feedback screen with input capped at 100 characters. Commit first uploads the zipped log folder,
 * then submits the report with the returned URL.
 */
public class FeedBackActivity extends BaseActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, FeedBackActivity.class));
    }

    /**
     * Both fields are set by FeedBackActivity_ViewBinding and set back to null by its unbind.
     */
    @BindView(R.id.title_bar)
    TitleBarStyleA titleBar;
    @BindView(R.id.feed_back_input)
    BaseEditText feedBackInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.common_item_background);

        // The layout is inflated before cancelToast and limitLength because both dereference the
        // bound views.
        inflateLayout(R.layout.activity_feed_back);
        cancelToast();
        // Typing past 100 characters shows a toast made from the format string and maxLength, here
        // 100.
        feedBackInput.limitLength(100, new BaseEditText.MaxLengthListener() {
            @Override
            public void onLengthExceeded(BaseEditText editText, int maxLength) {
                postToast(String.format(getString(R.string.feed_back_max_length), maxLength));
            }
        });
    }

    /**
     * Configures the title bar: title text, a back button that finishes the activity, and a
     * visible right-hand button that commits.
     */
    private void cancelToast() {
        titleBar.getTitleView().setText(R.string.profile_setting_feedback);
        titleBar.getLeftBtnView().setImageResource(R.drawable.navi_back_white);
        titleBar.getLeftBtnView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });
        // 右边按钮
        titleBar.getRightBtnView().setVisibility(View.VISIBLE);
        titleBar.getRightBtnView().setText(R.string.feed_back_commit);
        titleBar.getRightBtnView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                commitFeedback();
            }
        });
    }

    private void commitFeedback() {
        // The loading view is hidden only in handleFailure or handleSuccess.
        showLoading(getString(R.string.feed_back_committing), false);
        ThreadPools.submitIo(FeedBackUploadTask.create(this));
    }

    /**
     * Runs on the IO pool through FeedBackUploadTask. Steps run strictly in order: zip, upload the
     * archive, submit the report. Any failure stops the chain and posts a single failure.
     */
    final void uploadLogs() {
        // An empty path counts as a failure, and no network call is made. files/log is the folder
        // Tracer writes to (BuffApplication's TracerConfig).
        String logDir = AppHelper.zipLogFile(new File(getFilesDir(), "log"),
                FileUtils2.ensureDir(AppHelper.getExternalStorageFile("KwaiBuff")));

        if (TextUtils.isEmpty(logDir)) {
            postFailure();
        } else {
            File logDirFile = new File(logDir);
            BuffApi.uploadLog(logDirFile, new ResultCallback<String>() {
                @Override
                public void onResult(ApiResult<String> result) {
                    // Results are not applied to views here; postFailure and postSuccess move them
                    // onto the main handler.
                    if (!result.isSuccess()) {
                        postFailure();
                    } else {
                        String url = result.getData();
                        Tracer.verbose("log upload url " + url);
                        // The report text is read from the input at this point and trimmed; the
                        // URL from the upload ties the archive to the report.
                        BuffApi.submitReport(2, feedBackInput.getText().toString().trim(), url, new ResultCallback<String>() {
                            @Override
                            public void onResult(ApiResult<String> apiResult) {
                                if (!apiResult.isSuccess()) {
                                    postFailure();
                                } else {
                                    postSuccess();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Each post creates a task holding this activity, which runs later on the main thread.
     */
    private void postFailure() {
        GlobalContext.getMainHandler().post(FeedBackFailureTask.create(this));
    }

    /**
     * The isFinishing check skips the UI work when the user has left the screen while the upload
     * ran.
     */
    final void handleFailure() {
        if (!isFinishing()) {
            hideLoading();
            postToast(getString(R.string.feed_back_failed));
        }
    }

    private void postSuccess() {
        GlobalContext.getMainHandler().post(FeedBackSuccessTask.create(this));
    }

    /**
     * On success the loading view is hidden, a long toast confirms, and the screen closes; on
     * failure it stays open, so the user can commit again.
     */
    final void handleSuccess() {
        if (!isFinishing()) {
            hideLoading();
            AppHelper.showLongToast(getString(R.string.feed_back_success));
            finish();
        }
    }
}
