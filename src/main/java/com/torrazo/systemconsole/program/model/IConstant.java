package com.torrazo.systemconsole.program.model;

/**
 * A constant of the program.
 */
public interface IConstant extends IProgramObject {
}
