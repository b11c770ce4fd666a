package com.torrazo.systemconsole.program.model;

/**
 * A partial unit of the program.
 */
public interface IPartialUnit extends IProgramObject {
}
