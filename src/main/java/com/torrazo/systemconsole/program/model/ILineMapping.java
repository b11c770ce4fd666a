package com.torrazo.systemconsole.program.model;

import com.torrazo.systemconsole.core.IRegion;

import java.io.File;

/**
 * The code addresses generated for one source line.
 */
public interface ILineMapping extends IRegion {

  int getLineNumber();

  File getFile();

  ICompileUnit getCompilationUnit();
}
