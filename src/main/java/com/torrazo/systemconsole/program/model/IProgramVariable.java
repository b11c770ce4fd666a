package com.torrazo.systemconsole.program.model;

import java.util.List;

/**
 * A named storage location of the program with a type: a variable, a parameter, or a part of one.
 */
public interface IProgramVariable extends IProgramObject {

  ILocation getLocation();

  IType getType();

  int getSize();

  boolean hasDescendants();

  /**
   * @return the parts of the variable (members, pointed-to value), or null if it has none
   */
  List<IProgramVariable> getDescendantVariables();
}
