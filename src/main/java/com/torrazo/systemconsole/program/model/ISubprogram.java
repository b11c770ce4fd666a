package com.torrazo.systemconsole.program.model;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;

import java.util.List;

/**
 * A function of the program.
 */
public interface ISubprogram extends IProgramObject {

  String getSubprogramName();

  IAddress getLowPc();

  IAddress getHighPc();

  /**
   * @return the code of the function [low pc, high pc), or null if it has none
   */
  IRegion getMemoryRegion();

  ILocation getFrameBase();

  IType getType();

  List<IFormalParameter> getParameters();

  /**
   * @return the variables declared in the function, nested blocks included
   */
  List<IVariable> getVariables();
}
