// Stand-in for the xUtils request parameters: files sent as a multipart/form-data body; only the
// members this app calls.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final Map<String, File> files = new LinkedHashMap<String, File>();
	private final Map<String, String> mimeTypes = new LinkedHashMap<String, String>();

	/**
	 * Only file parts are kept. xUtils's RequestParams also takes string body and query parameters
	 * and headers, and this stub has no members for those.
	 */
	public void addBodyParameter(String key, File file, String mimeType) {
		files.put(key, file);
		mimeTypes.put(key, mimeType);
	}

	/** Called by HttpUtils: writes the multipart body into the connection. */
	public void writeTo(HttpURLConnection conn) throws IOException {
		String boundary = "----xUtils" + System.currentTimeMillis();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, File> e : files.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"; filename=\"" + e.getValue().getName() + "\"\r\nContent-Type: "
					+ mimeTypes.get(e.getKey()) + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(e.getValue());
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
	}
}
