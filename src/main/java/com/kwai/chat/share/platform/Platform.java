/*
 * Maps share action names to integer codes, where WeChat session is 2 and timeline is 3, and lists
 * the OAuth platforms.
 */
package com.kwai.chat.share.platform;

import java.util.HashMap;
import java.util.Map;

public class Platform {
	public static final Map<String, Integer> actionCodes = new HashMap<String, Integer>(){
		{
			put("WEI_BO_ACTION", 1);
			put("WEI_XIN_SESSION_ACTION", 2);
			put("WEI_XIN_TIMELINE_ACTION", 3);
			put("QQ_ACTION", 4);
			put("QQ_ZONE_ACTION", 5);
		}
	};

	public static enum OAuthType {
		QQ,
		WX,
		WB
	}
}
