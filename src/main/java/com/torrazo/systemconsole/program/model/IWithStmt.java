package com.torrazo.systemconsole.program.model;

/**
 * A with stmt of the program.
 */
public interface IWithStmt extends IProgramObject {
}
