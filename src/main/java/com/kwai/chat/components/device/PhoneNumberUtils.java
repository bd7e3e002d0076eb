package com.kwai.chat.components.device;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.kwai.chat.components.tracer.Tracer;

/**
 * 本机号码
 */
public class PhoneNumberUtils {

    /**
     * The SIM's own number, or null when it is unknown or READ_PHONE_STATE is not granted.
     */
    public static String getPhoneNumber(Activity activity) {
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            Tracer.warn("no permission to read the phone number");
            return null;
        }
    }
}
