/*
 * Builds a NavigationBar under Robolectric and sets an image on the left and text in the center
 * and on the right. It checks that the slot holding an image hides its text view, and that a click
 * on each slot reaches the matching listener method. A second test checks that ToastUtil puts its
 * message into the tv_toast_message view of the toast's own layout.
 */
package com.bralalin.android.widget;

import android.view.View;
import android.widget.TextView;

import com.bralalin.android.Resources2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {

    @Test
    public void slotsShowOneOfImageOrTextAndReportClicks() {
        NavigationBar bar = new NavigationBar(RuntimeEnvironment.getApplication());
        final List<String> clicks = new ArrayList<>();
        bar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                clicks.add("left");
            }

            @Override
            public void onCenterClick(View view) {
                clicks.add("center");
            }

            @Override
            public void onRightClick(View view) {
                clicks.add("right");
            }
        });
        bar.setLeftImage(Resources2.Drawables.toast_fail);
        bar.setCenterText("编辑");
        bar.setRightText("完成");

        // The left slot got an image, so its text view is GONE and the image view is VISIBLE.
        assertEquals(View.GONE, bar.getLeftTextView().getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(Resources2.Id.left_img).getVisibility());
        assertEquals("编辑", bar.getCenterTextView().getText().toString());
        bar.findViewById(Resources2.Id.left_img).performClick();
        bar.getRightTextView().performClick();
        bar.getCenterTextView().performClick();
        // The list follows the order of the performClick calls, not the order of the slots, so
        // each view is shown to route to its own callback.
        assertEquals("[left, right, center]", clicks.toString());
    }

    @Test
    public void toastShowsTheMessageInItsOwnLayout() {
        ToastUtil.showToast("发送成功", true, false);
        // ShadowToast keeps the last toast shown; getView returns the custom layout in which the
        // message view is looked up.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(Resources2.Id.tv_toast_message);
        assertEquals("发送成功", message.getText().toString());
    }
}
