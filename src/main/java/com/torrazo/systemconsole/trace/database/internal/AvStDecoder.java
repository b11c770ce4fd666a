/*
 * Decodes raw capture packets from the trace monitor named by getName into AvStData results. The
 * constructor reads field widths from registers 2 and 3 and fixes the byte size of each signal
 * field and counter. decode then walks each packet in that fixed layout: a header byte, then the
 * channel, error, empty and data fields, then an overflow byte and six counters. Decoded values go
 * into a field map keyed by AvStData.FieldKey, a display tree goes under HIERARCHICAL_INFO, and a
 * one-line summary becomes the result text. An exception while parsing produces an error result
 * that shows the raw bytes instead.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.trace.database.IMutableTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeNumber;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeRoot;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeText;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvStDecoder implements ITraceDecoder
{
	/**
	 * Register indices the caller must supply; the constructor reads only entries 2 and 3 but
	 * requires at least four entries.
	 */
	private static List<Integer> numRegs = Arrays.asList(0, 1, 2, 3);

	private final int tapCapturedWords;
	private final int numCounterBytes;
	private final int monitorDataBitWidth;
	private final long maxCounterVal;

	private final SignalFieldAndSize[] signalFields;

	/**
	 * When true, decode prints a running call count taken from dbgCnt.
	 */
	private static boolean DEBUG = false;

	private int dbgCnt = 0;

	/**
	 * Counters summed as backpressure; both are also in packetSet, so backpressure never exceeds
	 * the packet total.
	 */
	EnumSet<Counters> backPressureSet = EnumSet.of(Counters.NRV, Counters.IPG_V);
	/**
	 * Counters summed into the total that the utilisation and backpressure percentages divide by;
	 * IPG_R is left out.
	 */
	EnumSet<Counters> packetSet = EnumSet.of(Counters.RV, Counters.NRV, Counters.NRNV, Counters.RNV, Counters.IPG_V);

	/**
	 * Signal fields of a packet; order is both the index into signalFields and the position at
	 * which decode reads each field after the header.
	 */
	enum SignalField
	{
		CHAN(AvStData.FieldKey.CHAN, 0), ERR(AvStData.FieldKey.ERR, 1), EMTY(AvStData.FieldKey.EMTY, 2), DATA(AvStData.FieldKey.DATA, 3);

		final int order;
		final AvStData.FieldKey key;

		SignalField(AvStData.FieldKey key, int order)
		{
			this.order = order;
			this.key = key;
		}

		public AvStData.FieldKey getKey()
		{
			return key;
		}

		public int getOrder()
		{
			return order;
		}
	}

	/**
	 * Declaration order is the order the counter values appear in a packet: IPG_V, IPG_R, NRNV,
	 * RNV, NRV, RV. displayOrder places each one under the Statistics node, with RV first and
	 * IPG_R last, and overflowBitPos selects its flag in the overflow byte.
	 */
	enum Counters
	{
		IPG_V("Inter packet valid cycles (backpressure)", 4, AvStData.FieldKey.IPG_V, AvStData.FieldKey.IPG_V_OVERFLOW, 5), IPG_R(
				"Inter packet ready cycles", 5, AvStData.FieldKey.IPG_R, AvStData.FieldKey.IPG_R_OVERFLOW, 4), NRNV(
				"Not ready and not valid cycles", 3, AvStData.FieldKey.NRNV, AvStData.FieldKey.NRNV_OVERFLOW, 3), RNV(
				"Ready and not valid cycles (sink waiting)", 1, AvStData.FieldKey.RNV, AvStData.FieldKey.RNV_OVERFLOW, 2), NRV(
				"Not ready and valid cycles (backpressure)", 2, AvStData.FieldKey.NRV, AvStData.FieldKey.NRV_OVERFLOW, 1), RV(
				"Data transfer cycles", 0, AvStData.FieldKey.RV, AvStData.FieldKey.RV_OVERFLOW, 0);

		final String displayName;
		final AvStData.FieldKey key;
		final int displayOrder;
		private final int overflowBitPos;
		final AvStData.FieldKey overflowKey;

		Counters(String displayName, int displayOrder, AvStData.FieldKey key, AvStData.FieldKey overflowKey, int overflowBitPos)
		{
			this.displayName = displayName;
			this.displayOrder = displayOrder;
			this.overflowBitPos = overflowBitPos;
			this.key = key;
			this.overflowKey = overflowKey;
		}

		public AvStData.FieldKey getKey()
		{
			return key;
		}

		public AvStData.FieldKey getOverflowKey()
		{
			return overflowKey;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public int getDisplayOrder()
		{
			return displayOrder;
		}

		/**
		 * Tests this counter's bit in the packet's overflow byte; for 0x21 bits 0 and 5 are set,
		 * so RV and IPG_V report overflow.
		 */
		boolean overflowed(byte b)
		{
			if (((b >> overflowBitPos) & 0x1) == 1)
			{
				return true;
			}

			return false;
		}
	}

	/**
	 * Pairs a signal field with the byte count the constructor derived for it; decode skips any
	 * field whose count is zero.
	 */
	static class SignalFieldAndSize
	{
		SignalField field;
		int numBytes;
		String displayName;

		public SignalFieldAndSize(String displayName, SignalField field, int numBytes)
		{
			this.displayName = displayName;
			this.field = field;
			this.numBytes = numBytes;
		}

		public SignalField getField()
		{
			return field;
		}

		public int getNumBytes()
		{
			return numBytes;
		}

		public String getDisplayName()
		{
			return displayName;
		}
	}

	public static String getName()
	{
		return "altera_trace_av_st_monitor.capture";
	}

	public static List<Integer> getRequiredRegisters()
	{
		return numRegs;
	}

	/**
	 * Takes register values keyed by register index and rejects a null map or one with fewer than
	 * four entries.
	 */
	public AvStDecoder(Map<Integer, Integer> regs)
	{
		// Expect 4 regs
		if (regs == null)
		{
			throw new IllegalArgumentException("AvStDecoder requires " + numRegs + " registers but is given a null list");
		}

		if (regs.size() < numRegs.size())
		{
			throw new IllegalArgumentException("AvStDecoder requires " + numRegs + " registers but is given only " + regs.size());
		}

		// Register 2 packs the data width in bits 0-15, channel width in 16-21, empty width in
		// 22-27 and error width in 28-31; register 3 packs the counter width in bits 0-7 and the
		// number of captured data words in bits 8-15.
		int regTwo = regs.get(2);
		int regThree = regs.get(3);

		monitorDataBitWidth = (regTwo >> 0) & 0xFFFF;
		int monitorChannelBitWidth = (regTwo >> 16) & 0x3F;
		int monitorEmptyBitWidth = (regTwo >> 22) & 0x3F;
		int monitorErrorBitWidth = (regTwo >> 28) & 0xF;
		int monitorCounterBitWidth = (regThree >> 0) & 0xFF;
		tapCapturedWords = (regThree >> 8) & 0xFF;

		// Compute the number of bytes each value takes
		int numDataBytes = TraceUtils.computeNumBytes(monitorDataBitWidth * tapCapturedWords);
		// The data field above is sized for every captured word at once, so 32-bit data with 4
		// captured words is sized from 128 bits; the other fields are sized from their own widths.
		int numEmptyBytes = TraceUtils.computeNumBytes(monitorEmptyBitWidth);
		int numErrorBytes = TraceUtils.computeNumBytes(monitorErrorBitWidth);
		int numChannelBytes = TraceUtils.computeNumBytes(monitorChannelBitWidth);
		// numCounterBytes applies to each of the six counters; maxCounterVal below is the largest
		// value that width holds, e.g. 65535 for 16 bits.
		numCounterBytes = TraceUtils.computeNumBytes(monitorCounterBitWidth);

		// Create a max counter val for later (used for display)
		maxCounterVal = (1L << monitorCounterBitWidth) - 1;

		// Indexed by SignalField order so that decode reads the fields in packet order.
		signalFields = new SignalFieldAndSize[SignalField.values().length];
		signalFields[SignalField.CHAN.getOrder()] = new SignalFieldAndSize("Channel", SignalField.CHAN, numChannelBytes);
		signalFields[SignalField.ERR.getOrder()] = new SignalFieldAndSize("Error", SignalField.ERR, numErrorBytes);
		signalFields[SignalField.EMTY.getOrder()] = new SignalFieldAndSize("Empty", SignalField.EMTY, numEmptyBytes);
		signalFields[SignalField.DATA.getOrder()] = new SignalFieldAndSize("Data", SignalField.DATA, numDataBytes);
	}

	/**
	 * Maps one trace event to an AvStData and does not read previous. The AssertionErrors thrown
	 * for a mismatched kind and data are Errors rather than Exceptions, so they pass through the
	 * catch below instead of producing an error result.
	 */
	public ITraceDecodedData decode(ITraceEvent e, List<ITraceEvent> previous)
	{
		if (DEBUG)
		{
			System.out.println("AvStDecoder.decode() " + dbgCnt++);
		}

		try
		{
			byte[] rawData = e.getRawData();
			// With no raw data, any non-DATA kind becomes a HIGH-level result named after the
			// kind, with no field map.
			if (rawData == null)
			{
				if (e.getKind() != ITraceEvent.Kind.DATA)
				{
					return new AvStData(ITraceDecodedData.Level.HIGH, e.getKind().toString(), null);
				}
				else
				{
					throw new AssertionError(" DATA events must not have null raw data!");
				}
			}

			// An empty array becomes a NORMAL "EMPTY DATA PACKET" result, except for the
			// DATA_CORRUPTION and EVENT_LOSS kinds.
			if (rawData.length == 0)
			{
				if ((e.getKind() != ITraceEvent.Kind.DATA_CORRUPTION) && (e.getKind() != ITraceEvent.Kind.EVENT_LOSS))
				{
					return new AvStData(ITraceDecodedData.Level.NORMAL, "EMPTY DATA PACKET", null);
				}
				else
				{
					throw new AssertionError(e.getKind().toString() + " events must have null raw data!");
				}
			}

			// From here on, rawData holds at least one byte and the event is DATA or
			// DATA_CORRUPTION.
			if ((e.getKind() != ITraceEvent.Kind.DATA) && (e.getKind() != ITraceEvent.Kind.DATA_CORRUPTION))
			{
				throw new AssertionError("Only DATA events can have raw data!");
			}

			// The first byte in a packet is the header
			byte hdr = rawData[0];

			// Cache the decoded contents
			boolean hasData = ((hdr & 2) == 2);
			// Header value 2 flags the signal fields and value 1 flags the counters, so header
			// 0x03 carries both and 0x01 only counters. Parsing starts at offset 1, just after the
			// header, and from advances past each block that is read.
			boolean hasCounters = ((hdr & 1) == 1);
			int from = 1;
			Map<Object, Object> fieldMap = new HashMap<Object, Object>();
			IMutableTraceDisplayNode dataRootNode = new TraceDisplayNodeText("Data", "", "");
			byte[][] beats = null;
			StringBuilder dataStrBuilder = new StringBuilder();
			StringBuilder counterStrBuilder = new StringBuilder();

			// Decode the signal portions
			if (hasData)
			{
				// Fields are read back to back in signalFields order. Arrays.copyOfRange pads with
				// zeros when to runs past the end of the packet and throws when from already lies
				// past it, which lands in the catch.
				for (SignalFieldAndSize f : signalFields)
				{
					if (f.getNumBytes() != 0)
					{
						// Ranges are exclusive of the last value, so 0-1 has a length of 1
						int to = from + f.getNumBytes();

						byte[] data = Arrays.copyOfRange(rawData, from, to);
						from = to;

						// Only the data field is split into per-beat arrays; its tree nodes are
						// added after the counters are read so that extra beats can be trimmed.
						// The other fields are stored as raw bytes and shown as hex immediately.
						if (f.getField() == SignalField.DATA)
						{
							// Reshape the data properly
							beats = TraceUtils.extractWords(data, monitorDataBitWidth, tapCapturedWords);
							fieldMap.put(f.getField().getKey(), beats);
						}
						else
						{
							fieldMap.put(f.getField().getKey(), data);
							dataRootNode.addChild(new TraceDisplayNodeText(AvStData.FieldKey.DATA, f.getDisplayName(), "", TraceUtils.toHex(data,
									false)));
							dataStrBuilder.append(f.getField());
							dataStrBuilder.append("=[");
							dataStrBuilder.append("0x" + TraceUtils.toHex(data, true));
							dataStrBuilder.append("] ");
						}
					}
				}
			}

			IMutableTraceDisplayNode countersRootNode = new TraceDisplayNodeText("Statistics", "", "");
			// Stays -1 unless counters are present and RV did not overflow; the beat trimming
			// below relies on this.
			long rvCnt = -1;
			// Decode the counters
			if (hasCounters)
			{
				// 1 byte of overflow bits followed by x counters
				byte overflow = rawData[from];
				// The overflow byte sits right after the signal fields and is followed by six
				// counters of numCounterBytes each, read big-endian in Counters declaration order.
				from += 1;

				// Once any packetSet counter overflows, this flag stops packetTotal and
				// backPressure from accumulating for that counter and every later one, and the
				// percentages are left out of the summary.
				boolean packetSetOverflowed = false;
				long packetTotal = 0;
				long backPressure = 0;
				// Store counter display siblings in an array for now so we can attach them to the tree later in the order we want
				IMutableTraceDisplayNode[] displayCounterNodes = new IMutableTraceDisplayNode[Counters.values().length];

				for (Counters c : Counters.values())
				{
					// Ranges are exclusive of the last value, so 0-1 has a length of 1
					int to = from + numCounterBytes;

					byte[] data = Arrays.copyOfRange(rawData, from, to);
					from = to;

					long value = TraceUtils.longValueOf(data, ByteOrder.BIG_ENDIAN);

					// Store the raw data
					fieldMap.put(c.getKey(), value);
					// Store if the data overflowed or not
					fieldMap.put(c.getOverflowKey(), c.overflowed(overflow));

					if (c.overflowed(overflow))
					{
						if (packetSet.contains(c))
						{
							packetSetOverflowed = true;
						}

						// An overflowed counter displays as ">" plus the counter maximum, while
						// its raw value still goes into the field map.
						displayCounterNodes[c.getDisplayOrder()] = (new TraceDisplayNodeText(c, c.getDisplayName(), "", ">" + maxCounterVal));
					}
					else
					{
						// Use the nodes to store the raw data once
						displayCounterNodes[c.getDisplayOrder()] = (new TraceDisplayNodeNumber(c, c.getDisplayName(), "", Long.valueOf(value)));
					}

					// Example: RV 30, NRV 10, NRNV 0, RNV 50 and IPG_V 10 give packetTotal 100 and
					// backPressure 20, so the summary reads 30% utilisation and 20% backpressure.
					if (!packetSetOverflowed && packetSet.contains(c))
					{
						packetTotal += value;
						if (backPressureSet.contains(c))
						{
							backPressure += value;
						}
					}

					if (value == 0)
					{
						if (!c.overflowed(overflow))
						{

						}
					}
				}

				// Now create the nodes and attach to the tree in the correct order
				if (!Counters.RV.overflowed(overflow))
				{
					// The count is left-padded with spaces to 7 characters, and "beat " keeps the
					// same width as "beats"; 42 becomes five spaces followed by "42 beats".
					rvCnt = (Long) fieldMap.get(Counters.RV.getKey());
					String rvStr = Long.toString(rvCnt);
					counterStrBuilder.append(TraceUtils.createFillString(7 - rvStr.length(), ' '));
					counterStrBuilder.append(rvStr);
					if (rvCnt > 1)
						counterStrBuilder.append(" beats");
					else
						counterStrBuilder.append(" beat ");
				}
				else
				{
					counterStrBuilder.append(">" + maxCounterVal + " beats");
				}

				if (!packetSetOverflowed)
				{
					counterStrBuilder.append(", ");
					long rv = (Long) fieldMap.get(Counters.RV.getKey());
					long utilisation = (rv * 100) / packetTotal;
					String utilStr = Long.toString(utilisation);
					// The percentages use integer division and truncate; a utilisation that
					// truncates to 0, such as RV 1 out of a 200-cycle total, prints as " <1".
					if (utilisation > 0)
					{
						counterStrBuilder.append(TraceUtils.createFillString(3 - utilStr.length(), ' '));
						counterStrBuilder.append(utilStr);
					}
					else
					{
						counterStrBuilder.append(" <1");
					}
					counterStrBuilder.append("% utilisation, ");
					String bpStr = Long.toString((backPressure * 100) / packetTotal);
					counterStrBuilder.append(TraceUtils.createFillString(3 - bpStr.length(), ' '));
					counterStrBuilder.append(bpStr);
					counterStrBuilder.append("% backpressure ");
				}

				// Rebuilt so that the Statistics node carries the summary text as its value; its
				// children are attached in display order.
				countersRootNode = new TraceDisplayNodeText("Statistics", "", counterStrBuilder.toString());
				for (int i = 0; i < displayCounterNodes.length; i++)
				{
					countersRootNode.addChild(displayCounterNodes[i]);
				}
			}

			// Attach data tree depending on if we have all counters or not
			if (beats != null)
			{
				// The field map keeps every captured beat, but the tree and summary show only as
				// many as the RV count when that count is known and smaller; 4 captured words with
				// RV 2 show beats [0] and [1].
				int len = beats.length;
				// Only drop extra beats if we trust the counter
				if ((rvCnt >= 0) && (rvCnt < len))
					len = (int) rvCnt;

				dataStrBuilder.append(SignalField.DATA);
				dataStrBuilder.append("=[");

				// Create a node per beat
				for (int i = 0; i < len; i++)
				{
					dataRootNode.addChild(new TraceDisplayNodeText(AvStData.FieldKey.DATA, "[" + i + "] ", "", "0x"
							+ TraceUtils.toHex(beats[i], false)));
					dataStrBuilder.append("[");
					dataStrBuilder.append("0x" + TraceUtils.toHex(beats[i], true));
					dataStrBuilder.append("]");
				}

				dataStrBuilder.append("] ");
			}

			IMutableTraceDisplayNode root = new TraceDisplayNodeRoot();
			// The Statistics and Data nodes are attached only if they have children, so a packet
			// with neither part yields an empty root.
			if (countersRootNode.getChildren().size() > 0)
				root.addChild(countersRootNode);
			if (dataRootNode.getChildren().size() > 0)
				root.addChild(dataRootNode);

			fieldMap.put(ITraceDecodedData.Field.HIERARCHICAL_INFO, root);

			// The summary uses the counter text when counters are present and uses the data text
			// only when they are not.
			String summary = "Av ST packet";
			if (hasCounters)
			{
				summary += ", " + counterStrBuilder.toString();
			}
			else if (hasData)
			{
				summary += ", " + dataStrBuilder.toString();
			}

			return new AvStData(ITraceDecodedData.Level.NORMAL, summary, fieldMap);
		}
		catch (Exception ee)
		{
			// Any exception during parsing, such as reading past the end of the packet, gives a
			// HIGHEST-level error result whose tree lists the raw bytes through Arrays.toString.
			IMutableTraceDisplayNode rawDataRoot = new TraceDisplayNodeText("Data", "", "");
			rawDataRoot.addChild(new TraceDisplayNodeText(AvStData.FieldKey.DATA, "", "", Arrays.toString(e.getRawData())));
			Map<Object, Object> fieldMap = new HashMap<Object, Object>();
			IMutableTraceDisplayNode root = new TraceDisplayNodeRoot();
			root.addChild(rawDataRoot);
			fieldMap.put(ITraceDecodedData.Field.HIERARCHICAL_INFO, root);
			return new AvStData(ITraceDecodedData.Level.HIGHEST, "Error decoding data", fieldMap);
		}
	}

	/**
	 * decode does not look at earlier events, so none are requested.
	 */
	public int getNumPreviousEvents()
	{
		return 0;
	}

	/**
	 * No decode keys are published.
	 */
	public <E extends Enum<E>> Map<Enum<E>, ITraceDecodeKey> getKeyInfo()
	{
		return Collections.emptyMap();
	}
}
