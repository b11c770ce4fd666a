/*
 * Builds a program for a file under a given parent system node; creation may throw any exception.
 */
package com.torrazo.systemconsole.debugger.maker;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IProgram;

import java.io.File;

public interface IProgramMaker {
	
	public IProgram create(ISystemNode parent, File file) throws Exception;

}
