/*
 * Turns a source path taken from debug data into an existing file and opens it, registering itself
 * on the given node as the ISourceLocator. Candidates are tried in order: the path as given, the
 * path relative to the program file's directory, the path with a cygdrive prefix converted to a
 * drive letter, and finally the part after the toolchain directory name placed under the kit
 * directory named by an environment variable. When none exists, a warning is logged and null is
 * returned.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IProgram;
import com.torrazo.systemconsole.debugger.ISourceLocator;
import com.torrazo.systemconsole.debugger.maker.ISourceLocatorMaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class SourceLocator implements ISourceLocator

	{
	public SourceLocator(ISystemNode node)
	{
		this.node = node;
		this.node.putInterface(ISourceLocator.class, this);
	}
	
	public InputStream openSourceFile(File f)
		{
		File resolved = findSource (f);
		
		if (resolved != null)
			{
			try
				{
				// An open failure is logged as a warning and gives null rather than an exception.
				return new FileInputStream(resolved);
				}
			catch (IOException ieo)
				{
				node.getInterface(Logger.class).warning("Unable to open source file " + resolved + ": " + ieo);
				return null;
				}
			}
		
		return null;
		}

	protected File findSource(File f)
		{
		String fname = f.toString();
		
		if (f.exists())
			{
			return f;
			}
		
		if (!f.isAbsolute())
			{
			IProgram pgm = node.getInterface(IProgram.class);
			
			f = new File(pgm.getFile().getParentFile(), fname);
			
			if (f.exists())
				{
				return f;
				}
			}
		
		//
		//	Check for a Cygwin-style path
		//
		fname = removeCygwin (fname);
		
		f = new File(fname);		
		if (f.exists())
			{
			return f;
			}
		
		// Everything after the toolchain directory name (skipping one separator) is placed under
		// <kit>/bin/nios2-gnutools, so ".../nios2-gnutools/src/a.c" becomes
		// <kit>/bin/nios2-gnutools/src/a.c.
		int i = fname.indexOf(GNUTOOLS);
		String kitDir = System.getenv(SOPC_KIT_NIOS2);
		
		if (i!= -1 && kitDir != null)
			{
			File nios2Kit = new File(kitDir);
			File nios2Tools = new File (nios2Kit, "bin/" + GNUTOOLS);
			
			f = new File(nios2Tools, fname.substring(i + GNUTOOLS.length() + 1));
			
			if (f.exists())
				{
				return f;
				}
			else
				{
				System.err.println("****** Doesn't exist: " + f);
				}
			}	     			

		Logger l = node.getInterface(Logger.class);
		
		l.warning("Uable to resolve referenced source file to a real file: " + f);

		return null;
		}

	/**
	 * "/cygdrive/c/work/a.c" finds the marker at index 1, keeps the text from index 10
	 * ("c/work/a.c") and inserts a colon to give "c:/work/a.c". Names without the marker are
	 * returned unchanged.
	 */
	String removeCygwin(String fname)
		{
		int i = fname.lastIndexOf(CYGDRIVE);
		
		
		if (i != -1)
			{
			StringBuffer buff  = new StringBuffer(fname.substring(i + CYGDRIVE.length() + 1));
			
			buff.insert(1, ':');
			
			fname = buff.toString();
			}
		
		return fname;
		}
	
	static public class Maker implements ISourceLocatorMaker
		{

		public ISourceLocator createSourceLocator(ISystemNode node)
			{		
			return new SourceLocator(node);
			}		
		}
	
	private ISystemNode node;
	
	static final String SOPC_KIT_NIOS2 = "SOPC_KIT_NIOS2";
	static final String GNUTOOLS       = "nios2-gnutools";
	static final String CYGDRIVE       = "cygdrive";
	}
