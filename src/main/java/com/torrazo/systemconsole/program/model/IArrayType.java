package com.torrazo.systemconsole.program.model;

/**
 * A array type of the program, built on another type.
 */
public interface IArrayType extends IType {

  /**
   * @return the type this one is built on, or null (e.g. void)
   */
  IType getType();
}
