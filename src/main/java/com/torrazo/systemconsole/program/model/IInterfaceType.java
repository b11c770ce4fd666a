package com.torrazo.systemconsole.program.model;

/**
 * A interface type of the program.
 */
public interface IInterfaceType extends IType {
}
