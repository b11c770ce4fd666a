package com.torrazo.systemconsole.program.model;

/**
 * A const type of the program, built on another type.
 */
public interface IConstType extends IType {

  /**
   * @return the type this one is built on, or null (e.g. void)
   */
  IType getType();
}
