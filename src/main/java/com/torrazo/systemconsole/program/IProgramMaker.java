package com.torrazo.systemconsole.program;

import com.torrazo.systemconsole.core.ISystemNode;

import java.io.File;

/**
 * Builds the program model of an executable on a node.
 */
public interface IProgramMaker {

	IProgram create(ISystemNode node, File f) throws Exception;
}
