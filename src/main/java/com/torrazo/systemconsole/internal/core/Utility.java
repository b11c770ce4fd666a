package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.utilities.AltSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Utility {

	public final static long MASK32 = 0xffffffffL;

	/**
	 * Returns a long value that represents the unsigned value from the buffer.
	 * The buffer is assumed to have an integer at its position; the position
	 * is advanced past it. The endianness of the ByteBuffer must be set
	 * appropriately.
	 * 
	 * @param buff
	 * @return the value in the buffer
	 */
	static public long getUnsigned32(ByteBuffer buff) {
		long value;
		value = (long) buff.getInt();
		// This mask clears the sign extension from getInt. For example, bytes ff ff ff ff give -1
		// as an int and 4294967295 after masking.
		value &= MASK32;
		return value;
	}

	/**
	 * Sets a 32-bit value in a byte buffer. The given value will be stored at
	 * the position in the buffer, but will be cast to a 32-bit value. Because
	 * of this, the given long is expected to store a positive number. Other
	 * than position, the endianness of the ByteBuffer must be set
	 * appropriately.
	 * 
	 * @param buff
	 * @param value
	 */
	static public void setUnsigned32(ByteBuffer buff, long value) {
		// Only the low 32 bits are stored, and higher bits are silently dropped.
		buff.putInt((int) value);
	}

	/**
	 * This method reads a 32bit value from the given address, using a
	 * sub-region of the address space of the address.
	 */
	static public long readUnsigned32(IAddress address) throws Exception {
		IRegion r = address.getAddressSpace();
		if (r == null) {
			throw new IllegalArgumentException("Invalid address, must have address space");
		}
		// The sub-region is the four bytes starting at address, ending at address + 4 bytes.
		IRegion value = r.createSubRegion(null/* default view */, address, r.createRelativeAddressInBytes(address, 4));
		return value.getPrimitiveUnsignedValue();
	}

	/**
	 * Write 32bit value at the given address.
	 */
	static public void writeUnsigned32(IAddress address, long value) throws Exception {
		IRegion r = address.getAddressSpace();
		if (r == null) {
			throw new IllegalArgumentException("Invalid address, must have address space");
		}
		IRegion vr = r.createSubRegion(null/* default view */, address, r.createRelativeAddressInBytes(address, 4));
		vr.setPrimitiveValue(value);
	}

	/**
	 * Returns true if and only if the given address is inside the given region.
	 */
	static public boolean addressInRegion(IRegion region, IAddress address) {
		int cmp0 = address.compareTo(region.getStart());
		int cmp1 = address.compareTo(region.getEnd());
		// The range is half-open: the start is inside the region and the end is not.
		if (cmp0 >= 0 && cmp1 < 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Convert a register to an Address32
	 */
	static public IAddress registerToAddress32(IProcessorService cpu, IRegister reg) throws Exception {
		return new Address32(getUnsigned32Register(reg));
	}

	/**
	 * Converts a register to a 32bit unsigned long.
	 */
	static public long getUnsigned32Register(IRegister reg) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(reg.sizeInBytes());
		buffer.order(reg.getByteOrder());
		reg.getValue(buffer);
		// Rewind is needed because getValue advances the position. Only the first four bytes are
		// read whatever the register size, and a register shorter than four bytes makes getInt
		// throw.
		buffer.rewind();
		return ((long) buffer.getInt()) & MASK32;
	}

	public static long readUnsigned32FromMaster(IMemoryService master, long addr) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(master.getByteOrder());
		// The buffer uses the master's byte order, so the value is decoded in the target's
		// endianness.
		master.readMemory(master.createAddress(addr), buffer, buffer.capacity());
		buffer.rewind();
		return Utility.getUnsigned32(buffer);
	}

	/**
	 * Utility code that safely adds an array of nodes to the given parent
	 * node by running the addition in the system executor.
	 * 
	 * You will only see the nodes added as children of parent after the
	 * system executor processes the task (i.e. the addition is not
	 * immediate).
	 * 
	 */
	public static void safelyAddNodes(final ISystemNode parent, final ISystemNode... children) {

		executeInSystemExecutor(parent, new Runnable() {
			@Override
			public void run() {
				ArrayList<ISystemNode> list = new ArrayList<ISystemNode>();

				for (ISystemNode n : children) {
					list.add(n);
				}

				// The children are inserted at index 0, ahead of the existing children, keeping
				// their given order.
				parent.addChildren(0, list);
			}
		});
	}

	/**
	 * 
	 * @param parent
	 *            Node at which to remove the children
	 * @param children
	 *            List of children to remove
	 */
	public static void safelyRemoveNodes(final ISystemNode parent, final List<ISystemNode> children) {
		// An empty list schedules no task at all.
		if (children.isEmpty()) {
			return;
		}
		executeInSystemExecutor(parent, new Runnable() {
			@Override
			public void run() {

				parent.removeChildren(children);
			}
		});

	}

	public static void executeInSystemExecutor(ISystemNode node, Runnable task) {

		// The executor is looked up by routing toward the root, so any node under a root with an
		// executor will do.
		ISystemExecutor executor = node.getInterface(ISystemExecutor.class,IInterfaceContext.Route.ROOT);
		if (executor == null) {
			throw new RuntimeException("Unable to find an executor resolving on " + node.getName());
		}
		executor.execute(task);
	}

	/**
	 * This is a static flag shared by every thread and every filesystem.
	 */
	private static boolean permitFilesystemAccessFromAnyThread = false;

	/**
	 * Allows unit tests to access the filesystem from some thread other than
	 * the System Console event thread.
	 */
	public static void permitFilesystemAccessFromAnyThreadForTest(boolean allow) {
		permitFilesystemAccessFromAnyThread = allow;
	}

	public static void assertRunningInEventThread(ISystemNode node)
	{
	  ISystemExecutor sys = node!=null ? node.getInterface(ISystemExecutor.class) : null;
	  assertRunningInEventThread(sys);
	}
	
	
	public static void assertRunningInEventThread(ISystemExecutor sys) {
		// A null executor counts as not being on the event thread.
		if (sys != null && sys.isEventThread()) {
			return;
		}

		IllegalStateException e = new IllegalStateException("Links may only be updated in the System Console event thread");

		// Even with the test flag set, the check passes only when the stack shows a test method
		// run by reflection, or a JUnit setUp, in a class named Test* or *Test.
		if (permitFilesystemAccessFromAnyThread) {
			StackTraceElement[] stack = e.getStackTrace();

			if (checkTestStack(stack, "java\\.lang\\.reflect\\.Method\\.invoke", ".*\\.(Test[^\\.]+|[^\\.]+Test)\\.test[^\\.]+")) {
				return;
			}

			if (checkTestStack(stack, "junit\\.framework\\.TestCase\\.runBare", ".*\\.(Test[^\\.]+|[^\\.]+Test)\\.setUp")) {
				return;
			}
		}

		throw e;
	}

	/**
	 * Matches the patterns in order from the outermost frame (the last element) toward the
	 * innermost. Unmatched frames may lie between matches. No patterns means no match.
	 */
	private static boolean checkTestStack(StackTraceElement[] stack, String... levels) {
		if (levels.length == 0) {
			return false;
		}

		int i = 0;
		int j = stack.length - 1;
		Pattern pattern = Pattern.compile(levels[0]);
		while ((i < levels.length) && (j >= 0)) {
			String stName = stack[j].getClassName() + "." + stack[j].getMethodName();
			if (pattern.matcher(stName).matches()) {
				++i;
				if (i < levels.length) {
					pattern = Pattern.compile(levels[i]);
				}
			}
			--j;
		}

		if (i >= levels.length) {
			return true;
		} else {
			return false;
		}
	}

	public static void debugRunningThread(String prefix, Logger logger) {
		Thread thread = Thread.currentThread();
		String msg = String.format("%s -- current thread id: %d name:%s", prefix, thread.getId(), thread.getName());
		if (logger == null) {
			System.err.println(msg);
		} else {
			logger.log(Level.INFO, msg);
		}
	}

	// Get users home directory
	// Prefer the environment variable HOME if set, otherwise
	// fall back to the user.home system property.

	public static String getHomeDir() {
		String homedir = AltSystem.getenv("HOME");
		// An empty HOME is treated the same as an unset one.
		if ( homedir == null || homedir.length()==0)
		   homedir = System.getProperty("user.home");
		return homedir;
	}

	/**
   * Returns true if fs.getRoot() is an ancestor of the given test node.
   * <p>
   * This checks by walking the parent hierarchy of testNode (starting at its parent)
   * and seeing if fs.getRoot() is ever encountered.
   * @param fs  Filesystem that potentially contains testNode
   * @param testNode The node presumed to be in fs
   */
  private static boolean inFilesystem(ISystemFilesystem fs,
                                      ISystemNode testNode)
  {
    // make sure that we can always find our way to root 
    ISystemNode fsRoot = fs.getRoot();
    Boolean found = false;
    ISystemNode currentParent = testNode;
    do
    {
      // The walk starts at the parent, so the root node itself is never reported as inside its own
      // filesystem.
      currentParent = currentParent.getParent();
      if (fsRoot == currentParent)
      {
        found = true;
        break;
      }
    }
    while (currentParent != null);
    return found;
  }
  	
	/** Returns the "path" that you would use to locate the {@code target} node from {@code currentNode} 
	 * 
	 * The path always begins with either ".." or "."
	 * 
	 * @param fs the filesystem that manages all the nodes
   * @param currentNode the starting node at which you would be searching
	 * @param target the node to locate
	 */
	static public String getRelativePath(ISystemFilesystem fs, ISystemNode currentNode, ISystemNode target) {
		String path = null;
		if (fs == null || currentNode == null || target == null) {
			return path;
		}
    
    // A node outside fs gives null rather than a path.
    if (!inFilesystem(fs, currentNode) || !inFilesystem(fs, target))
    {
      // either the current Node or the target is not in the given filesystem, so we cannot get a path
      return path;
    }
		
		String currentPath = currentNode.getPath();
		String targetPath = target.getPath();
		if (currentPath.equals(targetPath)) {
			return ".";
		}

		String[] cp = currentPath.split("/");
		String[] tp = targetPath.split("/");

		int i;
		// Example: current "/a/b/c" and target "/a/d" split to ["","a","b","c"] and ["","a","d"].
		// They share two leading segments, which gives two ".." and the result "../../d".
		int length = Math.min(cp.length, tp.length);
		for (i = 0; i < length; i++) {
			if (!cp[i].equals(tp[i])) {
				break;
			}
		}

		List<String> relativePath = new ArrayList<String>();
		for (int x = i; x < cp.length; x++) {
			relativePath.add("..");
		}

		// When the target lies below the current node no ".." is added, so "." keeps the promised
		// prefix. For example, "/a" to "/a/b/c" gives "./b/c".
		if (i == cp.length) {
			relativePath.add(".");
		}

		for (int y = i; y < tp.length; y++) {
			relativePath.add(tp[y]);
		}

		return join(relativePath, "/");
	}

	private static String join(List<String> parts, String delimiter) {
		StringBuffer buffer = new StringBuffer();

		Iterator<String> iter = parts.iterator();

		while (iter.hasNext()) {
			buffer.append(iter.next());
			if (iter.hasNext()) {
				buffer.append(delimiter);
			}
		}

		return buffer.toString();
	}

	public static ISystemNode fetchFromRelativePath(ISystemNode currentNode, String path) {
		ISystemFilesystem fs = null;
		ISystemNode dest = null;
		if (currentNode != null) {
			fs = currentNode.getInterface(ISystemFilesystem.class);
		}
		if (fs != null) {
			dest = fetchFromRelativePath(fs, currentNode, path);
		}
		return dest;
	}

	/** Gets the actual ISystemNode given a path.  
	 * 
	 * @param fs the filesystem that manages all the nodes
   * @param currentNode the starting node at which you would be searching
	 * @param path the path in the filesystem to evaluate
	 * @return the node that path points to, or null if it cannot be resolved
	 */
	public static ISystemNode fetchFromRelativePath(ISystemFilesystem fs, ISystemNode currentNode, String path) {

		if ((fs == null) || (currentNode == null) || (path == null) || (path.equals("")))
			return null;

    if (!inFilesystem(fs, currentNode))
    {
      // the current Node is not in the given filesystem, so we cannot get a path
      return null;
    }
		ISystemNode dest = currentNode;

		// An absolute path ignores currentNode and is resolved by the filesystem.
		if (path.startsWith("/")) {
			return fs.findPath(path);
		}

		String[] splitPath = path.split("/");
		for (String s : splitPath) {
			if (s.equals(".")) {
				continue;
			}

			if (s.equals("..")) {

				// Going above the root yields null instead of staying at the root.
				if (dest == fs.getRoot()) {
					// reached the top of the filesystem, trying to go further
					return null;
				}
				dest = dest.getParent();
				continue;
			}

			dest = dest.getChildByName(s);

			if (dest == null) {
				return null;
			}
		}
		return dest;
	}

	/**
	 * Converts a List to a Map. Takes entries pairwise, with
	 * {keyn} = {list.get(n)}, {valuen} = {list.get(n+1)}, for
	 * all even n such that n+1 < {list.size()}.
	 * 
	 * @param <T> The type of the entries in the List.
	 * @param list The List that represents the Map.
	 * @return The resulting Map.
	 */
	public static <T> Map<T, T> listToMap(List<T> list) {
		// Null or empty input gives an immutable empty map.
		if (list == null || list.isEmpty()) {
			return Collections.emptyMap();
		}
		
		Map<T, T> result = new HashMap<T, T>();
		// With an odd size the last element is ignored. A repeated key keeps the value of its
		// later pair.
		for (int i = 0; i < list.size()-1; i+=2) {
			result.put(list.get(i), list.get(i+1));
		}
		return result;
	}

}
