// Stand-in for the xUtils image loader: loads a local path or an http URL in the background and sets
// the bitmap on the main thread; only the members this app calls.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {

	/** The context is not needed here: nothing is cached. */
	public BitmapUtils(Context context) {
	}

	public void display(final ImageView container, final String uri) {
		final Handler handler = new Handler(Looper.getMainLooper());
		HttpUtils.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					if (uri.startsWith("http")) {
						HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
						InputStream in = conn.getInputStream();
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
						conn.disconnect();
					} else {
						bitmap = BitmapFactory.decodeFile(uri);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				if (result != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							container.setImageBitmap(result);
						}
					});
				}
			}
		});
	}
}
