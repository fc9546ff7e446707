// Stand-in for the QQ share client: no QQ app; a share is kept in lastParams and reported complete;
// only the members this app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

public class Tencent {

	/** The parameters of the last shareToQQ call, for a run to read. */
	public static Bundle lastParams;

	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public QQToken getQQToken() {
		return token;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastParams = params;
		listener.onComplete(new JSONObject());
	}

	/** No QQ screen is ever opened, so no result is ever for this client. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Holds nothing to release. */
	public void releaseResource() {
	}
}
