package com.torrazo.systemconsole.program.model;

/**
 * A namelist item of the program.
 */
public interface INamelistItem extends IProgramObject {
}
