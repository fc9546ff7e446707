// Stand-in for the WeChat client factory: no WeChat app; a sent request is kept in lastRequest;
// only the members this app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	/** The app id of the last registerApp call and the last request sent, for a run to read. */
	public static String registeredAppId;
	public static SendMessageToWX.Req lastRequest;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				registeredAppId = appId;
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastRequest = req;
				return true;
			}
		};
	}
}
