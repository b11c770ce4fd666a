/*
 * Wraps one compile unit as a node in the system tree, with three child lists for its functions,
 * opened source documents and variables, and maps machine addresses to source lines. Function and
 * variable nodes are built in the constructor from the compile unit. Documents are created only
 * when first asked for, through the source locator found on the node. The address-to-line map is
 * built on first use by running the compile unit's statement program into an AddressLineMap, which
 * sorts its rows once and answers lookups by binary search. LineAddressQuery takes the same rows
 * but keeps only the line that covers one address.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.dwarf.ILineNumberFactory;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.program.model.IStatementProgram;
import com.torrazo.systemconsole.program.model.ISubprogram;
import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ICompositeRegion;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.internal.core.CompositeRegion;
import com.torrazo.systemconsole.internal.core.RegionComparator;
import com.torrazo.systemconsole.internal.core.SubRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IFunction;
import com.torrazo.systemconsole.debugger.ILineMapping;
import com.torrazo.systemconsole.debugger.IProgram;
import com.torrazo.systemconsole.program.ISourceDocument;
import com.torrazo.systemconsole.debugger.ISourceFile;
import com.torrazo.systemconsole.debugger.ISourceLocator;
import com.torrazo.systemconsole.debugger.IVariable;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SourceFile extends SystemObject implements ISourceFile 

	{
	
	public SourceFile(ICompileUnit cu, IRegion pgm)
	{
		// The node starts without a name; it gets one below, once cu is set.
		super(new SystemNode(null));
		
		this.cu = cu;
		this.pgm = pgm;
		
		node.putInterface(ISourceFile.class, this);
		node.putInterface(ICompileUnit.class, cu);
		
		// The node name is the last path element of the compile unit's name, with the compilation
		// directory taken into account.
		node.setName(getCompilationLocation().getName());
		
		// cu and pgm must be assigned first, because the list constructors read cu and
		// FunctionList passes pgm to every Function.
		functions  = new FunctionList();
		documents  = new DocumentList();
		variables  = new VariableList();
		
		List<ISystemNode> nodes = new LinkedList<ISystemNode>();
		nodes.add(functions.getNode());
		nodes.add(documents.getNode());
		nodes.add(variables.getNode());
		
		node.addChildren(0, nodes);
	}
	
	public IProgram getProgram()
	{
		return node.getInterface(IProgram.class);
	}
	
	public ISourceDocument getDocumentForFile(File f)
	{
		return documents.documentForFile(f);
	}
	
	public List<IFunction> getFunctions() 
		{
		return functions.getItems();
		}
	
	/**
	 * Linear scan over half-open ranges [start, end). With start 0x100 and end 0x140, address
	 * 0x13F matches but 0x140 does not. Functions missing either bound are skipped, the first
	 * match wins, and null means no function covers the address.
	 */
	public IFunction getFunctionAtAddress(IAddress address)
		{
		long addr = address.getLowerValue();
		
		for (IFunction f : getFunctions())
			{
			IAddress lower = f.getStart();
			IAddress high  = f.getEnd();
			
			if (lower != null && high != null)
				{
				if (addr >= lower.getLowerValue() && addr < high.getLowerValue())
					{
					return f;
					}
				}
			}
		return null;
		}
		
	public File getCompilationLocation()
		{
		String compDir = cu.getCompDir();
		String name    = cu.getName();
	
		// Without a compilation directory, the name alone is used, as a path relative to the
		// working directory.
		if (compDir != null)
			return new File(compDir, name);
		else
			return new File(name);
		}
	
	/**
	 * Returns null when no map row covers the address.
	 */
	public ILineMapping getLineMapping(IAddress addr)
		{
		return getCodeMap().getAddress(addr.getLowerValue());
		}
	
	public List<ILineMapping> getAllLineMappings()
		{
		return getCodeMap().getAllEntries();
		}
	
	/**
	 * Built once and cached. The local pgm shadows the field and holds the statement program,
	 * whose execute call feeds every row into the map through addRow.
	 */
	AddressLineMap getCodeMap()
		{
		if (map ==null)
			{
			map = new AddressLineMap(getRegion());			
			IStatementProgram pgm = cu.getStmtList();		
			pgm.execute(map);
			}
		
		return map;
		}
	
	public String toString()
		{
		return node.getName();
		}
	
	public ICompositeRegion<IFunction> getRegion()
		{
		if (region == null)
			{
			// Assumes that the object registered as IProgram on the node is also an IRegion.
			IRegion ancestor = (IRegion) node.getInterface(IProgram.class);
			
			region = new SourceRegion(ancestor);
			}
		
		return region;
		}
	
	public List<IVariable> getVariables()
		{
		return variables.getItems();
		}

	class VariableList extends ObservableList<IVariable>
		{
		VariableList()
			{
			super(new SystemNode("variables"), IVariable.class);
			
			List<ISystemNode> vnodes = new LinkedList<ISystemNode>();
			
			// Each variable gets its own node. The Variable is constructed against that node and
			// the reference is not kept; only the node is added.
			for (com.torrazo.systemconsole.program.model.IVariable v : cu.getVariables())
				{
				ISystemNode n = new SystemNode(v.getName());
				
				@SuppressWarnings("unused")
				Variable vx = new Variable(n, v);
				
				vnodes.add(n);
				}
			
			getNode().addChildren(0, vnodes);
			
			}
		}
	
	class DocumentList extends ObservableList<ISourceDocument>
		{
		DocumentList()
			{
			super(new SystemNode("documents"), ISourceDocument.class);	
			}
		
		/**
		 * Documents already loaded are matched by File equality, so two different spellings of the
		 * same path do not match. Otherwise the source locator opens the file. A null stream, or a
		 * document that fails to build (logged as SEVERE, with the stream closed), gives null.
		 */
		ISourceDocument documentForFile(File f)
			{
			for (ISourceDocument doc: getItems())
				{
				if (f.equals(doc.getFile()))
					{
					return doc;
					}				
				}
			
			
			ISourceLocator locator = node.getInterface(ISourceLocator.class);
			InputStream in = locator.openSourceFile(f);
			
			if (in != null)
				{
				
				ISystemNode docNode = new SystemNode(f.getName());
				node.addChildren(0, Collections.singletonList(docNode));
				
				try
					{
					ISourceDocument doc = new SourceDocument(docNode, cu, f, in);
					return doc;
					}
				catch (Exception e)
					{
					Logger l = node.getInterface(Logger.class);
					l.log(Level.SEVERE, "Unable to load file", e);
					try { in.close(); } catch (IOException ignored) { }
					}
				}
			
			return null;
			}					
		}
	
	class FunctionList extends ObservableList<IFunction>
		{
		FunctionList ()
			{
			super(new SystemNode("functions"), IFunction.class);
		
			List<ISystemNode> funcs = new LinkedList<ISystemNode>();
			
			for (ISubprogram f : cu.getFunctions())
				{		
				// Subprograms without both a low and a high PC have no code range and are left
				// out.
				if (f.getLowPc() != null && f.getHighPc() != null)
					{
					funcs.add(createFunction(f));	
					}			
				}
			node.addChildren (0, funcs);
			}
		
		protected ISystemNode createFunction(ISubprogram f)
			{
			Function func = new Function(f, pgm);				
			return func.getNode();	
			}
		}	
		
	class SourceRegion extends CompositeRegion<IFunction>
		{
				
		public SourceRegion(IRegion ancestor)
			{
			super(ancestor);
			}

		protected List<IFunction> createDescendants()
			{
			return getFunctions();
			}

		public boolean containsAddress(IAddress address)
			{
			return false;
			}

		public String getName()
			{
			return getNode().getName();
			}
		}
	
	/**
	 * Takes statement-program rows in order. Each row's length is set when the next row arrives,
	 * as the difference between the two start addresses, so the final row keeps the length its
	 * constructor gave it. For example, rows at 0x100 and 0x108 give the first row a length of 8.
	 */
	class AddressLineMap implements ILineNumberFactory
		{
		private AddressEntry last = null;
		private IRegion region;
		
		AddressLineMap(IRegion ancestor)
			{
			region = ancestor;
			}
		
		
		private List<AddressEntry> entries = new ArrayList<AddressEntry>();
		private boolean sorted = false;

		/**
		 * Rows are sorted on the first query rather than as they arrive.
		 */
		protected void checkSorted()
			{
			if (!sorted)
				{
				Collections.sort(entries, new RegionComparator());
				sorted = true;
				}
			}

		
		/**
		 * Binary search with a zero-length key. When the address is not an exact start, the search
		 * gives an insertion point. If the entry found there does not contain the address, the
		 * neighbour before it (address below its start) or after it is tried. If neither contains
		 * the address, the result is null.
		 */
		AddressEntry getAddress(long addr)
			{
			checkSorted(); 
			
			if (entries.isEmpty())
				{
				return null;
				}
			
			AddressEntry key = new AddressEntry(addr);
			int index = Collections.binarySearch(entries, key, new RegionComparator());
			// A miss returns -(insertionPoint) - 1, so -2 becomes 1.
			index = index < 0 ? Math.abs(index + 1) : index;
			// an address past the last entry is checked against the last entry
			index = Math.min(index, entries.size() - 1);
			
			IAddress a = region.createAddress(addr);
			
			AddressEntry e = entries.get(index);
			
			if (!e.containsAddress(a))				
				{
				if (a.compareTo(e.getStart()) < 0 && index >0)
					{
					e = entries.get(index-1);
					}
				else
					{
					if (index < entries.size()-1)
						{
						e = entries.get(index+1);
						}					
					}
				
				e = e.containsAddress(a) ? e : null;
				}
			
			return e;
			}
		
		List<ILineMapping> getAllEntries()
			{
			checkSorted();
			List<ILineMapping> mapping = new ArrayList<ILineMapping>(entries);			
			return mapping;
			}
		
		
		public void addRow(IRegisters columns)
			{
			AddressEntry e = new AddressEntry(columns);
			entries.add(e);			
			
			if (last != null)
				{
				long len = columns.getAddress() - last.getStart().getLowerValue();
				// The cast to int truncates address differences beyond the int range.
				last.setLength((int) len);
				}
			
			last = e;		
			}
		
		public class AddressEntry extends SubRegion implements ILineMapping
			{
			private final int line;
			private final String filename;
			private final String path;

			/**
			 * Used only as a search key: zero length, no file, and line -1.
			 */
			AddressEntry(long address)
				{
				super(region, address);
				setLength(0);

				filename = null;
				path = null;
				line = -1;
				}
			
			AddressEntry(IRegisters columns)
				{
				super(region, columns.getAddress());
				line = columns.getLine();
				filename = columns.getFilename();
				path = columns.getDirectoryPath();
				
				}
			
			public File getFile()
				{
				// If path is null, this is just the file name.
				return new File(path, filename);
				}
			
			public int getLineNumber()
				{
				return line;
				}
			}
		}

	static class LineAddressQuery implements ILineNumberFactory
		{
		private long query;		
		private int  line = -1;
		private File file;

		private long   lastAddr = 0;
		private int    lastLine = -1;
		private String lastFilename;
		private String lastPath;
		

		
		LineAddressQuery(long addr)
			{
			query = addr;
			}
		
		public int getLine()
			{
			return line;
			}
		
		public File getFile()
			{			
			return file;
			}
		
		public void addRow(IRegisters columns)
			{
			// The null check skips the first row, which has no previous row to close.
			if (lastFilename != null && query >= lastAddr && query < columns.getAddress())
				{
				line = lastLine;
				file = new File(lastPath, lastFilename);
				}
			
			lastAddr = columns.getAddress();		
			lastLine = columns.getLine();
			lastFilename = columns.getFilename();
			lastPath     = columns.getDirectoryPath();
			}
		}
	
	private SourceRegion       region = null;
	private ICompileUnit       cu;	
	private AddressLineMap     map = null;
	protected final IRegion pgm;
	
	private FunctionList       functions;
	
	private DocumentList       documents;
	
	private VariableList       variables;
	}
