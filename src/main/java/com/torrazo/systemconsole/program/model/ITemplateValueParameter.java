package com.torrazo.systemconsole.program.model;

/**
 * A template value parameter of the program.
 */
public interface ITemplateValueParameter extends IProgramObject {
}
