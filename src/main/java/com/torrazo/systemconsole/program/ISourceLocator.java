package com.torrazo.systemconsole.program;

import java.io.File;
import java.io.InputStream;

/**
 * Finds the source files that the debug information names.
 */
public interface ISourceLocator {

	/**
	 * @return a stream on the file, or null if it cannot be found
	 */
	InputStream openSourceFile(File location);
}
