/*
 * Hosts ProfileCompleteFragment as the whole screen. start packs the face-score data and image
 * path into intent extras, and onCreate hands those extras unchanged to the fragment as its
 * arguments.
 */
package com.kwai.buff.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.kwai.buff.model.FinishPageEvent;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.bralalin.api.dto.FaceScoreData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileCompleteActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProfileCompleteFragment fragment = new ProfileCompleteFragment();
        fragment.setArguments(getIntent().getExtras());
        addFragment(fragment, android.R.id.content, "ProfileCompleteFragment", false);
    }

    public static void start(Context context, FaceScoreData faceScoreData, String filePath) {
        Intent intent = new Intent(context, ProfileCompleteActivity.class);
        // These extra keys must match the ones ProfileCompleteFragment.createView reads from its
        // arguments.
        intent.putExtra("EXTRA_FACE_SCORE_DATA", faceScoreData);
        intent.putExtra("EXTRA_FILE_PATH", filePath);
        context.startActivity(intent);
    }

    /**
     * Closes this page on a FinishPageEvent, delivered on the main thread;
     * ProfileCompleteUpdateCallback posts one when the profile update succeeds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FinishPageEvent event) {
        finish();
    }
}
