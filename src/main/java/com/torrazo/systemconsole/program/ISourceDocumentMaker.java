package com.torrazo.systemconsole.program;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.program.model.ICompileUnit;

import java.io.File;
import java.io.InputStream;

/**
 * Builds the document of a source file on a node.
 */
public interface ISourceDocumentMaker {

	ISourceDocument createSourceDocument(ISystemNode node, InputStream in, File f, ICompileUnit cu) throws Exception;
}
