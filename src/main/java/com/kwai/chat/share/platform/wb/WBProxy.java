/*
 * Runs as a short-lived activity that shares a web page or picture to Weibo through
 * WbShareHandler. onPrepare creates and registers the handler that both sending and result
 * handling use. onShareRequested starts one WeiboMultiMessage, and shareWebpage or sharePicture
 * fills it, sometimes only after an asynchronous download, before sendMessage hands it to the
 * handler. Weibo returns through onNewIntent, which passes the intent to the handler so that one
 * of the WbShareCallback methods runs; each posts an IntHolder code and finishes. installSdk is a
 * static hook that installs the SDK with the app key, redirect URL and scope list.
 */
package com.kwai.chat.share.platform.wb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.kwai.chat.share.download.ImageDownloader;
import com.kwai.chat.share.download.ImageDownloader.DownloadCallback;
import com.kwai.chat.share.holder.IntHolder;
import com.kwai.chat.share.util.ImageUtils;
import com.kwai.chat.share.util.StringUtils;
import com.kwai.chat.share.data.PicInfo;
import com.kwai.chat.share.data.ShareInfo;
import com.kwai.chat.share.data.WebInfo;
import com.kwai.chat.share.platform.ShareBaseActivity;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

import org.greenrobot.eventbus.EventBus;

public class WBProxy extends ShareBaseActivity implements WbShareCallback{

    private WbShareHandler shareHandler;

    @Override
    protected void onPrepare(Bundle savedInstanceState) {
        // The handler has to exist before onShareRequested or onNewIntent use it.
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();
    }

    @Override
    protected void onShareRequested(ShareInfo shareInfo) {
        if(shareInfo != null){
            // A single message per request; the helper fills it and sends it, either directly or
            // from a download callback.
            WeiboMultiMessage weiboMessage=new WeiboMultiMessage();
            if(shareInfo.isWebType()){
                shareWebpage(shareInfo, weiboMessage);
            }else if(shareInfo.isPicType()) {
                sharePicture(shareInfo,weiboMessage);
            }
        }
    }

    /**
     * Weibo login is not handled here, so this does nothing.
     */
    @Override
    protected void onLogin() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Turns the returned intent into a call to onWbShareSuccess, onWbShareCancel or
        // onWbShareFail on this activity.
        shareHandler.doResultIntent(intent, this);
    }

    public static void installSdk(Context context){
        // Uses the application context both to install the SDK and to build its AuthInfo.
        WbSdk.install(context.getApplicationContext(),new AuthInfo(context.getApplicationContext(), "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
    }

    @Override
    public void onWbShareSuccess() {
        Log.d("devlog01","vote wb success");
        EventBus.getDefault().post(new IntHolder(1));
        finish();
    }

    @Override
    public void onWbShareCancel() {
        EventBus.getDefault().post(new IntHolder(3));
        finish();
    }

    @Override
    public void onWbShareFail() {
        EventBus.getDefault().post(new IntHolder(2));
        finish();
    }

    private ImageObject toImageObject(Bitmap bitmap){
        ImageObject object=new ImageObject();
        object.setImageObject(bitmap);
        return object;
    }

    /**
     * Fills a web page object with a fresh GUID, the title, the description and the link, plus a
     * 100x100 thumbnail and an image object. The image source is tested in this order: http URL
     * (downloaded), resource id, file URL, then plain local path.
     */
    private void shareWebpage(ShareInfo shareInfo,final WeiboMultiMessage message){
        WebInfo webInfo=(WebInfo)shareInfo;
        final WebpageObject webpage=new WebpageObject();
        webpage.identify = Utility.generateGUID();
        webpage.title = webInfo.getTitle();
        webpage.description = webInfo.getDescription();
        webpage.actionUrl = webInfo.getActionUrl();
        String filePath=webInfo.getImageUrl();
        Log.v("devlog","vote share weibo file path="+filePath);
        if(StringUtils.isHttpUrl(filePath)){
            ImageDownloader downloader=new ImageDownloader();
            downloader.download(filePath, this, new DownloadCallback(){

                @Override
                public void onSuccess(byte[] data) {
                    // The thumbnail is a 100x100 scaled copy of the downloaded bytes, and the full
                    // image is decoded from the same bytes.
                    webpage.thumbData = ImageUtils.scaleImageBytes(data, 100, 100);
                    message.mediaObject = webpage;
                    message.imageObject=toImageObject(ImageUtils.bytesToBitmap(data));
                    sendMessage(message);
                }

                @Override
                public void onFailure() {
                    // As for pictures: the activity ends without posting any result event.
                    finish();
                }});
        }else if(StringUtils.isInteger(webInfo.getImageUrl())){
            // The decoded resource feeds both the scaled thumbnail and the image object before the
            // bitmap is recycled.
            Bitmap bm=BitmapFactory.decodeResource(this.getResources(), Integer.parseInt(filePath));
            webpage.setThumbImage(ImageUtils.scaleBitmap(bm, 100, 100));
            message.mediaObject = webpage;
            message.imageObject=toImageObject(bm);
            bm.recycle();
            sendMessage(message);
        }else if(StringUtils.isFileUrl(filePath)){
            Bitmap bm=ImageUtils.loadScaledBitmap(filePath.substring(7), 100, 100);
            webpage.setThumbImage(bm);
            message.mediaObject = webpage;
            message.imageObject=toImageObject(bm);
            sendMessage(message);
        }else{
            // Any other string is treated as a local file path.
            Bitmap bm=ImageUtils.loadScaledBitmap(filePath, 100, 100);
            webpage.setThumbImage(bm);
            message.mediaObject = webpage;
            message.imageObject=toImageObject(bm);
            sendMessage(message);
        }
    }

    /**
     * Attaches only an image: raw bytes for an http URL, a decoded bitmap for a resource id, and
     * otherwise the string as an image path. A failed download finishes the activity without
     * posting a result.
     */
    private void sharePicture(ShareInfo shareInfo,final WeiboMultiMessage message){
        PicInfo picInfo=(PicInfo)shareInfo;
        final ImageObject image=new ImageObject();
        String filePath=picInfo.getImageUrl();
        if(StringUtils.isHttpUrl(filePath)){
            ImageDownloader downloader=new ImageDownloader();
            downloader.download(filePath, this, new DownloadCallback(){

                @Override
                public void onSuccess(byte[] data) {
                    image.imageData=data;
                    message.imageObject=image;
                    sendMessage(message);
                }

                @Override
                public void onFailure() {
                    finish();
                }});
        }else if(StringUtils.isInteger(filePath)){
            Bitmap bitmap=BitmapFactory.decodeResource(this.getResources(), Integer.parseInt(filePath));
            image.setImageObject(bitmap);
            message.imageObject=image;
            sendMessage(message);
        }else{
            image.imagePath=filePath;
            message.imageObject=image;
            sendMessage(message);
        }
    }

    private void sendMessage(WeiboMultiMessage message){
        // Every path in both helpers sends through this one call, and the outcome comes back via
        // onNewIntent.
        shareHandler.shareMessage(message, true);
    }

    /**
     * Type 1 marks a Weibo share. Unlike the QQ launchers, there is no null check on context.
     */
    public static void launchWeiboShare(ShareInfo shareInfo, Context context){
        Intent intent=new Intent(context, WBProxy.class);
        intent.putExtra(platformTypeKey, 1);
        intent.putExtra("share_info", shareInfo);
        context.startActivity(intent);
    }
}
