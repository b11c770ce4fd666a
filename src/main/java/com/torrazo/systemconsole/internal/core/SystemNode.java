package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Partial implementation of the ISystemNode interface. This provides a place
 * for elements of the node patterns to be stored.
 */
public class SystemNode extends Context implements ISystemNode {

	/**
	 * String name of the node. Visible as the <em>actual path name</em>.
	 */
	private String name;
	
	/**
	 * Former names of this node.
	 */
	private List<String> aliases = Collections.emptyList();
	
	/**
	 * Listener for changes. It will hear about structural
	 * changes AND utility (fireNodeChanged) changes. 
	 */
	private List<INodeListener> listeners = Collections.emptyList();
	
	/**
	 * children
	 */
	private List<ISystemNode> children = Collections.emptyList();
	
	/**
	 * Parent of this node in the System Console heirarchy - this is a single value
	 */
	private ISystemNode parent;
	
	/**
	 * List of runnables to invoke if a call to dispose is made ...
	 */
	private List<Runnable> cleanup;
	
	/**
	 * Creates a node
	 * 
	 * @param name the name of the node
	 */
	public SystemNode( String name ) {
		// Null and one-character names pass unchecked, which lets the root be named "/"; a longer
		// name such as "a/b" is rejected.
		ensureValidName(name);
		this.name = name;
	}
	
	/* (non-Javadoc)
	 * @see ISystemNode#setName(java.lang.String)
	 */
	public void setName( String name ) {
	    ensureValidName(name);
		// The old name becomes an alias and the new name is dropped from the aliases, keeping the
		// two disjoint. Renaming a to b and back leaves name a with aliases [b].
		if ( name == null || !name.equals(this.name)) {
			addAlias(this.name);
			this.name = name;
			// if it now matches an alias...must be unique! so remove alias
			if( (name!=null && aliases.contains(name)) ) {
				aliases.remove(name);
			}
		}
	}
	
	protected void setAliases(List<String> newAliases) {
		// Copies the list, so later changes by the caller do not reach this node.
		aliases = new ArrayList<String>(newAliases);
	}
	
	private void addAlias(String oldName) {
		if( oldName == null || oldName.length() == 0 ) return;
		if( aliases.contains(oldName) ) return;
		// aliases starts as the shared immutable empty list and is replaced by a mutable one on
		// first use; children and listeners follow the same rule.
		if( aliases.isEmpty() ) aliases = new ArrayList<String>();
		aliases.add(oldName);
	}
	
	private static void ensureValidName(String name) {
	    if (name == null || name.length() <= 1)
	        return;
	    
	    if (name.contains("/")) {
	        throw new IllegalArgumentException("slashes are not allowed in node names.");
	    }
	    
	}
	
	/* (non-Javadoc)
	 * @see ISystemNode#dispose()
	 */
	@Override
	public boolean dispose() {
		// Children are disposed before this node's cleanup tasks, which run in insertion order.
		// This always returns false, so removeChildren also clears the parent.
		for(ISystemNode child : getChildren() ) {
			child.dispose();
		}
		
		if( cleanup != null ) {
			for(Runnable r : cleanup) {
				r.run();
			}
		}
		
		return false;
	}
	
	@Override
	public void addCleanupTask(Runnable r) {
		if( cleanup == null ) {
			cleanup = new LinkedList<Runnable>();
		}
		cleanup.add(r);
	}
	
	@Override
	public <T> T getCleanupTask(Class<T> clazz) {
		if( cleanup != null ) {
			for(Runnable r : cleanup) {
				// Returns the first task, in insertion order, that is an instance of clazz.
				if( clazz.isInstance(r) ) 
					return clazz.cast(r);
			}
		}
		return null;
	}
	
	@Override
	public void removeCleanupTask(Runnable r) {
		if( cleanup != null ) {
			cleanup.remove(r);
		}
	}

	/* (non-Javadoc)
	 * @see ISystemNode#getPath()
	 */
	@Override
	public String getPath() {
        StringBuffer buff = new StringBuffer();
        // The name of the parent-less top node is left out: a child b of a under the root gives
        // "/a/b", and a node with no parent gives "/".
        prependNode(buff, this);
        return buff.toString();
	}
	
	/* (non-Javadoc)
	 * @see ISystemNode#getChildByName(java.lang.String)
	 */
	@Override
	public ISystemNode getChildByName( String nm ) {
		for( ISystemNode n : getChildren() ) {
			if( n.getName().equals(nm)) {
				return n;
			}
		}
		// now look by alias
		for( ISystemNode n : getChildren() ) {
			if( n.getAliases().contains(nm)) {
				return n;
			}
		}
		return null;
	}
	
	/**
	 * Sorts the <b>immediate</b> children of this node.
	 */
	@SuppressWarnings("unchecked")
	public void sortChildren() {
		// Arrays.sort is stable, so children with equal names keep their order; no listener is
		// notified.
		ISystemNode[] cc = children.toArray(new ISystemNode[children.size()]);
		Arrays.sort(cc, new Comparator<ISystemNode>() {
			public int compare(ISystemNode o1, ISystemNode o2) { 
				return o1.getName().compareTo(o2.getName());
			}
		});
		children.clear();
		for(ISystemNode child : cc) {
			children.add(child);
		}
	}
	
