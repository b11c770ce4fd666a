package com.torrazo.systemconsole.program.model;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.program.IProgram;

import java.io.File;
import java.util.List;

/**
 * A compilation unit: one source file and what was compiled from it.
 */
public interface ICompileUnit extends IProgramObject {

  IProgram getProgram();

  List<ISubprogram> getFunctions();

  /**
   * @return the variables of the unit that have a static location
   */
  List<IVariable> getVariables();

  ISubprogram getFunctionAtAddress(IAddress a);

  /**
   * @return the source file, resolved against the compilation directory
   */
  File getCompilationLocation();

  ILineMapping getLineMapping(IAddress addr);

  List<ILineMapping> getAllLineMappings();

  IRegion getMemoryRegion();

  IProgramObject getBaseTypes();

  String getCompDir();

  IdentifierCase getIdentifierCase();

  IAddress getHighPc();

  Language getLanguage();

  IAddress getLowPc();

  Integer getMacroInfo();

  String getCompileUnitName();

  String getProducer();

  Object getRanges();

  IAddress getSegment();

  IStatementProgram getStmtList();

  Boolean getUseUTF8();
}
