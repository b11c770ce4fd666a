package com.torrazo.systemconsole.program.model;

/**
 * A entry point of the program.
 */
public interface IEntryPoint extends IProgramObject {
}
