/*
 * Turns JPush broadcasts into app actions. onReceive dispatches on the intent action. A new
 * registration ID goes to onBind, which on error code 0 fills the shared PushInfoDao.Instance
 * fields and uploads them. An opened notification either starts ActivityMain bare or, when it
 * carries extras, passes through onNotificationClicked and updateContent, which pack title,
 * message and extras into a BaiduPushMessage for ActivityMain. Custom messages and received
 * notifications are only printed, and other actions are logged.
 */
package com.zalrivex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.zalrivex.app.activity.ActivityMain;
import com.zalrivex.app.bean.Constants;
import com.zalrivex.app.dao.PushInfoDao;
import com.zalrivex.app.helper.BaiduPushMessage;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.o2o.community.ht.custom.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles JPush broadcasts. A registration goes to onBind and a tapped notification opens
 * ActivityMain; the other actions are just logged.
 */
public class MyJPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive - " + intent.getAction());
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			// JPush supplies only a registration ID, so it is passed as both userId and channelId,
			// with error code 0 so that onBind takes its storing branch.
			onBind(context, 0, null, regId, regId, null);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
						System.out.println("收到了自定义消息。消息内容是："
								+ bundle.getString(JPushInterface.EXTRA_MESSAGE));

		}else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
						System.out.println("收到了通知");
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
						System.out.println("收到了通知ACTION_NOTIFICATION_OPENED");
			String ex = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Log.e(TAG,"ex:"+ex);
			// A missing extras string or the empty JSON object "{}" leaves nothing to forward, so
			// ActivityMain is just started.
			if (ex == null || "{}".equals(ex)) {
					Log.e(TAG,"ex:extras is null ");
					Intent i = new Intent(context, ActivityMain.class);
					// A receiver's context is not an activity, so NEW_TASK is required for
					// startActivity to be allowed.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
			} else {
				String title = bundle.getString(JPushInterface.EXTRA_TITLE);
				String description = bundle.getString(JPushInterface.EXTRA_MESSAGE);
				// The raw extras JSON string is forwarded as customContentString.
				onNotificationClicked(context, title, description, ex);
			}
		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		Log.d(TAG, notifyString);
		if (!TextUtils.isEmpty(customContentString)) {
			JSONObject customJson = null;
			try {
				// The custom content is parsed here only to read "mykey"; a parse failure is
				// printed and the notification is still forwarded below.
				customJson = new JSONObject(customContentString);
				String myValue = null;
				if (!customJson.isNull("mykey")) {
					myValue = customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		BaiduPushMessage bpm = new BaiduPushMessage();
		bpm.setTitle(title);
		bpm.setDescription(description);
		bpm.setCustomContentString(customContentString);
		updateContent(context, notifyString, bpm);
	}

	private void updateContent(Context context, String content,
			BaiduPushMessage bpm) {
		Intent intent = new Intent();
		intent.putExtra(Constants.IntentString_BaiduYunPushMessage,
				content);
		intent.setClass(context.getApplicationContext(),
				ActivityMain.class);
		if (bpm != null) {
			Bundle bundle = new Bundle();
			// putExtras merges this bundle into the intent's extras, so under this key the
			// Serializable message replaces the text string put above.
			bundle.putSerializable(
					Constants.IntentString_BaiduYunPushMessage, bpm);
			intent.putExtras(bundle);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		Log.i("Tag", "接收到推送的消息");
		Log.i("Tag", errorCode + "errorCode");
		Log.i("Tag", appid + "appid");
		Log.i("Tag", userId + "userId");
		Log.i("Tag", channelId + "channelId");
		Log.i("Tag", requestId + "requestId");
		// All four shared fields are set on the same singleton before UploadPushInfo is called
		// with the context.
		if (errorCode == 0) {
			// 绑定成功
			PushInfoDao.Instance.PushChannelId = channelId;
			PushInfoDao.Instance.PushUserId = userId;
			PushInfoDao.Instance.TermCode = MyConst.getDeviceId(context);
			PushInfoDao.Instance.AppId = (String) context.getResources().getText(R.string.appId);
			PushInfoDao.Instance.UploadPushInfo(context);
		}
		Log.d(TAG, responseString);
	}

}
