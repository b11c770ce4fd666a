package com.torrazo.systemconsole.program.model;

/**
 * A lexical block of the program.
 */
public interface ILexicalBlock extends IProgramObject {
}
