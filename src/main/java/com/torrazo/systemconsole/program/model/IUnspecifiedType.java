package com.torrazo.systemconsole.program.model;

/**
 * A unspecified type of the program.
 */
public interface IUnspecifiedType extends IType {
}
