/*
 * Static helpers for the console core. They read and write unsigned 32-bit values through
 * ByteBuffers, registers, address regions and a memory service. They run node-tree changes on the
 * node's system executor, and they guard that a caller is on the event thread, a guard that can be
 * relaxed for JUnit3 test or setUp frames. They also resolve relative and absolute paths between
 * nodes of a filesystem tree. The only state kept is that test switch.
 */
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

  /**
   * ANDing a sign-extended int with this keeps only the low 32 bits, so int -1 becomes 4294967295.
   */
  public static final long MASK32 = 0xffffffffL;

  public static long getUnsigned32(final ByteBuffer buff) {
    // getInt reads four bytes in the buffer's own byte order and advances the position by 4;
    // widening to long sign-extends, which the mask below undoes.
    long value = buff.getInt();
    value &= MASK32;
    return value;
  }

  public static void setUnsigned32(final ByteBuffer buff, final long value) {
    // The cast keeps only the low 32 bits, so 0x100000001L is written as 1.
    buff.putInt((int)value);
  }

  public static long readUnsigned32(final IAddress a) throws Exception {
    final IRegion r = a.getAddressSpace();
    if (r == null) {
      throw new IllegalArgumentException("Invalid address, must have address space");
    }
    // The sub-region runs from a to four bytes past a, so the primitive read covers exactly one
    // 32-bit value.
    final IRegion value = r.createSubRegion(null, a,
        r.createRelativeAddressInBytes(a, 4));
    return value.getPrimitiveUnsignedValue();
  }

  public static void writeUnsigned32(final IAddress a, final long value) throws Exception {
    final IRegion r = a.getAddressSpace();
    if (r == null) {
      throw new IllegalArgumentException("Invalid address, must have address space");
    }
    final IRegion vr = r.createSubRegion(null, a,
        r.createRelativeAddressInBytes(a, 4));
    vr.setPrimitiveValue(value);
  }

  public static boolean addressInRegion(final IRegion r, final IAddress a) {
    final int cmp0 = a.compareTo(r.getStart());
    final int cmp1 = a.compareTo(r.getEnd());
    // The range is half-open: with start 0x100 and end 0x104, the addresses 0x100 to 0x103 are
    // inside and 0x104 is not.
    return (cmp0 >= 0) && (cmp1 < 0);
  }

  public static IAddress registerToAddress32(final IProcessorService cpu,
      final IRegister r) throws Exception {
    return new Address32(getUnsigned32Register(r));
  }

  public static long getUnsigned32Register(final IRegister r) throws Exception {
    // The register must be at least four bytes wide; only its first four bytes, taken in the
    // register's byte order, form the result.
    final ByteBuffer b = ByteBuffer.allocate(r.sizeInBytes());
    b.order(r.getByteOrder());
    r.getValue(b);
    // Resetting the position to zero makes getInt start at the first byte, whatever position
    // getValue left behind.
    b.rewind();
    return b.getInt() & MASK32;
  }

  public static long readUnsigned32FromMaster(final IMemoryService master,
      final long addr) throws Exception {
    final ByteBuffer b = ByteBuffer.allocate(4);
    b.order(master.getByteOrder());
    // Four bytes are read at addr in the master's byte order, so the value matches how the master
    // lays out memory.
    master.readMemory(master.createAddress(addr), b, b.capacity());
    b.rewind();
    return getUnsigned32(b);
  }

  public static void safelyAddNodes(final ISystemNode parent,
      final ISystemNode... children) {
    // The children are inserted at index 0 of the parent's list on the parent's executor, not
    // directly on the calling thread.
    executeInSystemExecutor(parent, new Runnable() {
      public void run() {
        final ArrayList<ISystemNode> list = new ArrayList<ISystemNode>();
        for (final ISystemNode n : children) {
          list.add(n);
        }
        parent.addChildren(0, list);
      }
    });
  }
  
  public static void safelyRemoveNodes(final ISystemNode parent,
      final List<ISystemNode> children) {
    // An empty list returns at once and queues no task.
    if (children.isEmpty()){
      return;
    }
    executeInSystemExecutor(parent, new Runnable() {
      public void run() {
        parent.removeChildren(children);
      }
    });
  }
  
  /**
   * The executor is looked up on the node first and then through its parent resolver; a
   * RuntimeException is thrown when there is no resolver or neither source supplies an executor.
   */
  public static void executeInSystemExecutor(final ISystemNode node,
      final Runnable r) {
    ISystemExecutor executor = node.getInterface(ISystemExecutor.class);
    if (executor == null) {
      final IInterfaceContext context = node.getParentResolver();
      if (context == null) {
        throw new RuntimeException("Couldn't find a resolver for node "
            + node.getName());
      }
      executor = context.getInterface(ISystemExecutor.class);
    }
    if (executor == null) {
      throw new RuntimeException("Unable to find an executor resolving on "
          + node.getName());
    }
    executor.execute(r);
  }
  
  /**
   * This test-only switch is static, so once set it relaxes the event-thread check for every
   * caller in the JVM until it is reset.
   */
  private static boolean permitFilesystemAccessFromAnyThread = false;
  
  public static void permitFilesystemAccessFromAnyThreadForTest(boolean allow) {
    permitFilesystemAccessFromAnyThread = allow;
  }
  
  public static void assertRunningInEventThread(final ISystemNode node) {
    // A null node gives a null executor, which the other overload treats as not being on the event
    // thread.
    final ISystemExecutor sys = node != null ? node.getInterface(ISystemExecutor.class) : null;
    assertRunningInEventThread(sys);
  }
  
  public static void assertRunningInEventThread(final ISystemExecutor sys) {
    if (sys != null && sys.isEventThread()) {
      return;
    }

    // If access from any thread is permitted and we're running in a unit
    // test, then allow it.
    IllegalStateException e = new IllegalStateException(
        "Links may only be updated in the System Console event thread");
    // The exception is created before this check so that its stack trace holds the caller's frames
    // for checkTestStack to inspect.
    if (permitFilesystemAccessFromAnyThread) {
      StackTraceElement[] stack = e.getStackTrace();
      // Method.invoke must sit further out on the stack than a method named test... of a class
      // whose simple name starts or ends with Test.
      if (checkTestStack(stack, // Permit execution from within a JUnit3 test

          "java\\.lang\\.reflect\\.Method\\.invoke",

          ".*\\.(Test[^\\.]+|[^\\.]+Test)\\.test[^\\.]+")) {
        return;
      } else if (checkTestStack(stack, // Permit execution from set-up stage of
                                       // a JUnit3 test

          "junit\\.framework\\.TestCase\\.runBare",

          ".*\\.(Test[^\\.]+|[^\\.]+Test)\\.setUp")) {
        return;
      }
    }
    throw e;
  }
  
  /**
   * Walks from the outermost frame inward and matches the patterns in order; each one must match a
   * frame nearer the top than the previous match, and frames in between are ignored. With levels
   * A,B, the frames X,A,Y,B (outermost first) give true, but B,A gives false. An empty levels
   * array gives false.
   */
  private static boolean checkTestStack(final StackTraceElement[] stack,
      final String... levels) {
    if (levels.length == 0) {
      return false;
    }

    int i = 0;
    int j = stack.length - 1;
    Pattern pattern = Pattern.compile(levels[0]);
    for (; i < levels.length && j >= 0; j--) {
      String stName = stack[j].getClassName() + "."
          + stack[j].getMethodName();
      // matches() needs the whole "class.method" string to match, not just a part of it.
      if (pattern.matcher(stName).matches()) {
        i++;
        if (i < levels.length) {
          pattern = Pattern.compile(levels[i]);
        }
      }
    }

    return i >= levels.length;
  }
  
  public static void debugRunningThread(final String prefix, final Logger l) {
    final Thread c = Thread.currentThread();
    final String msg = String.format(
        "%s -- current thread id: %d name:%s", prefix, c.getId(), c.getName());
    // With no logger the message goes to standard error.
    if (l == null) {
      System.err.println(msg);
    } else {
      l.log(Level.INFO, msg);
    }
  }

  public static String getHomeDir(){
    // HOME wins when it is set and non-empty; otherwise the JVM's user.home property is used.
    String homedir = AltSystem.getenv("HOME"); // Unix
    if (homedir == null || homedir.length() == 0) {
      homedir = System.getProperty("user.home"); // Fallback
    }
    return homedir;
  }
  
  /**
   * The ancestor walk starts at the parent, so the filesystem root itself is not counted as
   * inside; it stops at the root or at a null parent.
   */
  private static boolean inFilesystem(ISystemFilesystem fs, ISystemNode testNode){
    ISystemNode fsRoot = fs.getRoot();
    Boolean found = false;
    ISystemNode currentParent = testNode;
    do{
      currentParent = currentParent.getParent();
      if (fsRoot == currentParent)
        found = true;
    }while((currentParent != null) && (found == false));
    return found; 
  }
  
  public static String getRelativePath(final ISystemFilesystem fs,
      final ISystemNode currentNode, final ISystemNode target) {
    
    // Check for valid parameter
    if ((fs == null) || (currentNode == null) || (target == null))
      return null;

    // Check that both nodes are in the filesystem
    if (!inFilesystem(fs, currentNode) || !inFilesystem(fs, target))
      return null;

    final String currentPath = currentNode.getPath();
    final String targetPath = target.getPath();
    // Identical paths give "." without any splitting.
    if (currentPath.equals(targetPath))
      return ".";

    final String[] cp = currentPath.split("/");
    final String[] tp = targetPath.split("/");
    
    // After this loop, i is the number of leading segments the two paths share. For "/a/b/c" to
    // "/a/d", the splits are ["","a","b","c"] and ["","a","d"], so i is 2.
    final int length = Math.min(cp.length, tp.length);
    int i = 0;
    for (i = 0; i < length; ++i) {
      if (!cp[i].equals(tp[i]))
        break;
    }  
    
    List<String> path = new ArrayList<String>();
    int x = i;
    // One ".." is added for each segment of the current path past the shared part; the example
    // gets two, and then "d" is appended, giving "../../d".
    for (x = i; x < cp.length; ++x)
      path.add("..");
    
    // Cover the case where the target lies below the current node
    if (x == i)
      path.add(".");
    
    for (int y = i; y < tp.length; ++y)
      path.add(tp[y]);

    return join(path, "/");
  }
  
  /**
   * The delimiter goes only between items, and an empty list gives "".
   */
  private static String join(List<String> s, String delimiter) {
    final StringBuffer buffer = new StringBuffer();
    final Iterator<String> iter = s.iterator();
    while (iter.hasNext()) {
      buffer.append(iter.next());
      if (iter.hasNext()) {
        buffer.append(delimiter);
      }
    }
    return buffer.toString();
  }

  public static ISystemNode fetchFromRelativePath(final ISystemNode currentNode,
      final String path){
    ISystemFilesystem fs = null;
    ISystemNode dest = null;
    
    if (currentNode != null){
      // The filesystem is looked up on currentNode itself; a null node, or one without that
      // interface, gives null.
      fs = currentNode.getInterface(ISystemFilesystem.class);
    }
    
    if (fs != null){
      dest = fetchFromRelativePath(fs, currentNode, path);
    }
    
    return dest;
  }
  
  public static ISystemNode fetchFromRelativePath(final ISystemFilesystem fs,
      final ISystemNode currentNode, final String path) {

    // Verify params
    if ((fs == null) || (currentNode == null) || (path == null) || (path.equals("")))
      return null;

    // Check that currentNode is in the filesystem
    if (!inFilesystem(fs, currentNode))
      return null;

    // Try absolute path
    if (path.startsWith("/")){
      // Absolute paths skip the step-by-step walk and the root check below, and go straight to
      // findPath.
      return fs.findPath(path);
    }
    
    final String[] splitPath = path.split("/");  

    ISystemNode dest = currentNode;
    for(String s : splitPath){
      if (s.equals(".")){
        // Do nothing, current
      }else if(s.equals("..")){
        // ".." at the filesystem root fails the whole lookup instead of moving above it.
        if(dest == fs.getRoot())
          return null; // Can't go above root dir
        dest = dest.getParent();
      }else{
        // An unknown child name ends the lookup with null.
        dest = dest.getChildByName(s);
        if (dest == null)
          return null; // Not a valid link, fail
      }
    }
    
    return dest;
  }
  
  /**
   * Consecutive elements pair as key then value: [k1,v1,k2,v2] gives {k1=v1,k2=v2}. A trailing odd
   * element is dropped, a repeated key keeps its later value, and a null or empty list gives the
   * shared immutable empty map.
   */
  public static <T> Map<T, T> listToMap(final List<T> list) {
    if ((list == null) || (list.isEmpty())) {
      return Collections.emptyMap();
    }

    final Map<T, T> result = new HashMap<T, T>();
    for (int i = 0; i < list.size() - 1; i += 2) {
      result.put(list.get(i), list.get(i + 1));
    }

    return result;
  }
}
