package com.torrazo.systemconsole.program.model;

/**
 * A namespace of the program.
 */
public interface INamespace extends IProgramObject {
}
