package com.torrazo.systemconsole.internal.program;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.program.IProgram;
import com.torrazo.systemconsole.program.ISourceLocator;
import com.torrazo.systemconsole.program.ISourceLocatorMaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Implementation of a SourceLocator interface. This implementation defaults
 * to looking for files somewhere near the program.
 * 
 */
public class SourceLocator implements ISourceLocator {

	public SourceLocator(ISystemNode n) {
		node=n;
		node.putInterface(ISourceLocator.class, this);
	}

	public InputStream openSourceFile(File f) {
		File resolved=findSource(f);
		
		if(resolved!=null) {
			try {
				return new FileInputStream(resolved);
			} catch (IOException e) {
				Logger l=node.getInterface(Logger.class);
				l.warning("Unable to open source file "+resolved+": "+e);
			}
		}
		
		return null;
	}

	/**
	 * The lookup order is: the path as given, then the path relative to the program's directory,
	 * then the path with any cygdrive prefix rewritten, then the Nios II kit tool directory.
	 */
	protected File findSource(File f) {
		String fname=f.toString();
		
		// First try given file as-is
		if(f.exists())
			return f;
		
		// If not absolute, try putting it near the program itself
		if(!f.isAbsolute()) {
			// Maybe source is relative to the program?
			IProgram pgm=node.getInterface(IProgram.class);
			f=new File(pgm.getFile().getParentFile(),fname);
			if(f.exists())
				return f;
		}
		
		// Lets see if it's a cygdrive path
		fname = removeCygwin(fname);
			
		// Already looked at the given path
		// If it's absolute then it's just in a different
		// place
		f=new File(fname);
		if(f.exists())
			return f;
		
		// See if it's a path based on the Nios2 EDS structure
		int i=fname.indexOf(GNUTOOLS);
		String kitDir=System.getenv(SOPC_KIT_NIOS2);
		if(i!=-1 && kitDir!=null) {
			File nios2Kit=new File(kitDir);
			File nios2Tools=new File(nios2Kit,"bin/"+GNUTOOLS);
			// The extra 1 skips the separator, so ".../nios2-gnutools/src/x.c" maps to "src/x.c"
			// under $SOPC_KIT_NIOS2/bin/nios2-gnutools.
			f=new File(nios2Tools,fname.substring(i+GNUTOOLS.length()+1));
			if(f.exists())
				return f;
			System.err.println("****** Doesn't exist: "+f);
		}
		
		// At this point just give up
		Logger l=node.getInterface(Logger.class);
		l.warning("Uable to resolve referenced source file to a real file: "+f);
		
		return null;
	}

	/**
	 * Uses the last "cygdrive" occurrence. For example, "/cygdrive/c/work/a.c" becomes
	 * "c/work/a.c" and then "c:/work/a.c" once the colon is inserted after the drive letter.
	 */
	String removeCygwin(String fname) {
		int i;
		i=fname.lastIndexOf(CYGDRIVE);
		if(i!=-1) {
			StringBuffer buff=new StringBuffer(fname.substring(i+CYGDRIVE.length()+1));
			
			buff.insert(1,':');
			
			fname=buff.toString();
		}
		return fname;
	}
	
	private ISystemNode node;

	static final String SOPC_KIT_NIOS2 = "SOPC_KIT_NIOS2";
	static final String GNUTOOLS = "nios2-gnutools";
	static final String CYGDRIVE = "cygdrive";
	
	public static class Maker implements ISourceLocatorMaker {
		public ISourceLocator createSourceLocator(ISystemNode node) {
			return new SourceLocator(node);
		}
	}
}
