// Stand-in replacement of the outside library com.syntweb.communication: whole-file text read
// and write (UTF-8).
package com.syntweb.communication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Filesystem {

	/** The whole text of the file, or "" when it can't be read. */
	public static String ReadFile(String path) {
		if (path == null)
			return "";
		try {
			FileInputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0)
					content.write(buffer, 0, n);
				return new String(content.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	/** Writes content over the file (created if missing); false when it fails. */
	public static boolean WriteFile(String path, String content) {
		if (path == null || content == null)
			return false;
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
