package com.bralalin.call.pojo;

import android.text.TextUtils;

import com.kwai.buff.R;
import com.kwai.chat.components.context.GlobalContext;

import java.util.Calendar;
import java.util.Date;

/**
 * A user's profile as the server sends it (login, /user, /chat/find). Field names are the JSON
 * keys. gender is 0 = female, 1 = male, -1 while the server has none; birth is in ms, 0 = unset.
 */
public class UserInfo {

    private String id;
    private String name;
    private String avatar;
    private int gender = -1;
    private long birth;
    private int score;
    private String qq;
    private String geoAddress;
    private boolean followed;
    private boolean following;

    public UserInfo() {
    }

    public UserInfo(String userId) {
        this.id = userId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getGender() {
        return gender;
    }

    public long getBirth() {
        return birth;
    }

    public int getScore() {
        return score;
    }

    public String getQq() {
        return qq;
    }

    public String getGeoAddress() {
        return geoAddress;
    }

    public boolean isFollowed() {
        return followed;
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * What the profile-complete page fills in: name, avatar, gender and birthday.
     */
    public boolean isInfoComplete() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(avatar) && gender >= 0 && birth > 0;
    }

    public static String getGenderName(int gender) {
        return GlobalContext.getAppContext().getString(gender == 0 ? R.string.gender_female : R.string.gender_male);
    }

    public static int getAge(long birth) {
        return getAge(new Date(birth));
    }

    /**
     * Whole years from the birthday to today.
     */
    public static int getAge(Date birthday) {
        Calendar born = Calendar.getInstance();
        born.setTime(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return Math.max(0, age);
    }
}
