package com.kwai.chat.share.util;

public class StringUtils {
	/**
	 * 判断一个字符串是否为http(s)链接
	 * @return 是否为http(s)链接
	 */
	public static boolean isHttpUrl(String str) {
		return str != null && (str.startsWith("http") || str.startsWith("https"));
	}

	/**
	 * 判断一个字符串是否是数字
	 * @return 是否是
	 */
	public static boolean isInteger(String str) {
		boolean res;
		if (str == null) {
			res = false;
		}
		try {
			// A null or non-numeric string throws here, so res ends false.
			Integer.parseInt(str);
			res = true;
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	/**
	 * 判断是否是一个文件链接
	 */
	public static boolean isFileUrl(String url) {
		return url == null ? false : url.startsWith("file://");
	}
}
