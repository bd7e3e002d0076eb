/*
 * Runs as a short-lived activity that shares a web page or picture to QQ friends or Qzone, and
 * that logs in with QQ. launchQQShare and launchQzoneShare start it with a platform type of 4 or 5
 * and a ShareInfo extra, and onShareRequested uses that type to pick shareToFriend or
 * shareToQzone. onPrepare creates the Tencent client that every share, login and profile call
 * uses, so it has to run before any of them. The SDK hands results back through onActivityResult:
 * shareListener posts an IntHolder outcome on EventBus, while loginListener stores the token and
 * then fetchUserInfo posts an OAuthInfo. Every listener path ends by finishing the activity.
 */
package com.kwai.chat.share.platform.qq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.chat.share.download.ImageDownloader;
import com.kwai.chat.share.download.ImageDownloader.DownloadCallback;
import com.kwai.chat.share.holder.IntHolder;
import com.kwai.chat.share.util.ImageUtils;
import com.kwai.chat.share.util.StringUtils;
import com.kwai.chat.share.data.OAuthInfo;
import com.kwai.chat.share.data.PicInfo;
import com.kwai.chat.share.data.ShareInfo;
import com.kwai.chat.share.data.WebInfo;
import com.kwai.chat.share.platform.Platform;
import com.kwai.chat.share.platform.ShareBaseActivity;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class QQProxy extends ShareBaseActivity {
	private String accessToken;
	private String expiresIn;
	private String openId;
	Tencent tencent;
	@Override
	protected void onPrepare(Bundle savedInstanceState) {
		// The client is built from the application context and is released in onDestroy.
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());

	}

	@Override
	protected void onShareRequested(ShareInfo shareInfo) {
	    if(shareInfo != null){
            // 4 and 5 are the values the two static launchers put in the intent; any other type
            // sends nothing.
            if(platformType == 4){
                shareToFriend(shareInfo);
            }else if(platformType == 5){
                shareToQzone(shareInfo);
            }
        }

	}

	@Override
	protected void onLogin() {
		// The login result does not come back here; it arrives in onActivityResult and is routed
		// to loginListener.
		tencent.login(this, "all", loginListener);
	}

	/**
	 * A web share sends title, link and summary plus an optional image reference. A picture share
	 * needs a local file, so an http image is downloaded first and the share is sent from the
	 * download callback.
	 */
	private void shareToFriend(ShareInfo shareInfo){
	    final Bundle bundle=new Bundle();
        if(shareInfo.isWebType()){
            WebInfo webInfo=(WebInfo)shareInfo;
            bundle.putInt("req_type", 1);
            bundle.putInt("cflag", 0);
            bundle.putString("title", webInfo.getTitle());
            bundle.putString("targetUrl", webInfo.getActionUrl());
            bundle.putString("summary", webInfo.getDescription());
            String filePath=webInfo.getImageUrl();
            Log.v("devlog", "vote share qq file path="+filePath);
            // A numeric string is taken as a drawable resource id. The resource is decoded,
            // written as PNG to a fixed file and recycled once saved, and that file path is what
            // gets shared.
            if(StringUtils.isInteger(filePath)){
                Bitmap bm=BitmapFactory.decodeResource(this.getResources(), Integer.parseInt(filePath));
                ImageUtils.saveBitmapToFile(bm, new File("/sdcard/share/qq.png"), Bitmap.CompressFormat.PNG);
                if(bm!=null&&!bm.isRecycled()){
                    bm.recycle();
                }
                bundle.putString("imageUrl", "/sdcard/share/qq.png");
            }else if(StringUtils.isFileUrl(filePath)){
                bundle.putString("imageUrl", filePath.substring(7));
            }else if(StringUtils.isHttpUrl(filePath)){
                bundle.putString("imageUrl", filePath);
            }else{
                // When the source matches none of these forms, the share goes out with no image.
                bundle.putString("imageUrl", null);
            }
            bundle.putString("appName", "FOMO");
            tencent.shareToQQ(this, bundle, shareListener);
        }else if(shareInfo.isPicType()){
            final PicInfo picInfo=(PicInfo)shareInfo;
            bundle.putInt("req_type", 5);
            bundle.putInt("cflag", 0);
            String filePath=picInfo.getImageUrl();
            if(StringUtils.isInteger(filePath)){
                Bitmap bm=BitmapFactory.decodeResource(this.getResources(), Integer.parseInt(filePath));
                ImageUtils.saveBitmapToFile(bm, new File("/sdcard/share/qq.png"), Bitmap.CompressFormat.PNG);
                if(bm!=null&&!bm.isRecycled()){
                    bm.recycle();
                }
                bundle.putString("imageLocalUrl", "/sdcard/share/qq.png");
                bundle.putString("appName", "FOMO");
                tencent.shareToQQ(this, bundle, shareListener);
            }else if(StringUtils.isHttpUrl(filePath)){
                // The download is asynchronous, which is why the bundle is final: the callback
                // finishes filling it and then shares. If the download fails, the activity
                // finishes without posting any result event.
                ImageDownloader downloader=new ImageDownloader();
                downloader.download(filePath, this, new DownloadCallback(){

                    @Override
                    public void onSuccess(byte[] data) {
                        // Writes to the same qq.png that the resource branch uses, so each share
                        // overwrites the previous image.
                        File file=ImageUtils.writeBytesToFile(data, "/sdcard/share/", "qq.png");
                        bundle.putString("imageLocalUrl", file.getPath());
                        bundle.putString("appName", "FOMO");
                        tencent.shareToQQ(QQProxy.this, bundle, shareListener);
                    }

                    @Override
                    public void onFailure() {
                        finish();
                    }});
            }else{
                // Any other string is passed as a local file path without changes.
                bundle.putString("imageLocalUrl", filePath);
                bundle.putString("appName", "FOMO");
                tencent.shareToQQ(this, bundle, shareListener);
            }
        }
	}

	/**
	 * A web share puts its image into a list under "imageUrl" and calls shareToQzone. If the
	 * source is not a resource id, an http URL or a file URL, the list stays empty. The picture
	 * branch follows the same flow as the friend share, except that cflag is 1, and it also ends
	 * in shareToQQ.
	 */
	private void shareToQzone(ShareInfo shareInfo){
	    final Bundle bundle=new Bundle();
        if(shareInfo.isWebType()){
            final WebInfo webInfo=(WebInfo)shareInfo;
            bundle.putInt("req_type", 1);
            bundle.putInt("cflag", 0);
            bundle.putString("title", webInfo.getTitle());
            bundle.putString("summary", webInfo.getDescription());
            bundle.putString("targetUrl", webInfo.getActionUrl());
            bundle.putString("appName", "FOMO");
            // Capacity 1 because at most one of the branches below adds an entry.
            ArrayList<String> imageList=new ArrayList<String>(1);
            String filePath=webInfo.getImageUrl();
            Log.v("devlog", "vote share qq file path="+filePath);
            if(StringUtils.isInteger(filePath)){
                Bitmap bm=BitmapFactory.decodeResource(this.getResources(), Integer.parseInt(filePath));
                ImageUtils.saveBitmapToFile(bm, new File("/sdcard/share/qq.png"), Bitmap.CompressFormat.PNG);
                if(bm!=null&&!bm.isRecycled()){
                    bm.recycle();
                }
                imageList.add("/sdcard/share/qq.png");
            }else if(StringUtils.isHttpUrl(filePath)){
                imageList.add(filePath);
            }else  if(StringUtils.isFileUrl(filePath)){
                imageList.add(filePath.substring(7));
            }
            bundle.putStringArrayList("imageUrl", imageList);
            tencent.shareToQzone(this, bundle, shareListener);
        }else if(shareInfo.isPicType()){
            final PicInfo picInfo=(PicInfo)shareInfo;
            bundle.putInt("req_type", 5);
            bundle.putInt("cflag", 1);
            String filePath=picInfo.getImageUrl();
            if(StringUtils.isInteger(filePath)){
                Bitmap bm=BitmapFactory.decodeResource(this.getResources(), Integer.parseInt(filePath));
                ImageUtils.saveBitmapToFile(bm, new File("/sdcard/share/qq.png"), Bitmap.CompressFormat.PNG);
                if(bm!=null&&!bm.isRecycled()){
                    bm.recycle();
                }
                bundle.putString("imageLocalUrl", "/sdcard/share/qq.png");
                bundle.putString("appName", "FOMO");
                tencent.shareToQQ(this, bundle, shareListener);
            }else if(StringUtils.isHttpUrl(filePath)){
                ImageDownloader downloader=new ImageDownloader();
                downloader.download(filePath, this, new DownloadCallback(){

                    @Override
                    public void onSuccess(byte[] data) {
                        File file=ImageUtils.writeBytesToFile(data, "/sdcard/share/", "qq.png");
                        bundle.putString("imageLocalUrl", file.getPath());
                        bundle.putString("appName", "FOMO");
                        tencent.shareToQQ(QQProxy.this, bundle, shareListener);
                    }

                    @Override
                    public void onFailure() {
                        finish();
                    }});
            }else{
                bundle.putString("imageLocalUrl", filePath);
                bundle.putString("appName", "FOMO");
                tencent.shareToQQ(this, bundle, shareListener);
            }
        }
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		tencent.releaseResource();
	}

	/**
	 * AuthListener already finishes on null or empty responses, so this override only sees a
	 * non-empty JSON object. The token has to be saved before fetchUserInfo, because the profile
	 * request reads it from the client.
	 */
	private IUiListener loginListener=new AuthListener(){

		@Override
		protected void onAuthResult(JSONObject json) {
			saveAuthToken(json);
			fetchUserInfo();
		}};

	/**
	 * Builds the request from the client's current QQ token, the one saveAuthToken set.
	 */
	final void fetchUserInfo(){
		UserInfo userInfo=new UserInfo(this, tencent.getQQToken());
		userInfo.getUserInfo(userInfoListener);
	}

	/**
	 * Reads five profile fields. getString throws when any one is missing, and the outer catch
	 * then finishes without posting anything.
	 */
	IUiListener userInfoListener=new IUiListener(){

		@Override
		public void onComplete(Object obj) {
			// Assumes the SDK delivers a JSONObject; any other type throws ClassCastException
			// outside the try block.
			JSONObject jsonObj=(JSONObject)obj;
			try {
				String nickname = jsonObj.getString("nickname");
				String gender = jsonObj.getString("gender");
				String province = jsonObj.getString("province");
				String city = jsonObj.getString("city");
				String figureUrl = jsonObj.getString("figureurl_qq_1");

				OAuthInfo info = new OAuthInfo();
				info.setToken(accessToken);

				try {
					// If expiresIn is null or not numeric, for example "abc", the expiry is left
					// unset and the info is still posted.
					info.setExpiresIn(Long.parseLong(expiresIn));
				} catch (Exception e) {
					// 异常情况下,保留失效时间为空
				}
				info.setOpenId(openId);
				info.setProvince(province);
				info.setNikeName(nickname);
				info.setSex(gender);
				info.setCity(city);
				info.setHeadImgUrl(figureUrl);
				info.setoAuthType(Platform.OAuthType.QQ);
				// The profile is posted before finish, so subscribers get it even though the
				// activity is closing.
				EventBus.getDefault().post(info);
				finish();

			} catch (Exception e) {
				finish();
			}
		}

		@Override
		public void onError(UiError uiError) {
			finish();
		}

		@Override
		public void onCancel() {
			finish();
		}};
	/**
	 * Maps each outcome to an IntHolder code, 1 for complete, 2 for error and 3 for cancel, then
	 * closes the activity. WBProxy posts the same codes.
	 */
	IUiListener shareListener=new IUiListener(){

		@Override
		public void onCancel() {
			EventBus.getDefault().post(new IntHolder(3));
			QQProxy.this.finish();
		}

		@Override
		public void onComplete(Object response) {
			EventBus.getDefault().post(new IntHolder(1));
			QQProxy.this.finish();
		}

		@Override
		public void onError(UiError uiError) {
			EventBus.getDefault().post(new IntHolder(2));
			QQProxy.this.finish();
		}};

	/**
	 * The three fields are assigned as they are read, even when empty. The client only receives
	 * them when all three are non-empty. A missing key throws, the exception is swallowed, and the
	 * field it was filling along with any later ones keep their earlier values.
	 */
	private void saveAuthToken(JSONObject json){
		try {
			accessToken = json.getString("access_token");
			expiresIn = json.getString("expires_in");
			openId = json.getString("openid");
			if(!(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(expiresIn) ||TextUtils.isEmpty(openId))){
				tencent.setAccessToken(accessToken, expiresIn);
				tencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Base listener for login results. A null or empty JSON response only finishes the activity.
	 * Otherwise onAuthResult runs, and its default implementation finishes the activity.
	 */
	class AuthListener implements IUiListener {

		@Override
		public void onCancel() {
			finish();
		}

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				finish();
				return;
			}
			JSONObject json = (JSONObject) response;
			// response is already non-null at this point, so only the empty-object case is caught
			// here.
			if (null != json && json.length() == 0) {
				finish();
			} else {
				onAuthResult((JSONObject) response);
			}
		}

		/**
		 * Finishes by default; loginListener overrides this method to save the token and fetch the
		 * profile.
		 */
		protected void onAuthResult(JSONObject json) {
			finish();
		}

		@Override
		public void onError(UiError uiError) {
			finish();
		}

	}

    /**
     * Any request code other than these four is ignored, and no listener is called for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // share results go to the share listener, login results to the login listener
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data,  shareListener);
        } else if (requestCode == 10104) {
            Tencent.onActivityResultData(requestCode,resultCode,data,shareListener);
        } else if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode,resultCode,data,loginListener);
        }
    }

    /**
     * Does nothing when context is null; type 4 sends the request to shareToFriend.
     */
    public static void launchQQShare(ShareInfo shareInfo, Context context){
        if(context!=null){
            Intent intent=new Intent(context, QQProxy.class);
            intent.putExtra(platformTypeKey, 4);
            intent.putExtra("share_info", shareInfo);
            context.startActivity(intent);
        }
    }

    /**
     * Type 5 sends the request to shareToQzone.
     */
    public static void launchQzoneShare(ShareInfo shareInfo, Context context){
        if(context!=null){
            Intent intent=new Intent(context, QQProxy.class);
            intent.putExtra(platformTypeKey, 5);
            intent.putExtra("share_info", shareInfo);
            context.startActivity(intent);
        }

    }
}
