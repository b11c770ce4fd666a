package com.torrazo.systemconsole.program.model;

/**
 * A structure type of the program.
 */
public interface IStructureType extends IType {

  String getStructureTypeName();

  Integer getByteSize();
}
