package com.torrazo.systemconsole.program.model;

/**
 * A reference type of the program.
 */
public interface IReferenceType extends IType {
}
