/*
 * Ties a region to one line number in a source file.
 */
package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IRegion;

import java.io.File;

public interface ILineMapping extends IRegion {
	
	int getLineNumber();
	
	File getFile();
	
}
