package com.torrazo.systemconsole.program.model;

/**
 * A parameter of a subprogram.
 */
public interface IFormalParameter extends IProgramVariable {
}
