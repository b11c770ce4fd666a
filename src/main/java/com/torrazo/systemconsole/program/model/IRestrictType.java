package com.torrazo.systemconsole.program.model;

/**
 * A restrict type of the program.
 */
public interface IRestrictType extends IType {
}
