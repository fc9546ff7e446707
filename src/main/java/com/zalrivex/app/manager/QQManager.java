/*
 * Shares a ShareObject through the Tencent QQ SDK, either as a QQ message through the static
 * ActivityMain.mTencent or as a Qzone post built from its QQ token. Both paths fill a Bundle with
 * the object's URL and text plus a title from string resources. Both report errors and completion
 * as toasts on the activity and ignore cancellation. ActivityMain.mTencent must be set before
 * either method is called.
 */
package com.zalrivex.app.manager;

import android.app.Activity;
import android.os.Bundle;

import com.zalrivex.app.activity.ActivityMain;
import com.zalrivex.app.bean.ShareObject;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.o2o.community.ht.custom.R;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

public class QQManager {
	Activity activity;
	public QQManager(Activity act){
		activity = act;
	}
	
	public void shareToQQ(ShareObject so){
		Bundle params = new Bundle();
		params.putString("targetUrl", so.ShareUrl );
		params.putString("title", activity.getResources().getString(R.string.QQShare_Title));
		params.putString("summary", so.ShareContent);
		// so.ImageUrl is passed as given for QQ, whereas the Qzone path takes its image from a
		// fixed local file.
		params.putString("imageLocalUrl",  so.ImageUrl);
		params.putString("appName", activity.getResources().getString(R.string.QQShare_AppName));
		ActivityMain.mTencent.shareToQQ(activity, params, qqShareListener);
	}
	
	public void shareToQZone(ShareObject so){
		QzoneShare qs = new QzoneShare(activity, ActivityMain.mTencent.getQQToken());
		final Bundle params = new Bundle();
		params.putInt("req_type", 6);
		params.putString("title", activity.getResources().getString(R.string.QQShare_Title));
		params.putString("summary", so.ShareContent);
		params.putString("targetUrl", so.ShareUrl);
		
		//分享的图片， ArrayList<String> 类型
		ArrayList<String> arr = new ArrayList<String>();
		// The Qzone image list holds the bundled share icon only if that file exists on disk;
		// otherwise an empty list is sent.
		String imagePath = MyConst.GetLocalPath(activity,"splash/",  "share_icon.png");
		File file = new File(imagePath);
		if(file.exists()) 
			arr.add(imagePath);
		params.putStringArrayList("imageUrl", arr); 
		qs.shareToQzone(activity, params, new IUiListener() {
			
			@Override
			public void onError(UiError e) {
				MyConst.showToast(activity, "onError: " + e.errorMessage);
				
			}
			
			@Override
			public void onComplete(Object response) {
				MyConst.showToast(activity, "onComplete: ");
				
			} 
			
			@Override
			public void onCancel() {
			}
		});
		
	}
	 
	
	/**
	 * Every shareToQQ call on this manager uses this one listener, which holds the activity for as
	 * long as the manager lives.
	 */
	IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
        }
        @Override
        public void onError(UiError e) {
        	MyConst.showToast(activity, "onError: " + e.errorMessage);
        }
        @Override
        public void onComplete(Object response) {
        	MyConst.showToast(activity, "onComplete: ");
        } 
    };

}
