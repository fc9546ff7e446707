// Stand-in for the bank payment keyboard: no keyboard here, so it handles no URL; only the members
// this app calls.
package cmb.pb.util;

import android.app.Activity;
import android.webkit.WebView;

public class CMBKeyboardFunc {

	public CMBKeyboardFunc(Activity activity) {
	}

	/** false: the URL is left to the caller. */
	public boolean HandleUrlCall(WebView view, String url) {
		return false;
	}
}
