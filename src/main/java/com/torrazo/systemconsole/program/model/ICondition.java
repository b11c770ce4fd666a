package com.torrazo.systemconsole.program.model;

/**
 * A condition of the program.
 */
public interface ICondition extends IProgramObject {
}
