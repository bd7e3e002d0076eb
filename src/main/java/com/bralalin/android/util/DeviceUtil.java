/*
 * Reads two hardware identifiers: the IMEI through TelephonyManager, null when that service is
 * absent, and the wlan0 MAC address from sysfs through a cat process, falling back to all zeros.
 */
package com.bralalin.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.kwai.chat.components.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * 获取设备相关信息的工具类
 */

public class DeviceUtil {

  /**
   * 获取IMEI(International Mobile Equipment Identity，（国际移动设备辨识码）)
   *
   * @param context app上下文
   * @return IMEI
   */
  @SuppressLint("HardwareIds")
  public static String getImei(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return tm != null ? tm.getDeviceId() : null;
  }

  public static String getMacAddress() {
    // The default also stands when the file gives no line (no wlan0, or not readable).
    String mac = "00:00:00:00:00:00";
    String line = "";
    Process pp = null;
    try {
      // exec splits the command on whitespace, so the trailing space adds no argument.
      pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
      InputStreamReader ir = new InputStreamReader(pp.getInputStream());
      LineNumberReader input = new LineNumberReader(ir);

      // Only the first line is used; a null first read ends the loop with the default kept.
      while (line != null) {
        line = input.readLine();
        if (line != null) {
          mac = line.trim();
          break;
        }
      }

    } catch (IOException ex) {
      // 赋予默认值
      mac = "00:00:00:00:00:00";
      ex.printStackTrace();
    } finally {
      // Once a process was started, it is destroyed after the read whether or not the read
      // succeeded.
      if (pp != null) {
        StreamUtils.closeQuietly(pp.getInputStream());
        pp.destroy();
      }
    }
    return mac;
  }
}
