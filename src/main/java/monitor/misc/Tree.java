/*
 * Holds values in a rooted tree built top-down: the tree creates the root node, and every other
 * node comes from addChild on its parent, which links parent and child both ways.
 */
package monitor.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of values; every node knows its parent and children.
 */
public class Tree<T> {

	public static class Node<T> {
		public T value;
		/**
		 * Null only for the root node.
		 */
		private final Node<T> parent;
		private final List<Node<T>> children = new ArrayList<Node<T>>();

		Node(T value, Node<T> parent) {
			this.value = value;
			this.parent = parent;
		}

		public Node<T> addChild(T childValue) {
			Node<T> child = new Node<T>(childValue, this);
			children.add(child);
			return child;
		}

		public Node<T> getParent() {
			return parent;
		}

		public List<Node<T>> getChildren() {
			// Returns the live list, in the order the children were added.
			return children;
		}
	}

	private final Node<T> root;

	public Tree(T rootValue) {
		root = new Node<T>(rootValue, null);
	}

	public Node<T> getRootNode() {
		return root;
	}
}
