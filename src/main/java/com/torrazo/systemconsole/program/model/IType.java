package com.torrazo.systemconsole.program.model;

/**
 * A data type of the program.
 */
public interface IType extends IProgramObject {

  /**
   * @return the number of bytes a value of the type takes, or -1 if unknown
   */
  int getSize();
}
