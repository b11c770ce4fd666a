package com.torrazo.systemconsole.program.model;

/**
 * A variable of the program.
 */
public interface IVariable extends IProgramVariable {
}
