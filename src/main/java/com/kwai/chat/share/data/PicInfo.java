package com.kwai.chat.share.data;

public class PicInfo extends ShareInfo {

	private String imageUrl;

	/**
	 * The PIC type routes this object to sharePic in WeChatShareHelper.
	 */
	public PicInfo() {
		super();
		type = Type.PIC;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * 图片url，支持三种形式：
	 *  可用的http(s)连接
	 *  resouce id
	 *  本地文件路径
	 * @param imageUrl 图片url
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
