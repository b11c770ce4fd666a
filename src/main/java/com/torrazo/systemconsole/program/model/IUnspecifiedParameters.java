package com.torrazo.systemconsole.program.model;

/**
 * A unspecified parameters of the program.
 */
public interface IUnspecifiedParameters extends IProgramObject {
}
