/*
 * Named tree node that keeps its parent, an ordered child list, former names as aliases, change
 * listeners and cleanup tasks. Children are attached through addChildren, which detaches them from
 * a previous SystemNode parent, sets their parent and then notifies listeners; removeChildren
 * disposes them and notifies again. Paths are built by walking parent links up to the root.
 * Disposal runs through the children first and then this node's cleanup tasks. The alias, listener
 * and child lists start as the shared empty list and are replaced by mutable lists on their first
 * write.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SystemNode extends Context  implements ISystemNode {

	private String name;
	/**
	 * Shared empty list until the first alias is added; addAlias and setAliases replace it with an
	 * ArrayList.
	 */
	private List<String> aliases = Collections.emptyList();

	private List<INodeListener> listeners = Collections.emptyList();

	private List<ISystemNode> children = Collections.emptyList();

	private ISystemNode parent;

	/**
	 * Created by addCleanupTask on first use; null means no task was ever registered.
	 */
	private List<Runnable> cleanup;
	
	public SystemNode(String name) {
		ensureValidName(name);
		this.name = name;
	}
	
  /**
   * Sets the name of the node.
   * 
   * The old name will be added as alias and removed in aliases if it would match.
   * 
   * @param name
   */
	@Override
	public void setName(String name) {
		ensureValidName(name);
    if (name == null || !name.equals(this.name)) {
      // Renaming keeps the old name reachable through getChildByName: renaming "a" to "b" leaves
      // aliases ["a"], and renaming back to "a" adds "b" and drops "a", leaving ["b"].
      addAlias(this.name);
      this.name = name;
      if (name != null && aliases.contains(name)) {
        aliases.remove(name);
      }
    }
	}


  /**
   * This set all aliases directly.
   * 
   * @param aliases
   */
	protected void setAliases(List<String> aliases) {
    // Copies the argument, so later changes to the caller's list do not reach this node.
    this.aliases = new ArrayList<String>(aliases);
	}
	
  /**
   * Registers the old name as an alias. Returns early if the name is empty or already an alias.
   * 
   * @param oldName
   */
  private void addAlias(String oldName) {
    if (oldName == null || oldName.length() == 0)
      return;

    if (aliases.contains(oldName))
      return;

    // The initial list is the shared empty list, so it must be replaced before anything is added.
    if (aliases.isEmpty())
      aliases = new ArrayList<String>();

    aliases.add(oldName);
  }
	
	
  private static void ensureValidName(String name) {
    // Null names and names of at most one character are accepted without checks, so "/" itself
    // passes; a longer name with a slash is rejected because getPath joins names with slashes.
    if (name == null || name.length() <= 1) {
      return;
    }
    if (name.contains("/")) {
      throw new IllegalArgumentException("slashes are not allowed in node names.");
    }
  }

	
	@Override
	public boolean dispose() {
		// Children are disposed before this node's own cleanup tasks run.
		for(ISystemNode child : getChildren()) {
			child.dispose();
		}
		if(cleanup != null) {
			for(Runnable r : cleanup) {
				r.run();
			}
		}
		// Returns false in every case, which removeChildren reads as the signal to clear the
		// child's parent.
		return false;
	}
	@Override	
	public void addCleanupTask(Runnable r){
		if(cleanup==null) cleanup = new LinkedList<Runnable>();
		cleanup.add(r);
	}
	@Override	
	public <T> T getCleanupTask(Class<T> clazz){
		if(cleanup!=null){
			// Returns the first registered task of the requested type, or null when there is none.
			for(Runnable r:cleanup) if(clazz.isInstance(r)) return clazz.cast(r);
		}
		return null;		
	}
	@Override	
	public void removeCleanupTask(Runnable r){
		if(cleanup!=null) cleanup.remove(r);
	}

	@Override
	public String getPath(){
		final StringBuffer buff = new StringBuffer();
		prependNode(buff, this);
		return buff.toString();
	}

	/**
	 * Search through the direct children and return the matching element.
	 * 
	 * Matching is done first by actual name followed by alias, stopping when the first match is found.
	 * 
	 * @param name
	 * @return
	 */
	@Override
	public ISystemNode getChildByName(String name) {
	  //children first, stopping on the first match.
		for(ISystemNode n : getChildren()) {
			// All children's names are checked before any alias, so a child's current name wins
			// over another child's old alias.
			if(n.getName().equals(name)) {
				return n;
			}
		}
		// if we don't find a child to match let's check all of the aliases.
    for (ISystemNode n : getChildren()) {
      if (n.getAliases().contains(name)) {
        return n;
      }
    }
		return null;
	}

	public void sortChildren() {
    // Sorts a copy by name and refills the same list instance in place.
    ISystemNode[] cc = children.toArray(new ISystemNode[children
        .size()]);
		Arrays.sort(cc, new Comparator<ISystemNode>() {
			@Override
			public int compare(ISystemNode o1, ISystemNode o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		children.clear();
		for(ISystemNode child : cc){
			children.add(child);
		}
	}
	/**
	 * Walks from n up to the root, inserting "/name" at the front for each node that has a parent,
	 * so the root's own name is never written. For root, a, b, the node b yields "/b" and then
	 * "/a/b"; the root alone yields "/".
	 */
	protected void prependNode(StringBuffer buff,ISystemNode n){
		ISystemNode p = n.getParent();
		if (p != null) {
			buff.insert(0, "/" + n.getName());
			prependNode(buff, p);
		} else if (buff.length() == 0) {
			buff.insert(0, "/");
		}
	}

	@Override
	public ISystemNode getParent() {
		return parent;
	}

	@Override
	public void setParent(ISystemNode parent) {
		this.parent = parent;
	}
	
	@Override
	public void addChild(ISystemNode c){
		// Appending is an insert at the current size.
		final int index = getChildren().size();
		addChildren(index, Collections.singletonList(c));
	}
	
	@Override
	public void addChildren(int index, List<ISystemNode> c){
		// Replace the shared empty list before inserting.
		if(children.isEmpty())children = new ArrayList<ISystemNode>();
		for(ISystemNode child : c){
			if(child instanceof SystemNode){
				final ISystemNode p = ((SystemNode)child).getParent();
				if(p instanceof SystemNode){
					final SystemNode pp = (SystemNode)p;
					// With children [A,B,C], addChild(A) uses index 3; A sits at 0, so the index
					// drops to 2, A is removed leaving [B,C], and A is inserted at 2, giving
					// [B,C,A].
					if (pp == this && index > pp.getChildren().indexOf(child)) {
						// Same parent: removing the child shifts the later
						// positions down by one
						index--;
					}
					// Only SystemNode children whose parent is a SystemNode are detached here;
					// other children are added without being removed from any previous parent.
					pp.children.remove(child);
				}				
			}
		}
		
		children.addAll(index,c);
		for(ISystemNode child : c){
			// Parents are set after insertion and before listeners hear of the change.
			child.setParent(this);
		}
		fireChildrenAdded(c);
	}
	
	@Override	
	public void removeChildren(List<ISystemNode> c){
		for(ISystemNode child : c){
			// A child whose dispose returns true keeps its parent link, but it is still removed
			// from the list below.
			if(!child.dispose()){
				child.setParent(null);				
			}
		}
		// When the list was never created there is nothing to remove, and no event is fired.
		if(!children.isEmpty()){
			children.removeAll(c);
			fireChildrenRemoved(c);
		}
	}
	protected void fireChildrenAdded( List<ISystemNode> added){
		// Listeners get a read-only snapshot, so later changes to the argument list do not show
		// through.
		List<ISystemNode> safeAdded = Collections.unmodifiableList(new ArrayList<ISystemNode>(added));
		for(INodeListener l : listeners){
			l.childrenAdded(this, safeAdded);
		}
	}
	protected void fireChildrenRemoved( List<ISystemNode> removed){
		List<ISystemNode> safeRemoved = Collections.unmodifiableList(new ArrayList<ISystemNode>(removed));
		for(INodeListener l : listeners){
			l.childrenRemoved(this, safeRemoved);
		}
	}

	@Override
	public void fireNodeChanged(Object change) {
		for (INodeListener l : listeners) {
			// Only listeners that also implement INodeListener2 receive change notifications.
			if (l instanceof INodeListener2) {
				((INodeListener2) l).nodeChanged(this, change);
			}
		}
	}

	@Override
	public void addNodeListener(INodeListener l) {
		// Switches from the shared empty list to a LinkedList on the first registration.
		if (listeners.isEmpty())
			listeners = new LinkedList<INodeListener>();
		
		listeners.add(l);
	}

	@Override
	public List<ISystemNode> getChildren() {
		List<ISystemNode> c;
		// Returns a copy, so callers may iterate while the tree is being changed.
		if (children.isEmpty()) {
			c = Collections.emptyList();
		} else {
			c = new ArrayList<ISystemNode>(children);
		}
		return c;
	}

	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}

  @Override
  public String getName() {
    return name;
  }
	@Override
	public List<String> getAliases() {
    return new ArrayList<String>(aliases);
	}

	@Override
	public void removeNodeListener(INodeListener l) {
		if(!listeners.isEmpty())
			listeners.remove(l);
	}

	@Override
	public String toString() {
		return getName();
	}
}
