/*
 * Parses a session XML stream into a sorted list of wires and attaches a link to this file under
 * the matching JDI child node. readStream first checks for a "session" root and a non-negative
 * instance id, then collects the wire names of the data, trigger and storage-qualifier vectors. It
 * finds the child of the JDI node whose encoded id matches the instance and groups the names by
 * signal path into Wire objects. A failure before the list is assigned leaves getWires returning
 * an empty list, and the input stream is closed whatever happens.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.utilities.HPath;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class STPFile extends DesignFileSystemNode {

	/**
	 * One signal path, with the sample positions of its bits kept per vector type, so the same
	 * signal can appear in the data, trigger and storage vectors.
	 */
	public static class Wire implements Comparable<Wire> {
		private final HPath hpath;
		private final Map<BitVecType, List<Integer>> bitVectors;

		private int lowBit;
		private int width;

		private Wire(HPath hpath) {
			this.hpath = hpath;
			this.width = 0;
			this.bitVectors = new EnumMap<BitVecType, List<Integer>>(BitVecType.class);
		}

		/**
		 * lowBit and width are overwritten on every call, so they describe the most recently added
		 * vector, not a union of all of them.
		 */
		private void addBitVector(BitVecType type, int low, List<Integer> bits) {
			this.lowBit = low;
			this.width = bits.size();
			this.bitVectors.put(type, bits);
		}

		public HPath getHpath() {
			return hpath;
		}

		public int getLowBit() {
			return lowBit;
		}

		public List<Integer> getDataBits() {
			return bitVectors.get(BitVecType.DATA);
		}

		public List<Integer> getTriggerBits() {
			return bitVectors.get(BitVecType.TRIGGER);
		}

		public int getWidth() {
			return width;
		}

		/**
		 * Orders by path, then by low bit, then by width.
		 */
		public int compareTo(Wire o) {
			int r = hpath.compareTo(o.hpath);
			if (r == 0) {
				r = lowBit - o.lowBit;
			}
			if (r == 0) {
				r = width - o.width;
			}
			return r;
		}

		@Override
		public String toString() {
			return name(0);
		}

		/**
		 * For a vector with width 8 and lowBit 0 this gives "suffix(7:0)", and a one-bit wire
		 * gives the bare suffix.
		 */
		public String name(int skipLevels) {
			String suffix = hpath.suffix(skipLevels);
			if (width == 1) {
				return suffix;
			} else {
				return String.format("%s(%d:%d)", suffix, lowBit + width - 1, lowBit);
			}
		}
	}

	enum BitVecType {
	    DATA, TRIGGER, STORAGE
	}
	
	private final File stpFile;
	
	public STPFile(File stp) {
		super(stp);
		this.stpFile = stp;
		
		putInterface(STPFile.class, this);
	}

	@Override
	List<Class<?>> getCopyClasses() {
		return Arrays.<Class<?>>asList(
			STPFile.class
		);
	}

	void createFilesystem(IFileFinder finder, JDIFile jdiNode) throws Exception {
		InputStream in = finder.openFile(stpFile);
		readStream(in, jdiNode);
	}
	
	/**
	 * Drops the trigger log element from parsing, and keeps every other path.
	 */
	static class StpXmlFilter implements AltNodeXML.IAltNodeXMLFilter {
		public boolean accept(String path) {
			return !path.equals("/session/instance/signal_set/trigger/log");
		}
	}

	void readStream(InputStream in, JDIFile jdiNode) throws Exception {
		
		try {
			AltNode sessionNode = AltNodeXML.xmlFromInputStream(in, "stp", new StpXmlFilter());

			if (!"session".equals(sessionNode.getKey()))
				return;

			AltNode instanceNode = sessionNode.getChild("instance");
			AltNode nodeIpInfoNode = instanceNode.getChild("node_ip_info");
			// A missing id defaults to -1, so the method returns without building wires.
			int instance = nodeIpInfoNode.getValueInt("instance_id", -1);
			if (instance < 0) {
				return;
			}

			AltNode signalSetNode = instanceNode.getChild("signal_set");
			AltNode signalVecNode = signalSetNode.getChild("signal_vec");
			List<String> dataWireNames = getWireNodes(signalVecNode, "data_input_vec");
			List<String> triggerWireNames = getWireNodes(signalVecNode, "trigger_input_vec");
			List<String> storeQualWireNames = getWireNodes(signalVecNode, "storage_qualifier_input_vec");

			ISystemNode signaltapNode = findJdiNode(jdiNode, instance);
			if (signaltapNode == null) {
				return;
			}

			// The TreeMap keys on HPath, so the final wire list comes out ordered by signal path.
			Map<HPath, Wire> rawWires = new TreeMap<HPath, Wire>();
			mergeAndStoreWires(rawWires, BitVecType.DATA, dataWireNames);
			mergeAndStoreWires(rawWires, BitVecType.TRIGGER, triggerWireNames);
			mergeAndStoreWires(rawWires, BitVecType.STORAGE, storeQualWireNames);
			wires = Collections.unmodifiableList(new ArrayList<Wire>(rawWires.values()));

			ISystemNode link = new DesignFileLinkNode(this);
			signaltapNode.addChild(link);
		}
		catch (Exception e) {
		}
		finally {
			try {
				in.close();
			}
			catch (IOException e) {
			}
		}
    }

	/*
	 * STPs are attached to some JDI, but we depend on the instance ID
	 * to determine which.
	 */
	private ISystemNode findJdiNode(JDIFile jdiNode, int instance) {
		// The instance is ORed into the low bits, so instance 3 gives 0x6e03.
		int expectId = 0x6e00 | instance;

		for (ISystemNode childNode : jdiNode.getChildren()) {
			try {
				LinkPoint lp = childNode.getInterface(LinkPoint.class, IInterfaceContext.Route.THIS);
				if (lp == null) {
					continue;
				}

				int childId = -1;
				List<LinkPoint> parents = lp.getParents();
				for (LinkPoint parent : parents) {
					Map<IDebugMarker.InfoKey, String> matchInfo = lp.getMatchInfo(parent);
					if (matchInfo == null) {
						continue;
					}
					try {
						// Takes the id from the first parent whose match info parses as an
						// integer, and a value that fails to parse moves on to the next parent.
						childId = Integer.parseInt(matchInfo.get(IDebugMarker.InfoKey.SLD_ENCODED_ID));
						break;
					}
					catch (Exception e) {
					}
				}
				// Only the bits kept by the 0x7FFFFFF mask are compared, so higher bits in the
				// child id do not prevent a match.
				if ((childId >= 0) && ((childId & 0x7FFFFFF) == expectId)) {
					return childNode;
				}
			}
			catch (Exception e) {
			}
		}
		return null;
	}

	List<String> getWireNodes(AltNode signalVecNode, String vecName) {
		AltNode vecNode = signalVecNode.getChild(vecName);
		AltNode[] wireNodes = vecNode.getChildren("wire");
		List<String> wireNames = new ArrayList<String>(wireNodes.length);
		for (AltNode wireNode : wireNodes) {
			String name = wireNode.getValue("name");
			if (name == null) {
				// A wire without a name aborts the whole read, because readStream catches the
				// exception and returns with no wires.
				throw new NullPointerException();
			}
			wireNames.add(name);
		}
		return wireNames;
	}

	private void mergeAndStoreWires(Map<HPath, Wire> rawWires, BitVecType type, List<String> wireNames) {
		// Splits a name like "top|cnt[3]" into signal "top|cnt" and slice 3, and a name without a
		// bracketed index is used whole.
		Pattern wireSlice = Pattern.compile("([\\w\\:\\|\\.]+)\\[(\\d+)\\]");
		Map<HPath, Map<Integer, Integer>> vectors = new HashMap<HPath, Map<Integer, Integer>>();

		// bit is the wire's position in this vector's list and counts every name, sliced or not,
		// so it is the sample index stored for that bit.
		int bit = 0;
		for (String wireName : wireNames) {
			Matcher matcher = wireSlice.matcher(wireName);
			String signalName = (matcher.matches()) ? matcher.group(1) : wireName;
			HPath signal = HPath.create(signalName);
			
			Wire wire = rawWires.get(signal);
			if (wire == null) {
				rawWires.put(signal, wire = new Wire(signal));
			}

			if (!matcher.matches()) {
				// An unsliced name becomes a one-bit vector with low bit 0.
				wire.addBitVector(type, 0, Collections.singletonList(bit));
			}
			else {
				int slice = Integer.parseInt(matcher.group(2));
				Map<Integer, Integer> vector = vectors.get(signal);
				if (vector == null) {
					vectors.put(signal, vector = new TreeMap<Integer, Integer>());
				}
				vector.put(slice, bit);
			}
			++bit;
		}

		for (Map.Entry<HPath, Map<Integer, Integer>> e : vectors.entrySet()) {
			HPath signal = e.getKey();
			Map<Integer, Integer> vector = e.getValue();
			// Slices are split into runs of consecutive indices, lowest first, because the TreeMap
			// yields the smallest key. For slices {0→5, 1→6, 2→7, 5→9}, the first run collects
			// [5,6,7] and leaves pos at 3, giving lowBit 3−3=0. The next run is [9] with lowBit 5.
			while (!vector.isEmpty()) {
				int pos = vector.keySet().iterator().next();
				ArrayList<Integer> bits = new ArrayList<Integer>(vector.size());
				Integer vectorBit;
				while ((vectorBit = vector.remove(pos)) != null) {
					bits.add(vectorBit);
					++pos;
				}
				bits.trimToSize();
				int lowBit = pos - bits.size();
				Wire wire = rawWires.get(signal);
				wire.addBitVector(type, lowBit, bits);
			}
		}
	}

	public List<Wire> getWires() {
		return wires;
	}

	private List<Wire> wires = Collections.emptyList();
}
