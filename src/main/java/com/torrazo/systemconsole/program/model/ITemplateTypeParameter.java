package com.torrazo.systemconsole.program.model;

/**
 * A template type parameter of the program.
 */
public interface ITemplateTypeParameter extends IProgramObject {
}
