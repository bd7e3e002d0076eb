/*
 * Handles the result of the profile update sent by ProfileCompleteFragment. It first posts a task
 * to the main thread to hide the loading indicator. On failure it shows a toast and the user stays
 * on the page; on success it opens HomeActivity, posts events that close the face-grade and
 * profile pages, and finishes the hosting activity.
 */
package com.kwai.buff.profile;

import com.kwai.buff.R;
import com.kwai.buff.event.FinishFaceGradeEvent;
import com.kwai.buff.main.HomeActivity;
import com.kwai.buff.model.FinishPageEvent;
import com.kwai.chat.components.context.GlobalContext;
import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;
import com.bralalin.call.pojo.UserInfo;

import org.greenrobot.eventbus.EventBus;

class ProfileCompleteUpdateCallback implements ResultCallback<UserInfo> {

    final ProfileCompleteFragment fragment;

    ProfileCompleteUpdateCallback(ProfileCompleteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(ApiResult<UserInfo> result) {
        // Posted before the result is checked, so the loading indicator hides on both outcomes;
        // the main handler runs it on the UI thread.
        GlobalContext.getMainHandler().post(CallbackDismissProgressTask.create(this));

        if (!result.isSuccess()) {
            fragment.getFragmentActivity().postToast(fragment.getString(R.string.profile_complete_failed_update));
            return;
        }

        // Home is started before the finishing events and finish, so the app has a page to show
        // once the profile flow closes.
        HomeActivity.start(fragment.getFragmentActivity());
        // The flow ends here: the face-grade page and any profile page still open close too.
        EventBus.getDefault().post(new FinishFaceGradeEvent());
        EventBus.getDefault().post(new FinishPageEvent());
        fragment.getFragmentActivity().finish();
    }

    final void dismissProgress() {
        fragment.getFragmentActivity().hideLoading();
    }
}
