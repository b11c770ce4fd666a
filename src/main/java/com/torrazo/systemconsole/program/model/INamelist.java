package com.torrazo.systemconsole.program.model;

/**
 * A namelist of the program.
 */
public interface INamelist extends IProgramObject {
}
