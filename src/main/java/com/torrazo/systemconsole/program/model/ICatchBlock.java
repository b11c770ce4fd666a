package com.torrazo.systemconsole.program.model;

/**
 * A catch block of the program.
 */
public interface ICatchBlock extends IProgramObject {
}
