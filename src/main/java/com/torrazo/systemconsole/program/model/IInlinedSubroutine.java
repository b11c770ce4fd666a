package com.torrazo.systemconsole.program.model;

/**
 * A inlined subroutine of the program.
 */
public interface IInlinedSubroutine extends IProgramObject {
}
