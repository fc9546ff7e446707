// Stand-in for the Baidu analytics client: records nothing; only the members this app calls.
package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Fragment fragment) {
	}

	public static void onPause(Fragment fragment) {
	}

	public static void bindJSInterface(Context context, WebView webView) {
	}
}
