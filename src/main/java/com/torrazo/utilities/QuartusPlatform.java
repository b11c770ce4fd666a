package com.torrazo.utilities;

import java.io.File;

/**
 * Where the tool programs are: the same directory as the native libraries.
 */
public class QuartusPlatform {
	/** The directory path, or null when it is not configured. */
	public static String getQuartusBinDir() {
		File dir = AltLibraryLoader.getQuartusBinDir();
		return dir == null ? null : dir.getPath();
	}
}
