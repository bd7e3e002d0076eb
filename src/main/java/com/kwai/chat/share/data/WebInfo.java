package com.kwai.chat.share.data;

/**
 * A web page to share: title, description, the page's url and an image given in the same forms
 * as PicInfo's (http(s) url, resource id, file:// url or local path).
 */
public class WebInfo extends ShareInfo {

	private String title;

	private String description;

	private String actionUrl;

	private String imageUrl;

	public WebInfo() {
		super();
		type = Type.WEB;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
