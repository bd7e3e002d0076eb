/*
 * Stand-in for the Weibo SDK 4.x share message (com.sina.weibo.sdk.api.WeiboMultiMessage): a web
 * page and/or an image.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
    public ImageObject imageObject;
}
