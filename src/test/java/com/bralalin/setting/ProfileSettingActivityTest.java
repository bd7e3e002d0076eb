package com.bralalin.setting;

import android.app.Dialog;
import android.os.Looper;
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

import java.time.Duration;

import server.BuffServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
        idle(600);
        ViewGroup nickRow = (ViewGroup) ((ViewGroup) list).getChildAt(1);
        assertTrue(nickRow.performClick());

        Dialog dialog = ShadowDialog.getLatestDialog();
        BaseEditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("  新名字 ");
        assertTrue(dialog.findViewById(CommonViewResources.Id.button1).performClick());

        long deadline = System.currentTimeMillis() + 10000;
        while (!"新名字".equals(nickText(list))) {
            idle(10);
            layout(list);
            if (System.currentTimeMillis() > deadline) {
                fail("name not shown: " + nickText(list));
            }
        }
        assertEquals("新名字", AccountManager.getInstance().getProfile().getName());
    }

    private static String nickText(View list) {
        View row = ((ViewGroup) list).getChildAt(1);
        return ((TextView) row.findViewById(R.id.profile_setting_detail)).getText().toString();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static BaseEditText findEditText(View view) {
        if (view instanceof BaseEditText) {
            return (BaseEditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BaseEditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
