package com.torrazo.systemconsole.program.model;

/**
 * A class type of the program.
 */
public interface IClassType extends IType {

  Integer getByteSize();
}
