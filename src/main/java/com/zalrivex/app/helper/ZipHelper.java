/*
 * Extracts every entry of a zip archive into a target directory. Directory entries become folders,
 * and each file entry gets its parent folders created before its bytes are copied through an 8 KB
 * buffer. The ZipFile is closed in the finally block even when an entry fails, and any IOException
 * reaches the caller.
 */
package com.zalrivex.app.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压zip文件
 */
public class ZipHelper {

	/**
	 * 把zipFile解压到folderPath目录
	 */
	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File desFile = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					desFile.mkdirs();
					continue;
				}
				// Entries may come before their own directory entry or have none, so each file
				// creates its parent folders itself.
				desFile.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(desFile);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				in.close();
				out.close();
			}
		} finally {
			zf.close();
		}
	}
}
