package com.torrazo.systemconsole.program.model;

/**
 * A label of the program.
 */
public interface ILabel extends IProgramObject {
}
