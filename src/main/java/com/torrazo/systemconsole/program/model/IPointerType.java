package com.torrazo.systemconsole.program.model;

/**
 * A pointer type of the program, built on another type.
 */
public interface IPointerType extends IType {

  /**
   * @return the type this one is built on, or null (e.g. void)
   */
  IType getType();
}
