package com.torrazo.systemconsole.debugger;

import com.torrazo.binary.types.IRegion;

import java.io.File;

/**
 * Ties a region of code to one line of a file.
 */
public interface ILineMapping extends IRegion {
	
	int getLineNumber();
	
	File getFile();
	
}
