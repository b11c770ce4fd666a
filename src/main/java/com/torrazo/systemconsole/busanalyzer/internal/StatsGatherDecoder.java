/*
 * Decodes statistics-gatherer trace events by walking a fixed layout of slave peripherals,
 * registers and fields and slicing each value out of the event's raw bytes. The constructor
 * normalises the slave map so every entry has a peripheral, then builds a generated enum with one
 * constant per visible field name and a decode key per constant, which getKeyInfo exposes. decode
 * checks the event, reads fields in slave-key order from one running bit position, and returns a
 * root holding a Data node of named values and a Register node of per-slave register values,
 * stored as hierarchical info. Fields are packed back to back, with earlier bytes holding
 * higher-order bits.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.internal.alteraip.AlteraPerformanceMonitor;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.AlteraThroughputMonitor;
import com.torrazo.systemconsole.core.services.ISlaveField;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ISlaveRegister;
import com.torrazo.systemconsole.core.services.ISlaveVirtualRegisters;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.trace.database.IMutableTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeNumber;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeRoot;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeText;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

public class StatsGatherDecoder implements ITraceDecoder {

	private final static int MAX_SLAVE_REG_WIDTH = 32;
	private final static String REGISTER_NODE_NAME = "Register";
	private final static String DATA_NODE_NAME = "Data";
	private final static boolean REPORT_STATUS = false;

	/**
	 * With this list empty, the constructor rejects only a null regs map and getRequiredRegisters
	 * returns an empty list.
	 */
	private static final List<Integer> numRegs = Collections.emptyList();

	private final Map<BigInteger, ISlavePeripheral> slaveMap;
	/**
	 * Stays null until generateFieldInfo finds at least one field name; getKeyInfo then
	 * substitutes an empty map.
	 */
	private Map<Enum<?>, ITraceDecodeKey> fieldInfo;

	/**
	 * Maps lowercased full stat names to their generated enum constants; decode uses it to tag
	 * each value node.
	 */
	private Map<String,Enum<?>> stringToEnum = new HashMap<String,Enum<?>>();

	public StatsGatherDecoder(Map<Integer, Integer> regs, Map<ITraceDatabase.MonitorInfoKey, Object> infos, Map<BigInteger, ISlavePeripheral> slaveMap) {
		if(regs == null || regs.size() < numRegs.size())
			throw new IllegalArgumentException("[StatsGatherDecoder] Malformed argument regs to ctor.");

		for(Integer required : numRegs) {
			if(!regs.containsKey(required))
				throw new IllegalArgumentException("[StatsGatherDecoder] Missing required register: " + required.toString());
		}

		// The normalised map fixes the order in which slaves' fields are read from every event,
		// and it always has at least one entry because an empty input is given one.
		this.slaveMap = Collections.unmodifiableMap(getNonNullSlaveMap(slaveMap, Strings.FALSE_PERIPH_NAME.toString()));
		//TODO: better solution than a try-catch-print ??
		try {
			generateFieldInfo(this.slaveMap.values());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create a fallback slave peripheral for a slave that is not known.
	 * Which monitor type is created depends on whether the old IP is in use.
	 *
	 * @param namePre - name prefix for the created peripheral
	 * @return the fallback peripheral
	 */
	private ISlavePeripheral tryGetSlaveBackCompatible(String namePre) {
		ISlavePeripheral ret = null;
		try {
			// The old-IP flag picks the performance monitor; otherwise, or when creating the
			// chosen monitor throws, the throughput monitor is used.
			if(BusAnalyzerPluginProvider.USE_OLD_IP) {
				ret = new AlteraPerformanceMonitor(namePre);
			} else {
				ret = new AlteraThroughputMonitor(namePre);
			}
		} catch (Exception e) {
			ret = new AlteraThroughputMonitor(namePre);
		}

		return ret;
	}

	/**
	 * Attempt to replace null ISlavePeripheral object with one which
	 * can be used for processing in all future scenarios.
	 *
 	 * @param slaves
	 *            - The slave information map
	 * @param namePre
	 *            - Stats gather prefix.
	 * @return - The new slave map which is non-null.
	 */
	private Map<BigInteger, ISlavePeripheral> getNonNullSlaveMap(Map<BigInteger, ISlavePeripheral> slaves, String namePre) {
		// An empty input becomes one entry at key 0 whose null peripheral is then replaced by a
		// fallback monitor below.
		if(slaves.size() == 0) {
			slaves = new HashMap<BigInteger,ISlavePeripheral>(); //TODO: Hack
			slaves.put(BigInteger.valueOf(0), null);
		}

		// TreeMap orders slaves by ascending BigInteger key, which is the order decode reads them
		// from the raw data.
		Map<BigInteger, ISlavePeripheral> slaveMapNonNull = new TreeMap<BigInteger, ISlavePeripheral>();
		for(Entry<BigInteger, ISlavePeripheral> e : slaves.entrySet()) {
			ISlavePeripheral nPeriph = e.getValue();
			if(nPeriph == null) {
				nPeriph = tryGetSlaveBackCompatible(namePre);
			}

			slaveMapNonNull.put(e.getKey(), nPeriph);
		}

		return slaveMapNonNull;
	}

	/**
	 * Prints the raw contents of a trace event for debugging.
	 *
	 * @param e - Trace event
	 */
	private void debugPrintStatus(ITraceEvent e) {
		System.out.println("\n** Decoding started **");
		byte[] raw = e.getRawData();
		if(raw == null) {
			System.out.println("No raw data!");
			return;
		}

		System.out.print("   Data: ");
		// Prints the raw bytes as 32-bit hex groups, followed by the local and global timestamps.
		int i = 4;
		for(; i < raw.length; i+=4) {
			System.out.print(String.format("0x%02X%02X%02X%02X ", raw[i-4], raw[i-3], raw[i-2], raw[i-1]));
		}
		i=i-3;
		while(i<raw.length)
			System.out.print(String.format("0x%02X ", raw[i++]));
		System.out.println();
		System.out.println("   Local TS: " + String.format("0x%08X", e.getLocalTimeStamp()));
		System.out.println("   Global TS: " + e.getGlobalTime() + "("+e.getSequenceNumber()+")");
		if(e.getKind() == ITraceEvent.Kind.DATA_CORRUPTION)
			System.out.println(" * Packet corrupt ");
	}

	private void getAndAttachResults(IMutableTraceDisplayNode rawRegisterNode, IMutableTraceDisplayNode parsedDataNode, ITraceEvent e, List<ITraceEvent> prev) {
		if(!slaveMap.isEmpty()) {
			getAndAttachResultsValid(rawRegisterNode, parsedDataNode, e, prev);
		} else if(slaveMap.isEmpty()) {
			getAndAttachResultsInvalid(rawRegisterNode, parsedDataNode, e, prev);
		}
	}

	//Edge case - Empty slave Map.
	private void getAndAttachResultsInvalid(IMutableTraceDisplayNode rawRegisterNode, IMutableTraceDisplayNode parsedDataNode, ITraceEvent e, List<ITraceEvent> prev) {
		// Without a layout, only the monitor id and the raw bytes in hex are shown.
		TraceDisplayNodeText unknownProvNode = new TraceDisplayNodeText("Unknown provider", "", "");

		unknownProvNode.addChild(new TraceDisplayNodeNumber("Provider", "", e.getMonitorId()));
		unknownProvNode.addChild(new TraceDisplayNodeText("Bytes", "", DatatypeConverter.printHexBinary(e.getRawData())));
		parsedDataNode.addChild(unknownProvNode);
	}

	private void getAndAttachResultsValid(IMutableTraceDisplayNode rawRegisterNode, IMutableTraceDisplayNode parsedDataNode, ITraceEvent e, List<ITraceEvent> prev) {
		byte[] rawData = e.getRawData();
		// One bit cursor runs across all slaves and registers, so each field starts exactly where
		// the previous one ended, with no padding.
		int currentBitPosition = 0;

		for(Entry<BigInteger,ISlavePeripheral> slaveInfo : slaveMap.entrySet()) {
			ISlavePeripheral currentSlave = slaveInfo.getValue();
			IMutableTraceDisplayNode deviceRegisterNode = new TraceDisplayNodeText(currentSlave.getName(), "", "");

			List<String> registers = currentSlave.getRegisterNames();
			for(int i=0; i<registers.size(); i++) {
				ISlaveRegister registerWithName = currentSlave.getRegister(registers.get(i));
				// The register value is read at the cursor with its summed field width but does
				// not advance it; the fields below read the same bits again one by one.
				long regValue = getResultFromDataStream(rawData, getRegisterWidth(registerWithName), currentBitPosition);
				List<ISlaveField> fields = registerWithName.getFields();
				deviceRegisterNode.addChild(new TraceDisplayNodeNumber(registerWithName.getName(), "", regValue));

				// A register with no fields is read as one 32-bit value and advances the cursor by
				// 32.
				if(fields == null || fields.size()==0) {
						int fieldWidth = MAX_SLAVE_REG_WIDTH;
						long readVal = getResultFromDataStream(rawData, fieldWidth, currentBitPosition);
						currentBitPosition += fieldWidth;

						String overallName = Util.getFullStatName(currentSlave, registerWithName, null);
						@SuppressWarnings("rawtypes")
						Enum key = stringToEnum.get(overallName);
						parsedDataNode.addChild(new TraceDisplayNodeNumber(key, overallName, "", readVal));
				}

				//we add the results in for the fields in this register.
				for(ISlaveField f : fields) {
					int fieldWidth = f.getWidth();
					long readVal = getResultFromDataStream(rawData, fieldWidth, currentBitPosition);
					currentBitPosition += fieldWidth;

					String overallName = Util.getFullStatName(currentSlave, registerWithName, f);
					@SuppressWarnings("rawtypes")
					Enum key = stringToEnum.get(overallName);
					parsedDataNode.addChild(new TraceDisplayNodeNumber(key, overallName, "", readVal));
				}
			}

			rawRegisterNode.addChild(deviceRegisterNode);
		}
	}

	private boolean isEventValid(ITraceEvent e) {
		byte[] rawData = e.getRawData();
		// Only DATA events with non-empty raw bytes are decoded; corrupt packets are also logged
		// as a warning before being rejected.
		boolean ret = (rawData != null && rawData.length != 0  && e.getKind() == ITraceEvent.Kind.DATA);

		if(e.getKind() == ITraceEvent.Kind.DATA_CORRUPTION) {
			SystemConsole.logWarning("Stats Decoder received corrupt trace packet. Ignoring.");
		}

		return ret;
	}

	@Override
	public ITraceDecodedData decode(ITraceEvent e, List<ITraceEvent> previous) {
		if(!isEventValid(e)) {
			// A rejected event yields a record with no fields, NORMAL decode level and text
			// "None".
			return new StatsGatherData(ITraceDecodedData.Level.NORMAL, null);
		} else {
			IMutableTraceDisplayNode rawRegisterNode = new TraceDisplayNodeText(REGISTER_NODE_NAME, "", "");
			IMutableTraceDisplayNode parsedDataNode = new TraceDisplayNodeText(DATA_NODE_NAME, "", "");

			getAndAttachResults(rawRegisterNode, parsedDataNode, e, previous);

			//add nodes to root node.
			IMutableTraceDisplayNode root = new TraceDisplayNodeRoot();
			// Data goes first and Register second; getFormerRegisterValues finds the register node
			// by its name, not its position.
			root.addChild(parsedDataNode);
			root.addChild(rawRegisterNode);

			Map<Object,Object> extracted = new HashMap<Object, Object>();
			extracted.put(ITraceDecodedData.Field.HIERARCHICAL_INFO, root);

			return new StatsGatherData(ITraceDecodedData.Level.NORMAL, extracted, "Provider statistic values");
		}
	}

	//get the event which is the previous, and from that event go to the Register set for a given slave and then extract the number leaves:
	@SuppressWarnings("unused")
	private ByteBuffer getFormerRegisterValues(ITraceEvent prev, ISlavePeripheral forPeriph) {
		// Walks a previously decoded event's tree to the first root child named Register, then to
		// its child named after the peripheral, and hands that node to catNumericalValues; the
		// result is null when either is missing.
		ITraceDecodedData data = prev.getDecodedData();
		IMutableTraceDisplayNode n = (IMutableTraceDisplayNode) data.getFields().get(ITraceDecodedData.Field.HIERARCHICAL_INFO);
		ITraceDisplayNode slaveRegisterNode = null;

		if(n != null) {
			for(ITraceDisplayNode child : n.getChildren()) {
				if(child.getName().equals(REGISTER_NODE_NAME)) {
					for(ITraceDisplayNode child2 : child.getChildren()) {
						if(child2.getName().equals(forPeriph.getName())) {
							slaveRegisterNode = child2;
							break;
						}
					}
					if(slaveRegisterNode != null)
						break;
				}
			}
		}

		return catNumericalValues(slaveRegisterNode);
	}

	private ByteBuffer catNumericalValues(ITraceDisplayNode parent) {
		if(parent == null)
			return null;

		final char BYTE_PER_LONG = 8;
		List<Number> bufBuilder = new ArrayList<Number>();
		// Only NUMBER children are gathered, in child order, which is the register order decode
		// added them in.
		for(ITraceDisplayNode child : parent.getChildren()) {
			if(child.getType() == ITraceDisplayNode.TraceDisplayNodeType.NUMBER)
				bufBuilder.add((Number)child.getValue());
		}

		//based on that, determine the size of the buffer
		ByteBuffer buf = ByteBuffer.allocate(bufBuilder.size()*BYTE_PER_LONG);
		// Each value is written as a 32-bit little-endian int; flip then sets the limit to the
		// bytes written and the position to zero, ready for reading.
		buf.order(ByteOrder.LITTLE_ENDIAN);

		for(Number num : bufBuilder) {
			//go ahead and build the big buffer
			buf.putInt(num.intValue());
		}

		buf.flip();
		return buf;
	}

	private int getRegisterWidth(ISlaveRegister reg) {
		int registerWidth = 0;
		// Width is the sum of the field widths, e.g. fields of 8 and 16 bits give 24; a register
		// without fields counts as 32 bits.
		if(reg.getFields() == null || reg.getFields().isEmpty())
			return MAX_SLAVE_REG_WIDTH;
		for(ISlaveField f : reg.getFields())
			registerWidth += f.getWidth();

		return registerWidth;
	}

	private long getShiftedValue(byte[] rawData, int fieldWidth, int byteIndex, int bitIndex) {
		long res = 0;
		// Copies up to five bytes from byteIndex into a 40-bit window, the first byte at bits
		// 39..32 and the fifth at bits 7..0; bytes past the end of the array stay zero. The
		// bitIndex shift then lifts the field's first bit to bit 39.
		for( int shiftAmnt = (MAX_SLAVE_REG_WIDTH); byteIndex < rawData.length && shiftAmnt >= 0; shiftAmnt -= 8)
			res |= (( long)rawData[byteIndex++] & 0x000000FFl) << shiftAmnt; //earlier bytes in the stream take the higher order bits
		res <<= bitIndex; //Shift off those top extra bits (if they were used for this reading)
		return res;
	}

	private long getResultFromDataStream(byte[] rawData, int fieldWidth, int currentBitPosition) {
		final int BITS_PER_BYTE = 8;
		int byteIndex = (currentBitPosition)/(BITS_PER_BYTE);
		int bitIndex = currentBitPosition%BITS_PER_BYTE;

		long res = getShiftedValue(rawData, fieldWidth, byteIndex, bitIndex);
		// Shifting right by 40 minus the width brings the field's bits to the bottom, and the mask
		// drops the bits the earlier shift lifted above bit 39. Example: bytes AB CD, bit position
		// 4, width 8: byteIndex 0, bitIndex 4, the shifted window holds 0xBC at bits 39..32 with A
		// above, the right shift by 32 leaves 0xABC, and the mask keeps 0xBC.
		res >>>= (MAX_SLAVE_REG_WIDTH - fieldWidth) + BITS_PER_BYTE;
		res &= ((long)1<<(fieldWidth)) - 1;

		return res;
	}

	@Override
	public int getNumPreviousEvents() {
		return 1;
	}

	/**
	 * Depending on the values passed in, slaves can be virtual or real.<br>
	 *
	 * @param periphs - List of peripherals which can contain both real
	 * 				 and virtual interfaces.
	 * @return - List of field strings.
	 */
	private List<NameWidth> getAllFieldStrings(Collection<ISlavePeripheral> periphs) {
		List<NameWidth> fieldStrings = new ArrayList<NameWidth>();
		List<String> allStrings = new ArrayList<String>();

		for(ISlavePeripheral p : periphs) {
			if(p == null) {
				continue;
			}

			List<ISlaveRegister> registers = new ArrayList<ISlaveRegister>();
			//we look at virtual registers where possible which gives us a chance to override the register name shown.
			if(p instanceof ISlaveVirtualRegisters) {
				registers.addAll(((ISlaveVirtualRegisters) p).getVirtualRegisters());
			} else {
				List<String> registerNames = p.getRegisterNames();
				for(String regName : registerNames) {
					registers.add(p.getRegister(regName));
				}
			}

			for(ISlaveRegister reg : registers) {
				// Hidden registers contribute no names, so they get no enum constant and no decode
				// key.
				if(!reg.isVisible()) continue;

				// Each field becomes one entry with its own width; a register without fields
				// becomes a single entry of width 0, whose maximum value is then 0.
				if(reg.getFields() != null && reg.getFields().size() > 0) {
					for(ISlaveField field : reg.getFields()) {
						String contain = Util.getFullStatName(p, reg, field);
						allStrings.add(contain);
						
						String simpleName = field.getName().toLowerCase();
						fieldStrings.add(new NameWidth(contain, simpleName, field.getWidth()));
					}
				} else {
					String contain = Util.getFullStatName(p, reg, null);
					String simpleName = reg.getName().toLowerCase();
					fieldStrings.add(new NameWidth(contain, simpleName, 0));
				}
			}
		}

		return fieldStrings;
	}

	private List<String> extractStrings(List<NameWidth> all) {
		List<String> fields = new ArrayList<String>();
		for(NameWidth nw : all)
			fields.add(nw.getName());

		return fields;
	}

	@SuppressWarnings("unchecked")
	private final Class<Enum> getUniqueEnum(String pName, List<String> allstrings) {
		Class<Enum> clazz = null;
		// Tries the suffixes 1 through 255 after "stats" and the peripheral name, the first being
		// that name followed by 1; any exception moves on to the next suffix, and null is returned
		// if all 255 attempts fail.
		int failSafe = 255;
		String uniquePName = "";
		while(clazz == null && failSafe-- > 0) {
			uniquePName = "stats" + pName + (255-failSafe);
			//Need this to be a try catch as this call either errors if the enum alrady exists or if it
			//cannot be instantiated.
			try {
				clazz = MarkerBuilder.getEnum(uniquePName, allstrings);
			} catch(Exception e) {
				//Failures are expected here while exploring enum names looking for a unique one.
			}
		}

		return clazz;
	}

	private final void generateFieldInfo(Collection<ISlavePeripheral> periphs) {
		List<NameWidth> fieldStrings = getAllFieldStrings(periphs);
		List<String> allstrings = extractStrings(fieldStrings);

		// Sorting affects only the list handed to the enum builder; the keys below follow the
		// unsorted fieldStrings order.
		Collections.sort(allstrings); //Strings which are more alike will group together
		// With no strings, fieldInfo stays null and stringToEnum stays empty.
		if(allstrings.size() <= 0) {
			return;
		}

		// The first peripheral in map order supplies the enum name, so the constants for all
		// slaves share one generated class.
		Class<Enum> clazz = getUniqueEnum(periphs.iterator().next().getName(), allstrings);

		//no point putting more than one of the same Enum in here.
		fieldInfo = new HashMap<Enum<?>,ITraceDecodeKey>();
		stringToEnum = new HashMap<String,Enum<?>>();
		for (NameWidth field : fieldStrings) {
			String fieldName = field.getName();
			final Number fieldMaxVal = field.getMaxValue();

			@SuppressWarnings("unchecked")
			Enum val = Enum.valueOf(clazz, fieldName.toLowerCase());
			stringToEnum.put(fieldName.toLowerCase(), val);

			final String simpleName = field.getSimpleName();
			// Each key reports a count sample named by the short lowercased field or register
			// name, with a maximum of 2^width - 1, e.g. 255 for an 8-bit field.
			ITraceDecodeKey newKey = new ITraceDecodeKey() {
				@Override
				public String getUnits() {return "Count";};

				@Override
				public FieldType getType() {return FieldType.SAMPLE;};

				@Override
				public String getName() {return simpleName;};

				@Override
				public Number getMaxValue() {return fieldMaxVal;};
			};

			fieldInfo.put(val, newKey);
		}
	}

	@Override
	public Map<Enum<?>, ITraceDecodeKey> getKeyInfo() {
		return (fieldInfo != null) ? fieldInfo : Collections.<Enum<?>, ITraceDecodeKey>emptyMap();
	}

	public static String getName() {
		return "altera_trace_stats_gatherer.capture";
	}

	public static List<Integer> getRequiredRegisters() {
		// A new mutable list is built on each call, so callers cannot change the shared one.
		return new ArrayList<Integer>(numRegs); //deep copy
	}

	@SuppressWarnings("unused")
	private class NameWidth {
		private final String name;
		private final int width;
		private final String simplifiedName;

		public NameWidth(String name, String simpleName, int width) {
			this.name = name;
			this.width = width;
			this.simplifiedName = simpleName;
		}

		public String getSimpleName() {
			return simplifiedName;
		}

		public String getName() {
			return name;
		}

		public Number getMaxValue() {
			return ipow(2, width)-1;
		}

		/**
		 * Square-and-multiply: for exponent 5 (binary 101) the base squares through 2, 4 and 16
		 * while res picks up 2 and then 16, giving 32, so a 5-bit width has a maximum of 31;
		 * exponent 0 gives 1.
		 */
		private long ipow(final int base, final int exponent) {
		    long lbase = base;
		    long res = 1;
		    int e = exponent;
		    for(; e > 0; e = e >> 1, lbase *= lbase) {
		        if((e&1) != 0) {
		            res *= lbase;
		        }
		    }
		    return res;
		}
	}
}
