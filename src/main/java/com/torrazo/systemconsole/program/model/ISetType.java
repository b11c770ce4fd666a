package com.torrazo.systemconsole.program.model;

/**
 * A set type of the program.
 */
public interface ISetType extends IType {
}
