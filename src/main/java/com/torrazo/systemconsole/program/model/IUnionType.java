package com.torrazo.systemconsole.program.model;

/**
 * A union type of the program.
 */
public interface IUnionType extends IType {

  Integer getByteSize();
}
