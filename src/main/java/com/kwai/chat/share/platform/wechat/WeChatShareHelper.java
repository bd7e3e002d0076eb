package com.kwai.chat.share.platform.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kwai.chat.components.login.wechat.WxApiHolder;
import com.kwai.chat.share.download.ImageDownloader;
import com.kwai.chat.share.holder.IntHolder;
import com.kwai.chat.share.util.ImageUtils;
import com.kwai.chat.share.util.StringUtils;
import com.kwai.chat.share.data.PicInfo;
import com.kwai.chat.share.data.ShareInfo;
import com.kwai.chat.share.data.WebInfo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信分享
 * The result comes back through the entry activity and is posted on the event bus with the same
 * IntHolder codes as the QQ and Weibo shares: 1 success, 2 error, 3 cancel.
 */
public class WeChatShareHelper implements IWXAPIEventHandler {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed helper
     * to other threads.
     */
    private static volatile WeChatShareHelper instance = null;
    private Context appContext;
    private IWXAPI api;

    /**
     * Only the first caller's context is used, and it is reduced to the application context so the
     * singleton holds no activity.
     */
    public static WeChatShareHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (WeChatShareHelper.class) {
                if (instance == null) {
                    instance = new WeChatShareHelper(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * The WeChat api is created and registered here, in the constructor that runs once for the
     * singleton.
     */
    private WeChatShareHelper(Context context) {
        this.appContext = context.getApplicationContext();
        api = WXAPIFactory.createWXAPI(appContext, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        // The entry activity parses WeChat's answer with the api held here.
        WxApiHolder.setApi(api);
    }

    /**
     * 分享到微信好友
     * @param shareInfo 各种类型的Object
     */
    public void shareToSession(final ShareInfo shareInfo) {
        // A null share is dropped silently and no result event is posted.
        if (shareInfo == null) {
            return;
        }

        // 2: session action code
        dispatchShare(shareInfo, 2);
    }

    /**
     * 分享到微信朋友圈
     * @param shareInfo 各种类型的Object
     */
    public void shareToTimeline(final ShareInfo shareInfo) {
        if (shareInfo == null) {
            return;
        }

        // 3: timeline action code
        dispatchShare(shareInfo, 3);
    }

    /**
     * A share that is neither WEB nor PIC sends nothing. The casts downstream rely on the tag: a
     * WEB-typed object must be a WebInfo and a PIC-typed one a PicInfo.
     */
    private void dispatchShare(ShareInfo shareInfo, int wxScene) {
        if (shareInfo.isWebType()) {
            shareWeb(shareInfo, wxScene);
        } else if (shareInfo.isPicType()) {
            sharePic(shareInfo, wxScene);
        }
    }

    private void shareWeb(ShareInfo shareInfo, int wxScene) {
        final WebInfo webInfo = (WebInfo) shareInfo;
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webInfo.getActionUrl();
        final WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = webInfo.getTitle();
        msg.description = webInfo.getDescription();

        String image = webInfo.getImageUrl();
        // Web thumbnails are stretched to exactly 100 by 100 whatever the source shape; for
        // example, a 400 by 300 image scales by 0.25 and about 0.333.
        final int SCALE_SIZE = 100;

        if (StringUtils.isHttpUrl(image)) {
            new ImageDownloader().download(image, appContext, new ImageDownloader.DownloadCallback() {
                @Override
                public void onSuccess(byte[] imageBytes) {
                    msg.thumbData = ImageUtils.scaleImageBytes(imageBytes, SCALE_SIZE, SCALE_SIZE);
                    sendMessage(msg, wxScene);
                }

                @Override
                public void onFailure() {

                }
            });

        } else if (StringUtils.isInteger(image)) {
            Bitmap bmp = BitmapFactory.decodeResource(appContext.getResources(), Integer.parseInt(image));
            Bitmap thumbBmp = ImageUtils.scaleBitmap(bmp, SCALE_SIZE, SCALE_SIZE);
            msg.thumbData = ImageUtils.compressToPngBytes(thumbBmp, true);
            // compressToPngBytes has already recycled thumbBmp, so normally only bmp is recycled
            // here; the isRecycled checks also cover scaleBitmap handing back bmp itself.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            if (thumbBmp != null && !thumbBmp.isRecycled()) {
                thumbBmp.recycle();
            }
            sendMessage(msg, wxScene);

        } else if (StringUtils.isFileUrl(image)) {
            String filePath = image.substring(7);
            Bitmap bitmap = ImageUtils.loadScaledBitmap(filePath, SCALE_SIZE, SCALE_SIZE);
            if (bitmap != null) {
                msg.thumbData = ImageUtils.compressToPngBytes(bitmap, true);
                sendMessage(msg, wxScene);
            }

        } else {
            // loadScaledBitmap returns null when no file exists at the path, and then nothing is
            // sent.
            Bitmap bitmap = ImageUtils.loadScaledBitmap(image, SCALE_SIZE, SCALE_SIZE);
            if (bitmap != null) {
                msg.thumbData = ImageUtils.compressToPngBytes(bitmap, true);
                sendMessage(msg, wxScene);
            }
        }
    }

    /**
     * For downloads and resources, the unscaled bytes serve as the image and a scaled copy as the
     * thumbnail.
     */
    private void sharePic(ShareInfo shareInfo, int wxScene) {
        PicInfo picInfo = (PicInfo) shareInfo;
        String image = picInfo.getImageUrl();
        final WXMediaMessage msg = new WXMediaMessage();

        // Image thumbnails are 100 wide by 177 high, unlike the square web thumbnails.
        if (StringUtils.isHttpUrl(image)) {
            new ImageDownloader().download(image, appContext, new ImageDownloader.DownloadCallback() {
                @Override
                public void onSuccess(byte[] result) {
                    WXImageObject imgObj = new WXImageObject();
                    imgObj.imageData = result;
                    msg.thumbData = ImageUtils.scaleImageBytes(result, 100, 177);
                    msg.mediaObject = imgObj;
                    sendMessage(msg, wxScene);
                }

                @Override
                public void onFailure() {

                }
            });

        } else if (StringUtils.isInteger(image)) {
            WXImageObject imgObj = new WXImageObject();

            // The resource is re-encoded as PNG for imageData, and the thumbnail is scaled from
            // those same PNG bytes; compressToPngBytes recycles bmp.
            Bitmap bmp = BitmapFactory.decodeResource(appContext.getResources(), Integer.parseInt(image));
            byte[] bytes = ImageUtils.compressToPngBytes(bmp, true);
            imgObj.imageData = bytes;
            msg.thumbData = ImageUtils.scaleImageBytes(bytes, 100, 177);
            msg.mediaObject = imgObj;
            sendMessage(msg, wxScene);

        } else {
            WXImageObject imgObj = new WXImageObject();
            // For a local path, WeChat gets the file path rather than bytes: imageData stays unset
            // and the scaled bitmap only becomes the thumbnail. A missing file sends nothing.
            Bitmap bitmap = ImageUtils.loadScaledBitmap(image, 100, 177);
            if (bitmap != null) {
                byte[] bytes = ImageUtils.compressToPngBytes(bitmap, true);
                imgObj.setImagePath(image);
                msg.thumbData = bytes;
                msg.mediaObject = imgObj;
                sendMessage(msg, wxScene);
            }
        }

    }

    private void sendMessage(WXMediaMessage msg, int wxScene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeTransaction(null);
        req.message = msg;
        // Any value other than 2 falls through to the timeline scene, not only the 3 from
        // shareToTimeline.
        req.scene = wxScene == 2 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        // Sent through the held api, as WxLogin does. The handler is set only when the SDK accepts
        // the request.
        if (WxApiHolder.getApi().sendReq(req)) {
            WxApiHolder.setEventHandler(this);
        }
    }

    /**
     * Requests started by WeChat are ignored; only replies to this helper's sends produce events.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // ERR_OK and user cancel are singled out; every other code, such as a denied or failed
        // send, is reported as an error.
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            EventBus.getDefault().post(new IntHolder(1));
        } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            EventBus.getDefault().post(new IntHolder(3));
        } else {
            EventBus.getDefault().post(new IntHolder(2));
        }
    }

    /**
     * A null type yields the bare millisecond timestamp; otherwise the type is prefixed, so "img"
     * gives img followed by the digits.
     */
    private String makeTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
