package com.torrazo.systemconsole.program.model;

/**
 * A friend of the program.
 */
public interface IFriend extends IProgramObject {
}
