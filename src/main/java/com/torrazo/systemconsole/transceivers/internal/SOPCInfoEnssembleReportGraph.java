/*
 * Builds a directed graph from an EnsembleReport: one Node per module, an Oterm on the start
 * module and an Iterm on the end module for each connection, with the two terms linked to each
 * other. When both connection points are conduits, each side gets an Iterm and Oterm pair instead,
 * cross-linked so the graph can be crossed in either direction. Queries return iterators:
 * filtering iterators over the node list, and path iterators that run a full depth-first search
 * when constructed and then replay the stored paths. printDot writes the same structure as a
 * Graphviz DOT file.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.sopcreport.AssignmentReport;
import com.torrazo.sopcreport.ConnectionPointReport;
import com.torrazo.sopcreport.ConnectionReport;
import com.torrazo.sopcreport.EnsembleReport;
import com.torrazo.sopcreport.ModuleReport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

class SOPCInfoEnssembleReportGraph {
	/**
	 * Input terminal of a module; oterm is the output it is linked to, and stays null when the
	 * connection had no resolvable start module.
	 */
	static class Iterm {
		String name = null;
		Oterm oterm = null;
		Node node = null;

		@Override
		public String toString() {
			// Needs node to be set, which only happens once the term has been attached through
			// Node.addIterm.
			return node.moduleReport.getName() + "." + name;
		}
	}

	/**
	 * Output terminal of a module; point keeps the connection point report so that assignment
	 * searches can read its assignments.
	 */
	static class Oterm {
		final ConnectionPointReport point;
		String name = null;
		Iterm iterm = null;
		Node node = null;

		public Oterm(ConnectionPointReport point) {
			this.point = point;
		}

		@Override
		public String toString() {
			return node.moduleReport.getName() + "." + name;
		}
	}

	/**
	 * One module of the report; the insertion order of iterms and oterms is the index order that
	 * the path searches walk.
	 */
	static class Node {
		ModuleReport moduleReport = null;
		private final ArrayList<Iterm> iterms = new ArrayList<>();
		private final ArrayList<Oterm> oterms = new ArrayList<>();

		@Override
		public String toString() {
			return moduleReport.getName();
		}

		/**
		 * Sets the back-pointer that toString and the path searches rely on to reach the owning
		 * module.
		 */
		void addIterm(Iterm iterm) {
			this.iterms.add(iterm);
			iterm.node = this;
		}

		Iterator<Iterm> itermIterator() {
			return iterms.iterator();
		}

		void addOterm(Oterm oterm) {
			this.oterms.add(oterm);
			oterm.node = this;
		}

		Iterator<Oterm> otermIterator() {
			return oterms.iterator();
		}
	}

	/**
	 * Filled once per module, in report order, by createInternal; findNode and every node search
	 * scan it linearly.
	 */
	private final List<Node> nodes = new ArrayList<>();

	private class NodeKindSearchIterator extends NodeSearchIterator implements Iterator<Node> {
		final String kindSpec;

		NodeKindSearchIterator(String kind) {
			kindSpec = kind;
		}

		@Override
		boolean matches(Node node) {
			// Exact, case-sensitive comparison of the module kind string.
			return node.moduleReport.getKind().compareTo(kindSpec) == 0;
		}
	}

	private class NodeOutputAssignmentSearchIterator extends NodeSearchIterator implements Iterator<Node> {
		final String key;
		final String value;

		NodeOutputAssignmentSearchIterator(String key, String value) {
			this.key = key;
			this.value = value;
		}

		@Override
		boolean matches(Node node) {
			// Only output terms are inspected; a node matches if any Oterm's connection point
			// carries an assignment whose name and value both equal the requested pair.
			for (SOPCInfoEnssembleReportGraph.Oterm oterm : node.oterms) {
				for (AssignmentReport assign : oterm.point.assignments) {
					if (assign.name.equals(key) && assign.value.equals(value)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * hasNext advances the underlying iterator until a match, so callers must call hasNext exactly
	 * once before each next; a second hasNext skips a match, and next alone returns the same node
	 * again.
	 */
	private abstract class NodeSearchIterator implements Iterator<Node> {
		final Iterator<Node> nodeIter;
		Node nextNode = null;

		NodeSearchIterator() {

			// The iterator is taken over the live ArrayList, so adding nodes while a search is in
			// progress makes the ArrayList iterator throw ConcurrentModificationException.
			nodeIter = nodes.iterator();
		}

		@Override
		public boolean hasNext() {
			boolean ret = false;
			while (nodeIter.hasNext()) {
				nextNode = nodeIter.next();
				if (matches(nextNode)) {
					ret = true;
					break;
				}
			}
			if (!ret) {
				// Cleared so that next throws NoSuchElementException after the scan runs out,
				// rather than returning the last non-matching node.
				nextNode = null;
			}
			return ret;
		}

		abstract boolean matches(Node node);

		@Override
		public Node next() {
			if (nextNode == null)
				throw new NoSuchElementException();
			return nextNode;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Walks upstream from the start node, from each Iterm to the module that drives it, and
	 * collects every Iterm path whose last link comes from a module of the requested kind.
	 */
	private class ItermPathSearchIteraor implements Iterator<List<Iterm>> {
		private String endNodeKindSpec;
		private String endOtermName;
		private Stack<Iterm> itermPath = new Stack<>();
		private ArrayList<List<Iterm>> resultPathes = new ArrayList<>();
		private Iterator<List<Iterm>> resultPathesIter = null;
		/**
		 * Holds only the nodes on the current path, so a node can appear in many results but never
		 * twice in one path, which stops cycles from recursing forever.
		 */
		private HashSet<Node> visitedNodeSet = new HashSet<>();

		ItermPathSearchIteraor(Node startNode, String endNodeKind, String endOtermName) {
			this.endNodeKindSpec = endNodeKind;
			this.endOtermName = endOtermName;
			traverseGraphResolveAllPathes(startNode, 0, false);
		}

		ItermPathSearchIteraor(Node startNode, String endNodeKind) {
			this.endNodeKindSpec = endNodeKind;
			// endOtermName stays null here; it is never read because ignoreOtermName is true and
			// the name test short-circuits.
			traverseGraphResolveAllPathes(startNode, 0, true);
		}

		/**
		 * Example: A.in is driven by B.out and B.in is driven by C.out, with the target kind
		 * matching both B and C. Visiting A pushes A.in and recurses into B, which pushes B.in and
		 * recurses into C. C has no inputs, so that call returns and [A.in, B.in] is recorded.
		 * Back at A, [A.in] is recorded. Longer paths therefore come before their prefixes, and a
		 * match does not stop the walk.
		 */
		private void traverseGraphResolveAllPathes(Node node, int itermIndex, boolean ignoreOtermName) {
			if (visitedNodeSet.contains(node) || node.iterms == null || (itermIndex >= node.iterms.size())) {
				return;
			}

			visitedNodeSet.add(node);
			Iterm iterm = node.iterms.get(itermIndex);
			itermPath.push(iterm);
			if (iterm.oterm != null) {
				// Recursing before the match test is what puts deeper paths ahead of shorter ones
				// in resultPathes.
				traverseGraphResolveAllPathes(iterm.oterm.node, 0, ignoreOtermName);
				if ((ignoreOtermName || (iterm.oterm.name.compareTo(endOtermName) == 0))
						&& (iterm.oterm.node.moduleReport.getKind().compareTo(endNodeKindSpec) == 0)) {
					// Copied because itermPath is popped and reused as the search continues.
					ArrayList<Iterm> pathCopy = new ArrayList<>(itermPath.size());
					pathCopy.addAll(itermPath);
					resultPathes.add(pathCopy);
				}
			}
			itermPath.pop();
			visitedNodeSet.remove(node);

			// Siblings are visited by recursion on the next index after this node has been
			// unmarked, so the next input term can pass through the same upstream nodes again.
			traverseGraphResolveAllPathes(node, itermIndex + 1, ignoreOtermName);
		}

		@Override
		public boolean hasNext() {
			// All results already exist after construction; the iterator is only created lazily
			// over the finished list.
			if (resultPathesIter == null) {
				resultPathesIter = resultPathes.iterator();
			}
			return resultPathesIter.hasNext();
		}

		@Override
		public List<Iterm> next() {
			if (resultPathesIter == null) {
				resultPathesIter = resultPathes.iterator();
			}
			return resultPathesIter.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Mirror of the Iterm search, walking downstream from each Oterm to the Iterm it feeds; the
	 * name filter is applied to the reached Iterm's name, and the kind filter to that Iterm's
	 * module.
	 */
	private class OtermPathSearchIteraor implements Iterator<List<Oterm>> {
		private String endNodeKindSpec;
		private String endOtermName;
		private Stack<Oterm> otermPath = new Stack<>();
		private ArrayList<List<Oterm>> resultPathes = new ArrayList<>();
		private Iterator<List<Oterm>> resultPathesIter = null;
		private HashSet<Node> visitedNodeSet = new HashSet<>();

		OtermPathSearchIteraor(Node startNode, String endNodeKind, String endOtermName) {
			this.endNodeKindSpec = endNodeKind;
			this.endOtermName = endOtermName;
			traverseGraphResolveAllPathes(startNode, 0, false);
		}

		OtermPathSearchIteraor(Node startNode, String endNodeKind) {
			this.endNodeKindSpec = endNodeKind;
			traverseGraphResolveAllPathes(startNode, 0, true);
		}

		private void traverseGraphResolveAllPathes(Node node, int otermIndex, boolean ignoreOtermName) {
			// The null test looks at iterms, but the index bound is taken from the oterm list.
			if (visitedNodeSet.contains(node) || node.iterms == null || (otermIndex >= node.oterms.size())) {
				return;
			}

			visitedNodeSet.add(node);
			Oterm oterm = node.oterms.get(otermIndex);
			otermPath.push(oterm);
			if (oterm.iterm != null) {
				traverseGraphResolveAllPathes(oterm.iterm.node, 0, ignoreOtermName);
				if ((ignoreOtermName || (oterm.iterm.name.compareTo(endOtermName) == 0))
						&& (oterm.iterm.node.moduleReport.getKind().compareTo(endNodeKindSpec) == 0)) {
					ArrayList<Oterm> pathCopy = new ArrayList<>(otermPath.size());
					pathCopy.addAll(otermPath);
					resultPathes.add(pathCopy);
				}
			}
			otermPath.pop();
			visitedNodeSet.remove(node);

			traverseGraphResolveAllPathes(node, otermIndex + 1, ignoreOtermName);
		}

		@Override
		public boolean hasNext() {
			if (resultPathesIter == null) {
				resultPathesIter = resultPathes.iterator();
			}
			return resultPathesIter.hasNext();
		}

		@Override
		public List<Oterm> next() {
			if (resultPathesIter == null) {
				resultPathesIter = resultPathes.iterator();
			}
			return resultPathesIter.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Empty graph plus one build pass; a null report yields a graph with no nodes.
	 */
	public static SOPCInfoEnssembleReportGraph createFromReport(EnsembleReport report) {
		SOPCInfoEnssembleReportGraph graph = new SOPCInfoEnssembleReportGraph();
		graph.createInternal(report);
		return graph;
	}

	/**
	 * Nodes are never cleared, so calling this on a populated graph appends a second set of nodes.
	 */
	void create(String sopcinfoPath) {
		EnsembleReport sopcinfo = EnsembleReport.create(sopcinfoPath);
		createInternal(sopcinfo);
	}

	/**
	 * Nodes must all exist before connections are processed, because each connection looks its
	 * modules up through findNode and throws if one is absent.
	 */
	private void createInternal(EnsembleReport sopcinfo) {
		if (sopcinfo != null) {
			// 1. populate list of nodes
			for (ModuleReport sopcinfoModule : sopcinfo.getModules()) {
				Node node = new Node();
				node.moduleReport = sopcinfoModule;
				nodes.add(node);
			}

			// 2. create Iterms and Oterms with connections
			for (ConnectionReport sopcinfoConnection : sopcinfo.getConnections()) {
				createConnection(sopcinfoConnection);
			}
		}
	}

	Iterator<Node> nodeIterator() {
		return nodes.iterator();
	}

	Iterable<Node> getNodes() {
		// Read-only view over the live list, so nodes added later appear through it.
		return Collections.unmodifiableCollection(nodes);
	}

	Iterator<Node> findNodesOfSpecifiedKind(String kind) {
		return new NodeKindSearchIterator(kind);
	}

	Iterator<Node> findNodesWithSpecifiedAssignment(String key, String value) {
		return new NodeOutputAssignmentSearchIterator(key, value);
	}

	/**
	 * Each element is one upstream Iterm path starting at startNode; endOtermName must equal the
	 * name of the Oterm that closes the path.
	 */
	Iterator<List<Iterm>> findConnectedItermsOfSpecifiedNodeKindFromStartNode(Node startNode, String endNodeKind,
			String endOtermName) {
		return new ItermPathSearchIteraor(startNode, endNodeKind, endOtermName);

	}

	Iterator<List<Iterm>> findConnectedItermsOfSpecifiedNodeKindFromStartNode(Node startNode, String endNodeKind) {
		return new ItermPathSearchIteraor(startNode, endNodeKind);
	}

	Iterator<List<Oterm>> findConnectedOtermsOfSpecifiedNodeKindFromStartNode(Node startNode, String endNodeKind,
			String endItermName) {
		// endItermName is matched against the name of the Iterm reached at the end of the
		// downstream path.
		return new OtermPathSearchIteraor(startNode, endNodeKind, endItermName);

	}

	Iterator<List<Oterm>> findConnectedOtermsOfSpecifiedNodeKindFromStartNode(Node startNode, String endNodeKind) {
		return new OtermPathSearchIteraor(startNode, endNodeKind);
	}

	private void createDirectionalConnection(ConnectionReport sopcinfoConnection) {
		Iterm iterm = null;
		Oterm oterm = null;
		if (sopcinfoConnection.getStartModuleReport() != null) {
			oterm = new Oterm(sopcinfoConnection.getStartConnectionPointReport());
			// The term name is the connection endpoint with the module name and one separator
			// character removed. For example, start "cpu.data_master" with module "cpu" gives
			// substring(4) = "data_master".
			oterm.name = sopcinfoConnection.getStart()
					.substring(sopcinfoConnection.getStartModuleReport().getName().length() + 1);
			// findNode matches by reference, so the connection's module report must be the same
			// object that getModules returned.
			Node node = findNode(sopcinfoConnection.getStartModuleReport());
			if (node == null) {
				throw new RuntimeException("Internal Error: SOPCINFO file is corrupt: no start module.");
			}
			node.addOterm(oterm);
		}

		if (sopcinfoConnection.getEndModuleReport() != null) {
			iterm = new Iterm();
			iterm.name = sopcinfoConnection.getEnd()
					.substring(sopcinfoConnection.getEndModuleReport().getName().length() + 1);
			Node node = findNode(sopcinfoConnection.getEndModuleReport());
			if (node == null) {
				throw new RuntimeException("Internal Error: SOPCINFO file is corrupt: no end module.");
			}
			node.addIterm(iterm);
		}

		// Link only when both ends resolved; a one-sided connection leaves a dangling term that
		// the searches stop at.
		if (iterm != null && oterm != null) {
			iterm.oterm = oterm;
			oterm.iterm = iterm;
		}
	}

	/**
	 * Each end gets an Iterm and an Oterm with the same name, and these become the two directed
	 * halves of one undirected link.
	 */
	private void createDirectionlessConnection(ConnectionReport sopcinfoConnection) {
		// bidirectional connection creates two connections - two parts
		Iterm bidirectionalItermStart = null;
		Iterm bidirectionalItermEnd = null;
		Oterm bidirectionalOtermStart = null;
		Oterm bidirectionalOtermEnd = null;
		if (sopcinfoConnection.getStartModuleReport() != null) {
			Node startNode = findNode(sopcinfoConnection.getStartModuleReport());
			// create twins
			bidirectionalItermStart = new Iterm();
			bidirectionalOtermStart = new Oterm(sopcinfoConnection.getStartConnectionPointReport());

			bidirectionalItermStart.name = sopcinfoConnection.getStart()
					.substring(sopcinfoConnection.getStartModuleReport().getName().length() + 1);
			bidirectionalOtermStart.name = bidirectionalItermStart.name;
			// findNode has already run, but the failure is only reported here, after both twins
			// have been named.
			if (startNode == null) {
				throw new RuntimeException("Internal Error: SOPCINFO file is corrupt: no start module.");
			}
			startNode.addIterm(bidirectionalItermStart);
			startNode.addOterm(bidirectionalOtermStart);
		}

		if (sopcinfoConnection.getEndModuleReport() != null) {
			Node endNode = findNode(sopcinfoConnection.getEndModuleReport());
			// create twins
			bidirectionalItermEnd = new Iterm();
			bidirectionalOtermEnd = new Oterm(sopcinfoConnection.getEndConnectionPointReport());

			bidirectionalItermEnd.name = sopcinfoConnection.getEnd()
					.substring(sopcinfoConnection.getEndModuleReport().getName().length() + 1);
			bidirectionalOtermEnd.name = bidirectionalItermEnd.name;
			if (endNode == null) {
				throw new RuntimeException("Internal Error: SOPCINFO file is corrupt: no end module.");
			}
			endNode.addIterm(bidirectionalItermEnd);
			endNode.addOterm(bidirectionalOtermEnd);
		}

		if (bidirectionalItermStart != null && bidirectionalOtermEnd != null) {
			// The start's input is fed by the end's output, and the block below links the end's
			// input to the start's output, so paths cross the conduit from either side.
			bidirectionalItermStart.oterm = bidirectionalOtermEnd;
			bidirectionalOtermEnd.iterm = bidirectionalItermStart;
		}
		if (bidirectionalItermEnd != null && bidirectionalOtermStart != null) {
			bidirectionalItermEnd.oterm = bidirectionalOtermStart;
			bidirectionalOtermStart.iterm = bidirectionalItermEnd;
		}
	}

	private boolean isConnectionDirectionless(ConnectionReport sopcinfoConnection) {
		// Both sides must be conduits; a conduit joined to any other type is built as an ordinary
		// directed connection.
		return (sopcinfoConnection.getStartConnectionPointReport().getType().equals("conduit")
				&& sopcinfoConnection.getEndConnectionPointReport().getType().equals("conduit"));
	}

	private void createConnection(ConnectionReport sopcinfoConnection) {
		if (isConnectionDirectionless(sopcinfoConnection)) {
			createDirectionlessConnection(sopcinfoConnection);
		} else {
			createDirectionalConnection(sopcinfoConnection);
		}
	}

	private Node findNode(ModuleReport moduleReport) {
		Node ret = null;
		Node i = null;
		for (Iterator<Node> iter = nodes.iterator(); iter.hasNext();) {
			i = iter.next();
			// Identity comparison, not equals; returns null when no node wraps this exact report
			// object.
			if (i.moduleReport == moduleReport) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * Each input becomes an edge from "module.in" (triangle) to the module box, and each output an
	 * edge from the box to "module.out" (inverted triangle). Links go from an output node to the
	 * input node it feeds, and names are quoted so that dots stay inside one DOT identifier.
	 */
	void printDot(String path) throws IOException {
		try (FileWriter dot = new FileWriter(new File(path))) {
		dot.write("digraph G {\n");
		for (Iterator<Node> iter = nodes.iterator(); iter.hasNext();) {
			Node node = iter.next();
			for (Iterator<Iterm> itermIter = node.itermIterator(); itermIter.hasNext();) {
				Iterm iterm = itermIter.next();
				dot.write('\"');
				dot.write(node.moduleReport.getName());
				dot.write('.');
				dot.write(iterm.name);
				dot.write('\"');
				dot.write(" -> ");
				dot.write('\"');
				dot.write(node.moduleReport.getName());
				dot.write('\"');
				dot.write(";\n");
				// The box shape line is written once per input, so a module with no inputs gets no
				// explicit box attribute.
				dot.write('\"');
				dot.write(node.moduleReport.getName());
				dot.write('\"');
				dot.write(" [shape=box];\n");
				dot.write('\"');
				dot.write(node.moduleReport.getName());
				dot.write('.');
				dot.write(iterm.name);
				dot.write('\"');
				dot.write(" [shape=triangle];\n");
			}
			for (Iterator<Oterm> otermIter = node.otermIterator(); otermIter.hasNext();) {
				Oterm oterm = otermIter.next();
				dot.write('\"');
				dot.write(node.moduleReport.getName());
				dot.write('\"');
				dot.write(" -> ");
				dot.write('\"');
				dot.write(node.moduleReport.getName());
				dot.write('.');
				dot.write(oterm.name);
				dot.write('\"');
				dot.write(";\n");
				dot.write('\"');
				dot.write(node.moduleReport.getName());
				dot.write('.');
				dot.write(oterm.name);
				dot.write('\"');
				dot.write(" [shape=invtriangle];\n");
				// Links are written only from the output side, so a connected pair appears as
				// exactly one edge.
				if (oterm.iterm != null) {
				dot.write('\"');
				dot.write(node.moduleReport.getName());
				dot.write('.');
				dot.write(oterm.name);
				dot.write('\"');
				dot.write(" -> ");
				dot.write('\"');
				dot.write(oterm.iterm.node.moduleReport.getName());
				dot.write('.');
				dot.write(oterm.iterm.name);
				dot.write('\"');
				dot.write(";\n");
				}
			}
		}
		dot.write("}\n");
		dot.close();
		}
	}
}
