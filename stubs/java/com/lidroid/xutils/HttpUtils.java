// Stand-in for the xUtils HTTP library: real HTTP through HttpURLConnection on a background thread,
// callbacks on the main looper; only the members this app calls.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xUtils");
			t.setDaemon(true);
			return t;
		}
	});

	private int timeout = 15000;

	public HttpUtils() {
	}

	public HttpUtils(int connTimeout) {
		timeout = connTimeout;
	}

	public HttpUtils configTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	/**
	 * Returns nothing here, unlike xUtils, whose send and download return an HttpHandler through
	 * which a running request can be cancelled.
	 */
	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		request(method, url, null, null, callBack);
	}

	public void send(HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
		request(method, url, params, null, callBack);
	}

	public void download(String url, String target, RequestCallBack<File> callBack) {
		request(HttpMethod.GET, url, null, target, callBack);
	}

	/** target null: the body as a UTF-8 string; else the body stored in that file. */
	private <T> void request(final HttpMethod method, final String url, final RequestParams params,
			final String target, final RequestCallBack<T> callBack) {
		final int t = timeout;
		final Handler handler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(t);
					conn.setReadTimeout(t);
					conn.setRequestMethod(method.name());
					if (params != null) {
						params.writeTo(conn);
					}
					int code = conn.getResponseCode();
					if (code < 200 || code >= 300) {
						// The status code ends up only in the message text. xUtils's HttpException
						// also carries it as an exception code, and this stub has no member for
						// that.
						post(handler, callBack, null, new HttpException(code + " " + conn.getResponseMessage(), null));
						return;
					}
					InputStream in = conn.getInputStream();
					Object result;
					if (target == null) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						copy(in, out);
						result = out.toString("UTF-8");
					} else {
						File file = new File(target);
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						copy(in, out);
						out.close();
						result = file;
					}
					in.close();
					post(handler, callBack, (T) result, null);
				} catch (IOException e) {
					post(handler, callBack, null, new HttpException(e.toString(), e));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private static <T> void post(Handler handler, final RequestCallBack<T> callBack, final T result,
			final HttpException error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					callBack.onSuccess(new ResponseInfo<T>(result));
				} else {
					callBack.onFailure(error, error.getMessage());
				}
			}
		});
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