	/* (non-Javadoc)
	 * @see ISystemNode#getPath()
	 */
	protected void prependNode( StringBuffer buff, ISystemNode n ) {
		ISystemNode p = n.getParent();
		if( p != null ) {
			buff.insert(0, "/" + n.getName());
			prependNode( buff, p );
		} else if( buff.length() == 0 ) {
			buff.insert(0, "/" ); // tried to pass an anonymous node...
		}
	}
	
	/* (non-Javadoc)
	 * @see ISystemNode#getParent()
	 */
	@Override
	public ISystemNode getParent() {
		return parent;
	}

	/* (non-Javadoc)
	 * @see ISystemNode#setParent(com.torrazo.systemconsole.internal.core.ISystemNode)
	 */
	@Override
	public void setParent(ISystemNode parent) {
		// We don't care about our old parent so no need to delete.
		// The add/remove functions will take care of deleting us from our 
		// previous parent
		this.parent = parent;
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.internal.core.ISystemNode#addChild(
	 *            com.torrazo.systemconsole.internal.core.ISystemNode)
	 */
	@Override
	public void addChild(ISystemNode c) {
		int index = getChildren().size();
		addChildren( index, Collections.singletonList(c) );
	}
	
	/* (non-Javadoc)
	 * @see ISystemNode#addChildren(int, java.util.List)
	 */
	@Override
	public void addChildren(int index, List<ISystemNode> c) {
		if( children.isEmpty() ) children = new ArrayList<ISystemNode>();
		// detach children from their old parent, adjusting the index
		// if a child is being moved forward within this node.
		for(ISystemNode child : c ) {
			if( child instanceof SystemNode ){
				ISystemNode p = ((SystemNode)child).getParent();
				if( p instanceof SystemNode ) {
					SystemNode pp = (SystemNode) p;
					// Moving a child later within this node shifts the index down by one. In [a,
					// b, c], moving a to index 3 removes it and inserts at 2, giving [b, c, a].
					if( pp==this && index > pp.getChildren().indexOf(child))
						index--;
					// The old parent gets no childrenRemoved event. A child that is not a
					// SystemNode, or whose parent is not one, is not detached.
					pp.children.remove(child);
				}
			}
		}
		if( index < 0 ) index = children.size();
		children.addAll( index, c );
		// set the parents before notifying listeners, so the children's
		// paths are already correct when listeners see them.
		for(ISystemNode child : c) {
			child.setParent(this);
		}
		fireChildrenAdded(c);
	}

    /* (non-Javadoc)
     * @see ISystemNode#removeChildren(java.util.List)
     */
	@Override
	public void removeChildren(List<ISystemNode> c) {
	    for (ISystemNode child : c) {
			// Each child is disposed first, and its parent is cleared only if dispose returns
			// false. Listeners get the whole list, and only when this node had children.
			if( !child.dispose()) {
				child.setParent(null);	
			}
	    }
	    if( !children.isEmpty() ) {
	    	children.removeAll(c);
	    	fireChildrenRemoved(c);
	    }
	}
	
	protected void fireChildrenAdded( List<ISystemNode> added ) {
		// Listeners get an unmodifiable copy, so they cannot change the list, and later changes to
		// the caller's list do not show.
		List<ISystemNode> safeAdded = Collections.unmodifiableList( new ArrayList<ISystemNode>(added) );
	    for(INodeListener l : listeners ) {
	    	l.childrenAdded(this, safeAdded );
	    }
	}
	
	protected void fireChildrenRemoved(List<ISystemNode> removed) {
		List<ISystemNode> safeRemoved = Collections.unmodifiableList( new ArrayList<ISystemNode>(removed) );
	    for(INodeListener l : listeners ) {
	    	l.childrenRemoved(this, safeRemoved );
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.internal.core.ISystemNode#fireNodeChanged(
	 *           java.lang.Object)
	 */
	public void fireNodeChanged( Object change ) {
        for( INodeListener l : listeners ) {
        	// Only INodeListener2 listeners hear nodeChanged.
        	if( l instanceof ISystemNode.INodeListener2 )
        		((ISystemNode.INodeListener2)l).nodeChanged(this, change);
        }
	}

	@Override
	public void addNodeListener(INodeListener l) {
	    if( listeners.isEmpty() ) listeners = new LinkedList<INodeListener>();
	    listeners.add(l);
	}

    @Override
    public List<ISystemNode> getChildren() {
        List<ISystemNode> c;
        // Returns a copy, so callers may iterate while the node changes. With no children the
        // result is the immutable empty list, which rejects adds.
        if( children.isEmpty() ) {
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

    /* (non-Javadoc)
     * @see ISystemNode#getName()
     */
    @Override
    public String getName() {
        return name;
    }
    
    public List<String> getAliases() {
    	return new ArrayList<String>(aliases);
    }
    
    @Override
    public void removeNodeListener(INodeListener l) {
    	if( !listeners.isEmpty() ) listeners.remove(l);
    }
    
    /**
     * Returns the name of the node
     * 
     * @return name of the node
     */
    public String toString() {
    	return getName();
    }
	
}
