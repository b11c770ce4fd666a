package com.torrazo.systemconsole.program.model;

/**
 * A try block of the program.
 */
public interface ITryBlock extends IProgramObject {
}
