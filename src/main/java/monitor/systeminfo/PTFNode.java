package monitor.systeminfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.misc.Tree;

public class PTFNode {
	private final String type;
	private final String name;
	private Map<String, String> propertyMap;
	/**
	 * Keyed by full name, so a child with the same type and name replaces the earlier one.
	 */
	private Map<String, Tree.Node<PTFNode>> childFullNameMap;
	
	PTFNode(String type, String name) {
		this.type = type;
		this.name = name;
	}
	
	public String getType() {
		return type;
	}
	
	public String getName() {
		// A null name reads as an empty string, so name comparisons in getNodeAt need no null
		// check.
		return name != null ? name : "";
	}
	
	public String getFullName() {
		// For example, type "module" and name "x" give "module x"; a null name still leaves the
		// trailing space.
		StringBuilder str = new StringBuilder(type);
		str.append(' ');
		if(name != null) str.append(name);
		return str.toString();
	}
	
	public String getPropertyValue(String name) {
		return propertyMap != null ? propertyMap.get(name) : null;
	}
	
	public Map<String, String> getPropertyMap() {
		if(propertyMap != null)
			return propertyMap;
		else
			return Collections.emptyMap();
	}
	
	public Tree.Node<PTFNode> getChildNode(String childFullName) {
		return childFullNameMap != null ? childFullNameMap.get(childFullName) : null;
	}
	
	public Collection<Tree.Node<PTFNode>> getChildNodes() {
		if(childFullNameMap != null)
			return childFullNameMap.values();
		else
			return Collections.emptySet();
	}
	
	public List<Tree.Node<PTFNode>> getChildNodesOfType(String type) {
		// Stored child types are compared as they are, so only lower-case types can match.
		type = type.toLowerCase();  // types are matched in lower case
		ArrayList<Tree.Node<PTFNode>> childNodes = null;
		if(childFullNameMap != null) {
			for(Iterator<Tree.Node<PTFNode>> childNodeIter = childFullNameMap.values().iterator(); childNodeIter.hasNext(); ) {
				Tree.Node<PTFNode> childNode = childNodeIter.next();
				if(childNode.value.getType().equals(type)) {
					if(childNodes == null) childNodes = new ArrayList<Tree.Node<PTFNode>>();
					childNodes.add(childNode);
				}
			}
		}
		// An empty result is immutable; a non-empty one is a fresh list that callers may change.
		if(childNodes != null)
			return childNodes;
		else
			return Collections.emptyList();
	}
	
	/**
	 * Returns the nodes at the specified <tt>path</tt>, relative to this node. Path elements are separated by
	 * backslashes and each is either <tt>type</tt> or <tt>type name</tt>.
	 * @param path path to the nodes
	 * @return list of all matching nodes at the end of the path; this may be empty, or hold several nodes
	 * with the same type and name
	 * @throws IllegalArgumentException if the path is empty or malformed, or does not lead to exactly one node
	 * before its last element
	 */
	public List<Tree.Node<PTFNode>> getNodeAt(String path) throws IllegalArgumentException {
		// the backslash separates node path elements
		StringTokenizer pathElements = new StringTokenizer(path, "\\");
		PTFNode curPTFFileNode = this;
		List<Tree.Node<PTFNode>> nodes;
		// StringTokenizer drops empty tokens, so extra backslashes are ignored and a path made
		// only of backslashes has no elements.
		if(pathElements.hasMoreElements()) {
			while(true) {
				String pathElement = pathElements.nextToken();

				// path elements are given as "type" or "type name"
				Matcher m;
				// The type-only form is tried first; the "type name" form needs whitespace between
				// the two parts.
				m = NODE_TYPE_STRING.matcher(pathElement);
				if(m.matches()) {
					// path element is 'type'
					nodes = curPTFFileNode.getChildNodesOfType(m.group(1));
				} else {
					m = NODE_TYPE_NAME_STRING.matcher(pathElement);
					if(m.matches()) {
						// path element is 'type name'
						nodes = curPTFFileNode.getChildNodesOfType(m.group(1));

						String nodeName = m.group(2);
						// Removal is safe here because an immutable empty list yields nothing to
						// remove.
						for(Iterator<Tree.Node<PTFNode>> nodeIter = nodes.iterator(); nodeIter.hasNext(); ) {
							PTFNode nodeInfo = nodeIter.next().value;
							if(!nodeInfo.getName().equals(nodeName)) nodeIter.remove();
						}
					} else {
						throw new IllegalArgumentException("Node path is malformed; '" + pathElement + "' is not a valid path element.");
					}
				}

				if(pathElements.hasMoreElements()) {
					// Every element except the last must resolve to exactly one node.
					if(nodes.size() > 1) {
						// path is ambiguous
						throw new IllegalArgumentException("Node path branches into multiple nodes before end of path.");
					} else if(nodes.isEmpty()) {
						throw new IllegalArgumentException("Node path does not exist.");
					}
					curPTFFileNode = nodes.get(0).value;
				} else {
					break;
				}
			}
			return nodes;
		} else {
			throw new IllegalArgumentException("Node path not specified.");
		}
	}
	
	public String getPropertyAt(String path) throws IllegalArgumentException {
		// The part after the last backslash is the property name; "a b\\c\\p" reads property "p"
		// of the single node at "a b\\c".
		int lastPartStartIndex = path.lastIndexOf('\\');
		PTFNode nodeInfo;
		if(lastPartStartIndex != -1) {
			// A path starting with a backslash leaves an empty node path, so getNodeAt throws.
			List<Tree.Node<PTFNode>> nodes = getNodeAt(path.substring(0, lastPartStartIndex));
			if(nodes.size() == 1)
				nodeInfo = nodes.get(0).value;
			else
				throw new IllegalArgumentException("Unique property path does not exist.");
		} else {
			nodeInfo = this;
		}
		// With no backslash the index is -1, so the whole path is the property name.
		return nodeInfo.getPropertyValue(path.substring(lastPartStartIndex + 1));
	}

	void addProperty(String name, String value) {
		if(propertyMap == null) propertyMap = new HashMap<String, String>();
		propertyMap.put(name, value);
	}
	
	void addChildNode(Tree.Node<PTFNode> childNode) {
		if(childFullNameMap == null) childFullNameMap = new HashMap<String, Tree.Node<PTFNode>>();
		childFullNameMap.put(childNode.value.getFullName(), childNode);
	}
	
	private static final Pattern NODE_TYPE_STRING = Pattern.compile("(\\w+)");
	private static final Pattern NODE_TYPE_NAME_STRING = Pattern.compile("(\\w+)\\s+([\\w/]+)");
}
