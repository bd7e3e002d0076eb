/*
 * Loads a user's avatar image into the given view as a circle with a white border of the caller's
 * width, handing the options to FrescoHelper.
 */
package com.bralalin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.drawee.drawable.ScalingUtils;
import com.kwai.buff.R;
import com.kwai.buff.image.FrescoHelper;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.chat.components.imageoptions.ImageOptions;
import com.bralalin.call.pojo.UserInfo;

public class AvatarLoader {

    public static void loadAvatar(Context context, KwaiDraweeView drawee_avatar, UserInfo
            userInfo,
                                  boolean retryOnFailure, int borderWidth) {
        // Returns without touching the view when there is no context, no user or an empty avatar
        // string, so the view keeps whatever it showed before.
        if (context == null || userInfo == null || TextUtils.isEmpty(userInfo.getAvatar())) {
            return;
        }
        ImageOptions options = new ImageOptions();
        options.retryOnFailure = retryOnFailure;
        options.placeholderResId = -1;
        options.tag = userInfo.getAvatar();
        options.backgroundScaleType = ScalingUtils.ScaleType.FIT_XY;
        options.roundAsCircle = true;
        options.borderColor = context.getResources().getColor(R.color.white);
        options.borderWidth = borderWidth;
        FrescoHelper.loadImage(options, drawee_avatar);
    }
}
