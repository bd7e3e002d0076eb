/*
 * Binds the fragment's view fields to the views of its inflated layout by id, and clears them
 * again on unbind. The constructor fills every field in one pass, so a missing or wrongly typed
 * view fails at once. unbind must run only once, after the fragment has finished with the views.
 */
package com.kwai.buff.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.chat.commonview.baseview.BaseEditText;
import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.commonview.imageview.AlphaAnimatedImageView;

public class ProfileCompleteFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; while it holds a fragment, the bindings are
     * live.
     */
    private ProfileCompleteFragment target;

    /**
     * Called with the root of the fragment's inflated layout as source; all eight fields are
     * looked up under that root.
     */
    @UiThread
    public ProfileCompleteFragment_ViewBinding(ProfileCompleteFragment target, View source) {
        this.target = target;

        // Utils.findRequiredView(AsType) throws when an id is missing from the layout or the view
        // has a different type.
        target.profileIconBtn = Utils.findRequiredViewAsType(source, R.id.profile_icon_btn, "field 'profileIconBtn'", AlphaAnimatedImageView.class);
        target.profileIconView = Utils.findRequiredViewAsType(source, R.id.profile_icon, "field 'profileIconView'", KwaiDraweeView.class);
        target.profileNickInput = Utils.findRequiredViewAsType(source, R.id.profile_nick_input, "field 'profileNickInput'", BaseEditText.class);
        // The two containers and the complete button are kept as plain View, so no type check is
        // made for them.
        target.profileGenderContainer = Utils.findRequiredView(source, R.id.profile_gender_container, "field 'profileGenderContainer'");
        target.profileGenderView = Utils.findRequiredViewAsType(source, R.id.profile_gender, "field 'profileGenderView'", BaseTextView.class);
        target.profileBirthdayContainer = Utils.findRequiredView(source, R.id.profile_birthday_container, "field 'profileBirthdayContainer'");
        target.profileBirthdayView = Utils.findRequiredViewAsType(source, R.id.profile_birthday, "field 'profileBirthdayView'", BaseTextView.class);
        target.profileCompleteBtn = Utils.findRequiredView(source, R.id.profile_complete, "field 'profileCompleteBtn'");
    }

    /**
     * Once it returns, the fragment's fields no longer point at the views of this layout.
     */
    @Override
    @CallSuper
    public void unbind() {
        ProfileCompleteFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first makes a second unbind throw.
        this.target = null;

        // Nulling each field drops the fragment's references to the views, so code that reads them
        // after unbind gets null.
        target.profileIconBtn = null;
        target.profileIconView = null;
        target.profileNickInput = null;
        target.profileGenderContainer = null;
        target.profileGenderView = null;
        target.profileBirthdayContainer = null;
        target.profileBirthdayView = null;
        target.profileCompleteBtn = null;
    }
}
