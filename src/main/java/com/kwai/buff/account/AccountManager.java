/*
 * Holds the signed-in account and its profile in memory, mirroring them to a private
 * SharedPreferences file that is read once when the singleton is built. Setters write the whole
 * state back and then post bus events: a login event when a valid account is set, and a profile
 * event on every profile change. The call that creates the instance also queues a login event on
 * the main handler when the stored credentials are valid, so subscribers learn of a restored
 * session.
 */
package com.kwai.buff.account;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kwai.buff.account.event.UserLoginEvent;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.tracer.Tracer;
import com.bralalin.android.service.json.JsonHelper;
import com.bralalin.call.pojo.UserInfo;
import com.bralalin.model.UserInfoValue;

public class AccountManager {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built manager to
     * other threads.
     */
    private static volatile AccountManager instance = null;

    private UserAccount account;
    private UserInfo profile;
    private boolean enabled = false;

    private AccountManager() {
        loadFromPreferences();
    }

    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }

            // The event is queued on the main handler rather than posted inline, so subscribers
            // receive it after getInstance has returned.
            if (instance.isLoggedIn()) {
                GlobalContext.getMainHandler().post(AccountEventRunnable.getInstance());
            }

        }
        return instance;
    }

    static void postAccountEvent() {
        EventBusHelper.post(new UserLoginEvent());
    }

    /**
     * A missing or empty userId means there is no stored session: account becomes null and the
     * profile key is not read. Token and tlsSign may come back null, which isLoggedIn then treats
     * as logged out.
     */
    private void loadFromPreferences() {
        Tracer.verbose("load account and profile");
        SharedPreferences sharedPreferences = GlobalContext.getAppContext().getSharedPreferences("buff_account_profile", 0);
        String userId = sharedPreferences.getString("userId", null);
        if (!TextUtils.isEmpty(userId)) {
            account = new UserAccount();
            account.setUserId(userId);
            String token = sharedPreferences.getString("token", null);
            account.setToken(token);
            String tlsSign = sharedPreferences.getString("tlsSign", null);
            account.setTlsSign(tlsSign);

            String profileStr = sharedPreferences.getString("profile", null);
            if (!TextUtils.isEmpty(profileStr)) {
                profile = JsonHelper.getInstance().fromJson(profileStr, UserInfo.class);
            } else {
                profile = null;
            }
        } else {
            account = null;
        }
    }

    private void saveToPreferences() {
        Tracer.verbose("save account and profile");
        SharedPreferences.Editor editor = GlobalContext.getAppContext().getSharedPreferences("buff_account_profile", 0).edit();
        // A null account wipes the whole file, including any stored profile.
        if (account == null) {
            editor.clear().commit();
        } else {
            editor.putString("userId", account.getUserId());
            editor.putString("token", account.getToken());
            editor.putString("tlsSign", account.getTlsSign());
            if (profile != null) {
                editor.putString("profile", JsonHelper.getInstance().toJson(profile));
            } else {
                // Putting null for a SharedPreferences key removes it, so the next load finds no
                // profile.
                editor.putString("profile", null);
            }

            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    /**
     * True only when the account exists and both its token and userId are non-empty.
     */
    public boolean isLoggedIn() {
        if (account != null && account.isValid()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears memory and storage without posting any event.
     */
    public void logout() {
        account = null;
        profile = null;
        SharedPreferences.Editor editor = GlobalContext.getAppContext().getSharedPreferences("buff_account_profile", 0).edit();
        editor.clear().commit();
    }

    /**
     * Returns an empty string, not null, when no account is held; getToken and getTlsSign follow
     * the same rule.
     */
    public String getUserId() {
        if (account == null) {
            return "";
        }
        return account.getUserId();
    }

    public UserInfo getProfile() {
        return profile;
    }

    public String getToken() {
        return account == null ? "" : account.getToken();
    }

    public String getTlsSign() {
        return account == null ? "" : account.getTlsSign();
    }

    public boolean isProfileComplete() {
        return profile == null ? false : profile.isInfoComplete();
    }

    /**
     * Persists before notifying, so subscribers that read the stored values see the new ones. A
     * null or invalid account is still saved (null clears storage) but posts no login event.
     */
    public void setAccount(final UserAccount account) {
        this.account = account;
        saveToPreferences();

        if (this.account != null && this.account.isValid()) {
            EventBusHelper.post(new UserLoginEvent());
        }
    }

    /**
     * Posts a UserInfoValue on every call, including when the profile is null.
     */
    public void setProfile(final UserInfo profile) {
        this.profile = profile;
        saveToPreferences();
        EventBusHelper.post(new UserInfoValue(profile));
    }

    /**
     * Ignored when no account exists, since the signature is stored as part of the account.
     */
    public void setTlsSign(final String tlsSign) {
        if (this.account == null) {
            return;
        }

        account.setTlsSign(tlsSign);
        saveToPreferences();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


}
