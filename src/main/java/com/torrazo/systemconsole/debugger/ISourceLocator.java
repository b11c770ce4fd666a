/*
 * Opens an input stream to read a source file at a given location.
 */
package com.torrazo.systemconsole.debugger;

import java.io.File;
import java.io.InputStream;

public interface ISourceLocator {
	
	public InputStream openSourceFile(File location);

}
