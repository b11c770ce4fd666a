package com.torrazo.systemconsole.program.model;

/**
 * A ptr to member type of the program.
 */
public interface IPtrToMemberType extends IType {
}
