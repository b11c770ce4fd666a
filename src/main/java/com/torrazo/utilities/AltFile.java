package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers on path strings. Readers return null when the file or resource cannot be read.
 */
public class AltFile {
	public static String readFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static String readFile(String path) {
		return readFile(new File(path));
	}

	/** Reads a resource found relative to the class, as UTF-8 text. */
	public static String readResource(Class<?> c, String name) {
		try (InputStream in = c.getResourceAsStream(name)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean writeFile(String path, String contents) {
		try {
			Files.write(new File(path).toPath(), contents.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void copyFile(String from, String to) throws IOException {
		Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean isExistingFile(String path) {
		return path != null && new File(path).isFile();
	}

	/** Full paths of the entries of a directory; empty if it is not a directory. */
	public static List<String> readDirectory(String dir) {
		List<String> result = new ArrayList<String>();
		File[] entries = new File(dir).listFiles();
		if (entries != null)
			for (File f : entries)
				result.add(f.getPath());
		return result;
	}

	/**
	 * Makes the directory of a path: the path itself when it ends with a separator, else its
	 * parent. Returns whether that directory exists afterwards.
	 */
	public static boolean ensureDirectory(String path) {
		File dir = path.endsWith("/") || path.endsWith(File.separator) ? new File(path) : new File(path).getParentFile();
		return dir == null || dir.isDirectory() || dir.mkdirs();
	}

	public static String append(String dir, String name) {
		return new File(dir, name).getPath();
	}

	public static String getName(String path) {
		return new File(path).getName();
	}

	public static String getParent(String path) {
		return new File(path).getParent();
	}

	public static String getAbsolutePath(String path) {
		return new File(path).getAbsolutePath();
	}

	public static String getCanonicalPath(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return getAbsolutePath(path);
		}
	}

	public static String getCwd() {
		return System.getProperty("user.dir");
	}

	/** Backslashes become forward slashes. */
	public static String goodSlash(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	public static String ensureTrailingSlash(String path) {
		path = goodSlash(path);
		return path.endsWith("/") ? path : path + "/";
	}
}
