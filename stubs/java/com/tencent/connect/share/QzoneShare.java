// Stand-in for the QZone share client: no QQ app; a share is kept in lastParams and reported
// complete; only the members this app calls.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;

public class QzoneShare {

	/** The parameters of the last shareToQzone call, for a run to read. */
	public static Bundle lastParams;

	public QzoneShare(Context context, QQToken token) {
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		lastParams = params;
		listener.onComplete(new JSONObject());
	}
}
