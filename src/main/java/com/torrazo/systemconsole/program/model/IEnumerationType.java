package com.torrazo.systemconsole.program.model;

/**
 * A enumeration type of the program.
 */
public interface IEnumerationType extends IType {

  Integer getByteSize();
}
