package com.torrazo.systemconsole.program.model;

/**
 * A module of the program.
 */
public interface IModule extends IProgramObject {
}
