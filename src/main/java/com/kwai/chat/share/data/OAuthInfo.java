/*
 * Holds the account data a platform login returns: the token, its lifetime, the open id, profile
 * fields and the login type. The class has only setters, so these values can be filled in but not
 * read back.
 */
package com.kwai.chat.share.data;

import com.kwai.chat.share.platform.Platform;

/**
 * The account a platform login returns: token, its lifetime, the open id and the user's profile.
 */
public class OAuthInfo {

	private String token;

	/**
	 * Stored exactly as the login result hands it over; no unit conversion takes place here.
	 */
	private long expiresIn;

	private String openId;

	private String province;

	private String nikeName;

	private String sex;

	private String city;

	private String headImgUrl;

	/**
	 * Records which platform login the other fields came from.
	 */
	private Platform.OAuthType oAuthType;

	public void setToken(String token) {
		this.token = token;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setNikeName(String nikeName) {
		this.nikeName = nikeName;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	public void setoAuthType(Platform.OAuthType oAuthType) {
		this.oAuthType = oAuthType;
	}
}
