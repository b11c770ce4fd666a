package com.torrazo.systemconsole.program.model;

/**
 * A subroutine type of the program.
 */
public interface ISubroutineType extends IType {
}
