package com.torrazo.systemconsole.program.model;

/**
 * A packed type of the program.
 */
public interface IPackedType extends IType {
}
