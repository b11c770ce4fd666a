package com.torrazo.systemconsole.program.model;

/**
 * A base (built-in) type of the program.
 */
public interface IBaseType extends IType {

  Integer getByteSize();

  BaseTypeEncoding getEncoding();
}
