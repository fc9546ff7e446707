// Stand-in for the Tencent analytics client: records nothing; only the members this app calls.
package com.tencent.stat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
