/*
 * Static helpers shared across the app, built on AppUtils: they find and prepare storage folders,
 * copy the face model out of the assets on an IO thread, update the signed-in user's profile and
 * cache it in AccountManager, format times for display, and handle logout with a restart. The face
 * model flow starts in initFaceModel, which queues a CopyAssetsTask, which calls back into
 * copyFaceModel. getFaceModelPath reports the path only once that file exists. Every profile edit,
 * including the avatar and QQ flows, goes through updateUserInfo, so the cached profile is
 * refreshed in one place before the caller's callback runs.
 */
package com.kwai.buff.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.api.BuffApi;
import com.kwai.buff.effect.EffectManager;
import com.kwai.buff.event.FaceModelReadyEvent;
import com.kwai.buff.event.LogoutEvent;
import com.kwai.buff.init.activity.BuffLaunchActivity;
import com.kwai.buff.mipush.MiPushManager;
import com.kwai.buff.ui.baseactivity.BaseActivity;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.kwai.chat.commonview.mydialog.alert.AlertDialogBuilder;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.toast.AppUtils;
import com.kwai.chat.components.core.SharedPrefsHelper;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.threading.ThreadPools;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.utils.FileUtils2;
import com.kwai.chat.components.utils.NetworkUtils;
import com.kwai.chat.components.utils.PreferenceUtils;
import com.kwai.chat.components.utils.RuntimeUtils;
import com.kwai.chat.components.utils.StreamUtils;
import com.kwai.chat.components.utils.TimeUtils;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.bralalin.android.util.AssetUtil;
import com.bralalin.api.ApiResult;
import com.bralalin.api.MainThreadCallback;
import com.bralalin.api.ResultCallback;
import com.bralalin.api.UserApi;
import com.bralalin.call.pojo.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public class AppHelper extends AppUtils {

    /**
     * This only queues the copy. The model is not usable until copyFaceModel has run and posted
     * FaceModelReadyEvent, so wait for that event instead of reading the path right after this
     * call.
     */
    public static void initFaceModel() {
        ThreadPools.submitIo(CopyAssetsTask.create(getFilesDirectory(false) + File.separator
                + "megviifacepp_0_4_7_model", GlobalContext.getAppContext().getAssets()));
    }

    /**
     * Runs on the IO pool through CopyAssetsTask. The copy happens only when nothing exists at
     * facePath, so later launches skip it. The ready event is posted in both cases, so listeners
     * are told even when the file came from an earlier run.
     */
    static void copyFaceModel(String facePath, AssetManager assetManager) {
        int copy = Tracer.begin("checkFaceTrackDataAndBeautifyData");
        File file = new File(facePath);
        if (!file.exists()) {
            AssetUtil.copyAsset(assetManager, "megviifacepp_0_4_7_model", facePath);
        }
        Tracer.end(copy);
        EventBusHelper.postSticky(new FaceModelReadyEvent());
    }

    /**
     * Uses the same internal path that initFaceModel copies to. It returns an empty string until
     * the file exists, so callers can test with isEmpty before loading the model.
     */
    public static String getFaceModelPath() {
        String facePath = getFilesDirectory(false) + File.separator + "megviifacepp_0_4_7_model";
        if (!new File(facePath).exists()) {
            return "";
        }
        return facePath;
    }

    /**
     * The app's own storage folder: the external files folder when preferExternal and one is
     * mounted, else the internal files folder.
     */
    public static String getStorageRoot(boolean preferExternal) {
        File root = preferExternal ? getFilesDirectory(true) : GlobalContext.getAppContext().getFilesDir();
        return root.getAbsolutePath();
    }

    /**
     * A match needs the network and a logged-in account; a toast tells the user which is missing.
     */
    public static boolean canStartMatch() {
        if (!isNetworkAvailable()) {
            return false;
        }
        if (!AccountManager.getInstance().isLoggedIn()) {
            showToast(GlobalContext.getAppContext().getString(R.string.invalid_token));
            return false;
        }
        return true;
    }

    /**
     * Shared external folder. ensureDir creates it when it is missing, and its return value is
     * handed back as is.
     */
    public static File getImageDir() {
        File file = new File(getExternalStorageFile("KwaiBuff"), "image");
        return FileUtils2.ensureDir(file);
    }

    /**
     * Uses the same external root as the image and log folders, under a dot-prefixed name. The
     * folder is ensured, then passed to PreferenceUtils.prepareDirectory, then returned.
     */
    public static File getResourceDir() {
        File imageDir = new File(getExternalStorageFile("KwaiBuff"), ".resource");
        FileUtils2.ensureDir(imageDir);
        PreferenceUtils.prepareDirectory(imageDir);
        return imageDir;
    }

    public static String getTempImageDir() {
        String dirName = FileUtils2.ensureDirPath(getCacheDirectoryPath(false) + "/temp/image");
        return dirName;
    }

    /**
     * Builds a path only. getTempImageDir ensures the temp image folder under the internal cache,
     * but the file itself is not created.
     */
    public static File getTempFile(String fileName) {
        String dirstr = getTempImageDir();
        File dir = new File(dirstr);
        File tempFile = new File(dir, fileName);
        return tempFile;
    }

    public static File getLogDir() {
        File file = new File(getExternalStorageFile("KwaiBuff"), "log");
        FileUtils2.ensureDir(file);
        return file;
    }

    /**
     * Single path for every profile edit. The profile cached in AccountManager is replaced only
     * when the result succeeds. The caller's callback, if there is one, then gets the same result
     * whether or not it succeeded.
     */
    public static void updateUserInfo(String avatar, String nickname, Long userID, Integer age, String profession, Integer
            gender, String qq, final ResultCallback<UserInfo> callback) {
        UserApi.updateUser(avatar, nickname, userID, age, profession, gender, qq, new ResultCallback<UserInfo>() {
            @Override
            public void onResult(ApiResult<UserInfo> result) {
                if (result.isSuccess()) {
                    AccountManager.getInstance().setProfile(result.getData());
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Each narrow updater passes null for every field but one to updateUserInfo.
     */
    public static void updateNickname(String nickname, final ResultCallback<UserInfo> callback) {
        updateUserInfo(null, nickname, null, null, null, null, null, callback);
    }

    public static void updateUserId(long userId, final ResultCallback<UserInfo> callback) {
        updateUserInfo(null, null, userId, null, null, null, null, callback);
    }

    public static void updateUserGender(int gender, final ResultCallback<UserInfo> callback) {
        updateUserInfo(null, null, null, null, null, gender, null, callback);
    }

    /**
     * Works in two steps: the image upload returns a string, which becomes the avatar argument of
     * updateUserInfo. If the upload fails, the profile update is skipped and the callback gets a
     * failed ApiResult.
     */
    public static void uploadAvatar(File avatarFile, int width, int height, final ResultCallback<UserInfo> callback) {
        UserApi.uploadImage(avatarFile, width, height, new MainThreadCallback<String>() {
            @Override
            protected void deliverResult(ApiResult<String> result) {
                if (result.isSuccess()) {
                    updateUserInfo(result.getData(), null, null, null, null, null, null, callback);
                } else {
                    if (callback != null) {
                        callback.onResult(new ApiResult<UserInfo>(false));
                    }
                }
            }
        });
    }

    /**
     * Sending needs a QQ number on the profile. When the profile or its number is missing, the
     * user is asked for one first. The message is sent only after that profile update succeeds;
     * otherwise the callback gets a failed result.
     */
    public static void shareToQq(final Activity activity, final String text, final MainThreadCallback<String> callback) {
        final UserInfo userInfo = AccountManager.getInstance().getProfile();
        if ((userInfo == null || TextUtils.isEmpty(userInfo.getQq()))) {
            if (userInfo == null) {
                new UserInfo(AccountManager.getInstance().getUserId());
            }
            promptForQq(activity, activity.getString(R.string.send_qq_set), null, activity.getString(R.string.send), new ResultCallback<UserInfo>() {
                @Override
                public void onResult(ApiResult<UserInfo> result) {
                    if (result != null && result.isSuccess()) {
                        BuffApi.sendQQMessage(text, callback);
                    } else {
                        callback.onResult(new ApiResult<>(false));
                    }
                }
            });
        } else {
            BuffApi.sendQQMessage(text, callback);
        }
    }

    /**
     * The input dialog is shown only when the host is a BaseActivity or a BaseFragmentActivity.
     * For any other activity nothing is shown and the callback is never called. Empty input shows
     * a toast and ends the flow; any other text is saved as the QQ number through updateUserInfo.
     */
    public static void promptForQq(final Activity activity, String dialogTitle, String default_qq, final String actionTitle, final ResultCallback<UserInfo> callback) {
        if (TextUtils.isEmpty(default_qq)) {
            default_qq = "";
        }
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showInputDialog(dialogTitle, R.string.profile_qq_max_length, 20, default_qq, activity.getString(R.string.common_cancel), actionTitle, new BaseActivity.TextInputCallback() {
                @Override
                public void onTextInput(String text) {
                    if (TextUtils.isEmpty(text)) {
                        AppUtils.showToast(activity.getString(R.string.QQ_empty));
                        callback.onResult(new ApiResult<UserInfo>(false));
                    } else {
                        updateUserInfo(null, null, null, null, null, null, text, callback);
                    }
                }
            });
        } else if (activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).showInputDialog(dialogTitle, R.string.profile_qq_max_length, 20, default_qq, activity.getString(R.string.common_cancel), actionTitle, new BaseActivity.TextInputCallback() {
                @Override
                public void onTextInput(String text) {
                    if (TextUtils.isEmpty(text)) {
                        AppUtils.showToast(activity.getString(R.string.QQ_empty));
                        // In this branch the callback gets null, not a failed ApiResult, so
                        // callbacks must handle a null result, as the one in shareToQq does.
                        callback.onResult(null);
                    } else {
                        updateUserInfo(null, null, null, null, null, null, text, callback);
                    }
                }
            });
        }
    }

    /**
     * Picks the first matching band of elapsed time: under a minute, minutes, hours, yesterday,
     * this week, then a plain date. For example, a time 150000 ms ago falls in the second band and
     * gives time_in_hour with floor(150000 / 60000) = 2. A time at or after now gives diff <= 0,
     * so it skips the first three bands.
     */
    public static String formatRelativeTime(Context ctx, long time) {
        String text;
        long diff = System.currentTimeMillis() - time;
        if (diff > 0 && diff < 60e3) {
            text = ctx.getString(R.string.time_in_minute);
        } else if (diff >= 60e3 && diff < 60 * 60e3) {
            text = ctx.getString(R.string.time_in_hour, (int) Math.floor(diff * 1.0 / 60e3));
        } else if (diff >= 60 * 60e3 && diff < 24 * 60 * 60e3) {
            text = ctx.getString(R.string.time_in_day, (int) Math.floor(diff * 1.0 / 60 / 60e3));
        } else if (TimeUtils.isYesterday(time)) {
            text = ctx.getString(R.string.time_yesterday);
        } else if (TimeUtils.isThisWeek(time)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(time));
            String[] days = ctx.getResources().getStringArray(R.array.day_of_week);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes the day_of_week
            // array from 0.
            text = days[cal.get(Calendar.DAY_OF_WEEK) - 1];
        } else {
            text = DateFormat.getDateFormat(ctx).format(new Date(time));
        }
        return text;
    }

    public static void showLongToastNow(CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            Object service = GlobalContext.getAppContext().getSystemService(GlobalContext.getAppContext().CLIPBOARD_SERVICE);
            ((ClipboardManager) service).setText(message);
        }
    }

    /**
     * On Wi-Fi the runnable runs at once. On any other network a non-cancelable dialog asks first,
     * and the runnable runs only if the user confirms.
     */
    public static void runIfWifiOrConfirm(final Context ctx, final Runnable runnable) {
        if (!NetworkUtils.isWifi(ctx)) {
            AlertDialogBuilder dialog = new AlertDialogBuilder(ctx);
            dialog.setMessage(ctx.getString(R.string.not_wifi_network_tip));
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    runnable.run();
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.setCancelable(false);
            dialog.show();
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Returns null when the asset cannot be opened or decoded. An IO error is only logged, and the
     * stream is closed in every case.
     */
    public static Bitmap loadBitmapFromAssets(Context context, String filename){
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = context.getResources().getAssets().open(filename);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Tracer.errorException(e);
        } finally {
            StreamUtils.closeQuietly(is);
        }
        return bitmap;
    }

    /**
     * The order matters. The live logout is posted, then push binding, the effect, the account and
     * preferences are cleared, and LogoutEvent is sent. The relaunch alarm is set just before
     * exitProcess, so the restart is scheduled before the process ends.
     */
    public static void initApp() {
        // The live-service logout is skipped when RuntimeUtils reports a restricted runtime.
        if (!RuntimeUtils.isRestricted()) {
            GlobalContext.getMainHandler().post(LiveLogoutTask.getInstance());
        }
        MiPushManager.unsetUserAccount();
        MiPushManager.unsetAlias();
        EffectManager.getInstance().clearCurrentEffect();
        AccountManager.getInstance().logout();
        SharedPrefsHelper.clearPrefs();
        EventBusHelper.post(new LogoutEvent());
        restartApp(GlobalContext.getAppContext());
        exitProcess();
    }

    static void logout() {
        ILiveLoginManager.getInstance().iLiveLogout(null);
    }

    // Schedules the launch activity to start again right away via an alarm
    private static void restartApp(Context context) {
        Tracer.info("restart app");
        try {
            if (context != null) {
                if (context.getPackageManager() != null) {
                    // FLAG_ONE_SHOT lets the pending intent fire once. The alarm is set for the
                    // current time, so the launch activity starts as soon as AlarmManager delivers
                    // it.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, 112244, new Intent(context, BuffLaunchActivity.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
                } else {
                    Tracer.warn("Was not able to restart application, PM null");
                }
            } else {
                Tracer.warn("Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Tracer.warn("Was not able to restart application");
        }
    }
}
