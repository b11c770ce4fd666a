package com.torrazo.utilities;

import java.io.File;

/**
 * Loads native libraries from the native-library directory: the system property
 * "torrazo.library.dir", else $QUARTUS_ROOTDIR/bin. A name is either a bare library name
 * ("jtag_client", mapped to the platform file name) or a file name; file names of another
 * platform's kind (".dll" on Linux, say) are skipped. A library missing from the directory is
 * looked for on java.library.path.
 */
public class AltLibraryLoader {
	public static final String LIBRARY_DIR_PROPERTY = "torrazo.library.dir";

	/** The native-library directory, or null when neither setting is given. */
	public static File getQuartusBinDir() {
		String dir = System.getProperty(LIBRARY_DIR_PROPERTY);
		if (dir != null)
			return new File(dir);
		String root = AltSystem.getenv("QUARTUS_ROOTDIR");
		return root == null ? null : new File(root, "bin");
	}

	public void loadLibraries(String... names) {
		String platformFile = System.mapLibraryName("x");
		String suffix = platformFile.substring(platformFile.lastIndexOf('.'));
		File dir = getQuartusBinDir();
		for (String name : names) {
			String fileName;
			if (name.endsWith(suffix))
				fileName = name;
			else if (name.matches(".*\\.(dll|so|dylib|jnilib)"))
				continue;
			else
				fileName = System.mapLibraryName(name);
			File file = dir == null ? null : new File(dir, fileName);
			if (file != null && file.isFile()) {
				load(file.getAbsolutePath());
			} else {
				String prefix = System.mapLibraryName("").replace(suffix, "");
				String bare = fileName.substring(fileName.startsWith(prefix) ? prefix.length() : 0, fileName.length() - suffix.length());
				System.loadLibrary(bare);
			}
		}
	}

	/** Loads one library from its absolute file name. */
	protected void load(String absolutePath) {
		System.load(absolutePath);
	}
}
