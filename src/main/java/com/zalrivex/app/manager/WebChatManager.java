/*
 * Sends a web page link to WeChat, either to a chat or to Moments, through ActivityMain.wxApi.
 * Both public methods route to wechatShare and differ only in the scene flag they pass.
 */
package com.zalrivex.app.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrivex.app.activity.ActivityMain;
import com.zalrivex.app.bean.ShareObject;
import com.zalrivex.app.utils.UiUtils;
import com.zalrivex.o2o.community.ht.custom.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * 分享微信网页
 */
public class WebChatManager {
	public Context context = null;

	public WebChatManager(Context context) {
		this.context = context;
	}

	private void wechatShare(ShareObject so, final int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = so.ShareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);

		msg.title = UiUtils.getString(R.string.share_content_title);
		msg.description = so.ShareContent;
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.share_icon);
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds becomes the transaction tag, so requests made in
		// different milliseconds carry different tags.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// A flag of 0 selects a chat session; any other value, including the 1 from ShareMoment,
		// selects the Moments timeline.
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		ActivityMain.wxApi.sendReq(req);

	}

	public void ShareFriend(ShareObject so) {
		wechatShare(so, 0);
	}

	public void ShareMoment(ShareObject so) {
		wechatShare(so, 1);

	}
}
