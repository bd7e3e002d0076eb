/*
 * Holds app start until four runtime permissions are granted: external storage writing, phone
 * state, camera and audio recording. onCreate sorts the missing ones into two shared lists; when
 * both are empty it routes straight on by account state and finishes. Otherwise it shows the
 * layout and an optional splash, then fills the permission page after 200 ms. After each
 * permission result, or each resume once settings were opened, the lists are rebuilt strictly, so
 * refused permissions move to the denied list and the button switches to opening app settings.
 */
package com.kwai.buff.init.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.init.fragment.SplashFragment;
import com.kwai.buff.main.HomeActivity;
import com.kwai.buff.event.HideSplashEvent;
import com.kwai.buff.model.PermissionPageShownEvent;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.common.utils.PermissionUtils;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.tracer.Tracer;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BuffLaunchActivity extends BaseFragmentActivity {
    /**
     * Permissions the system dialog can still ask for, and permissions treated as refused for
     * good; both are filled only by classifyPermission and read by refreshPermissionList.
     */
    private final ArrayList<String> pendingPermissions = new ArrayList<>();
    private final ArrayList<String> deniedPermissions = new ArrayList<>();
    /**
     * Set when the settings button is tapped and never reset, so every later onResume re-checks
     * permissions.
     */
    private boolean openedSettings = false;
    private SplashFragment splashFragment;
    /**
     * Defaults to showing the splash; cancelToast launches with the extra set to false.
     */
    private boolean showSplash = true;

    @Override
    protected boolean isTransitionEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With false, every missing permission goes to the pending list and none to denied, so the
        // first page always offers the system dialog.
        collectPermissions(false);
        showSplash = getIntent().getBooleanExtra("EXTRA_SHOW_SPLASH", true);
        if (pendingPermissions.isEmpty() && deniedPermissions.isEmpty()) {
            goToNextPage(true);
        } else {
            setContentView(R.layout.activity_launch_activity);
            if (showSplash) {
                // The splash is kept so onEvent can dismiss it once the permission page is ready.
                splashFragment = SplashFragment.show(this);
            }
            // 延迟200ms展示权限请求
            getHandler().postDelayed(() -> showPermissionPage(), 200);
        }
    }

    /**
     * Fills the page, then posts two events; when HideSplashEvent reaches onEvent, the splash goes
     * after a further 500 ms.
     */
    final void showPermissionPage() {
        refreshPermissionList();
        EventBusHelper.post(new PermissionPageShownEvent());
        // The permission page is in place: the splash over it can go.
        EventBusHelper.post(new HideSplashEvent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        //从设置页面返回时重新检查权限，全部授予则跳转，否则刷新权限列表
        if (openedSettings) {
            // True here because a permission refused with no rationale left now counts as denied.
            collectPermissions(true);
            if (pendingPermissions.isEmpty() && deniedPermissions.isEmpty()) {
                goToNextPage(false);
            } else {
                refreshPermissionList();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 127 is the code passed in requestMissingPermissions; results for other codes are
        // ignored.
        if (requestCode == 127) {
            // grantResults is not read; permission state is queried again instead.
            collectPermissions(true);
            if (pendingPermissions.isEmpty() && deniedPermissions.isEmpty()) {
                goToNextPage(false);
            } else {
                refreshPermissionList();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void collectPermissions(boolean checkSetting) {
        // Below API 23 the lists stay empty, so every caller treats all permissions as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clearing first stops duplicates, since this runs again on every result and resume.
            pendingPermissions.clear();
            deniedPermissions.clear();
            classifyPermission(pendingPermissions, deniedPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE, checkSetting);
            classifyPermission(pendingPermissions, deniedPermissions, Manifest.permission.READ_PHONE_STATE, checkSetting);
            classifyPermission(pendingPermissions, deniedPermissions, Manifest.permission.CAMERA, checkSetting);
            classifyPermission(pendingPermissions, deniedPermissions, Manifest.permission.RECORD_AUDIO, checkSetting);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void classifyPermission(ArrayList<String> pendingList, ArrayList<String> deniedList, String permission, boolean checkedSetting) {
        if (checkSelfPermission(permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Example: camera refused with "don't ask again" has no rationale, so with
            // checkedSetting true it goes to denied; refused once without that flag it has a
            // rationale and stays pending.
            if (shouldShowRequestPermissionRationale(permission) ||
                    !checkedSetting) {
                pendingList.add(permission);
            } else {
                deniedList.add(permission);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void refreshPermissionList() {
        // Pending entries fill the array first and denied ones follow from index
        // pendingPermissions.size(), so pending [CAMERA] and denied [RECORD_AUDIO] give [CAMERA,
        // RECORD_AUDIO].
        String[] allPendingPermissions = new String[pendingPermissions.size() + deniedPermissions.size()];
        StringBuilder stringBuilder = new StringBuilder(60);
        for (int i = 0, j = 0; i < pendingPermissions.size(); ++i) {
            final String permissionLabel = getPermissionLabel(pendingPermissions.get(i));
            // A permission with no label is left out of the text but still goes into the array.
            if (!TextUtils.isEmpty(permissionLabel)) {
                stringBuilder.append(permissionLabel).append("、");
            }
            allPendingPermissions[j++] = pendingPermissions.get(i);
        }
        for (int i = 0, j = pendingPermissions.size(); i < deniedPermissions.size(); ++i) {
            final String permissionLabel = getPermissionLabel(deniedPermissions.get(i));
            if (!TextUtils.isEmpty(permissionLabel)) {
                stringBuilder.append(permissionLabel).append("、");
            }
            allPendingPermissions[j++] = deniedPermissions.get(i);
        }
        //删除末尾的"、"
        if (stringBuilder.toString().endsWith("、")) {
            // The separator is one character, so one deletion removes it.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        stringBuilder.append(getString(R.string.request_permission_tail));

        final TextView requireBtn = (TextView) findViewById(R.id.require_btn);
        // One denied permission puts the whole page into settings mode, even if others are still
        // pending.
        if (!deniedPermissions.isEmpty()) {
            final TextView requireList = (TextView) findViewById(R.id.permission_require_list);
            requireList.setText(getString(R.string.manual_enter_settings) + stringBuilder.toString());
            requireBtn.setText(R.string.permission_goto_settings);
            requireBtn.setOnClickListener(view -> openAppSettings(view));
        } else {
            final TextView requireList = (TextView) findViewById(R.id.permission_require_list);
            requireList.setText(getString(R.string.permission_require_auto_title) + stringBuilder.toString());
            requireBtn.setText(R.string.permission_require_all);
            // The listener captures the array built in this refresh; the next refresh replaces it.
            requireBtn.setOnClickListener(view -> requestMissingPermissions(allPendingPermissions, view));
        }
    }

    private String getPermissionLabel(String permission) {
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return getString(R.string.permission_write_storage);
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            return getString(R.string.permission_get_phone_info);
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            return getString(R.string.permission_use_camera);
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return getString(R.string.permission_record_audio);
        } else {
            // Only the four permissions collected above have labels.
            return null;
        }
    }

    void openAppSettings(View widget) {
        // Set before the early return, so onResume re-checks even when no settings page is opened.
        openedSettings = true;
        if (PermissionUtils.hasGranted()) {
            return;
        }
        try {
            Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", this.getPackageName(), null));
            startActivity(localIntent);
        } catch (Exception e) {
            Tracer.errorException(e);
            AppHelper.showToast((CharSequence) getString(R.string.manual_enter_settings));
        }
    }

    void requestMissingPermissions(String[] allPendingPermissions, View widget) {
        if (PermissionUtils.hasGranted()) {
            return;
        }
        requestPermissions(allPendingPermissions, 127);
    }

    /**
     * Logged-in users with a complete profile go home; logged-in users without one get the info
     * flow; others get the login flow. withAnim is true only on the direct path from onCreate.
     */
    private void goToNextPage(boolean withAnim) {
        if (AccountManager.getInstance().isLoggedIn()) {
            if (AccountManager.getInstance().isProfileComplete()) {
                HomeActivity.start(this, withAnim);
            } else {
                FaceGradeActivity.launch(this, "SOURCE_COMPLETE_INFO", withAnim);
            }
        } else {
            FaceGradeActivity.launch(this, "SOURCE_LOGIN", withAnim);
        }
        // Finishing removes this screen from the back stack after routing.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HideSplashEvent event) {
        // Does nothing when no splash was shown, as when the extra was false.
        if (splashFragment != null) {
            GlobalContext.getMainHandler().postDelayed(() -> hideSplash(), 500);
        }
    }

    final void hideSplash() {
        SplashFragment.dismiss(splashFragment);
    }

    public static void cancelToast() {
        // Started from the application context rather than an activity, which is why
        // FLAG_ACTIVITY_NEW_TASK is added.
        Intent intent = new Intent(GlobalContext.getAppContext(), BuffLaunchActivity.class);
        intent.putExtra("EXTRA_SHOW_SPLASH", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalContext.getAppContext().startActivity(intent);
    }
}
