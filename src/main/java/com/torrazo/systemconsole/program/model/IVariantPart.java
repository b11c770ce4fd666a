package com.torrazo.systemconsole.program.model;

/**
 * A variant part of the program.
 */
public interface IVariantPart extends IProgramObject {
}
