// Stand-in replacement of the outside library com.syntweb.communication: whole-file text read
// and write (UTF-8).
package com.syntweb.communication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Filesystem {

	/** The whole text of the file, or "" when it can't be read. */
	public static String ReadFile(String path) {
		if (path == null)
			return "";
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** Writes content over the file (created if missing); false when it fails. */
	public static boolean WriteFile(String path, String content) {
		if (path == null || content == null)
			return false;
		try {
			Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
