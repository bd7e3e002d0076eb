/*
 * Checks the nickname flow of the profile-editing screen against a BuffServer with an account
 * logged in. Tapping the row opens an input dialog, and confirming it sends the new name. The test
 * then waits until both the list row and AccountManager hold the name without its surrounding
 * spaces.
 */
package com.bralalin.setting;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralalin.api.ApiTestSupport;
import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.chat.commonview.CommonViewResources;
import com.kwai.chat.commonview.baseview.BaseEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BuffServer;

import static com.kwai.buff.ScreenTestSupport.click;
import static com.kwai.buff.ScreenTestSupport.find;
import static com.kwai.buff.ScreenTestSupport.layout;
import static com.kwai.buff.ScreenTestSupport.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingActivityTest {

    private BuffServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        ApiTestSupport.loginBySms(server, "13800000001", 80);
    }

    @After
    public void tearDown() {
        ApiTestSupport.stopServer(server);
    }

    /**
     * The nickname row opens the input dialog; its OK sends POST /user and the row shows the
     * server's new name.
     */
    @Test
    public void editedNicknameIsSavedAndShown() {
        ProfileSettingActivity activity = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        View list = activity.findViewById(R.id.profile_edit_view);
        layout(list);
        // Child 1 of the laid-out list is the nickname row; nickText reads the same index.
        click(((ViewGroup) list).getChildAt(1));

        Dialog dialog = ShadowDialog.getLatestDialog();
        BaseEditText input = find(dialog.getWindow().getDecorView(), BaseEditText.class);
        // Spaces around the name are typed on purpose, because the checks below expect them to be
        // gone by the time the row shows it.
        input.setText("  新名字 ");
        assertTrue(dialog.findViewById(CommonViewResources.Id.button1).performClick());

        // The save finishes later, so each pass lays the list out again to let the row rebind,
        // then reads its detail text.
        waitUntil(() -> {
            layout(list);
            return "新名字".equals(nickText(list));
        }, "name not shown");
        // The account's stored profile must carry the same trimmed name, not only the view.
        assertEquals("新名字", AccountManager.getInstance().getProfile().getName());
    }

    private static String nickText(View list) {
        View row = ((ViewGroup) list).getChildAt(1);
        return ((TextView) row.findViewById(R.id.profile_setting_detail)).getText().toString();
    }
}
