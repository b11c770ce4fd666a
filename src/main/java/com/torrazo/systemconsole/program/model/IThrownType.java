package com.torrazo.systemconsole.program.model;

/**
 * A thrown type of the program.
 */
public interface IThrownType extends IProgramObject {
}
