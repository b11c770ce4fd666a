/*
 * Decodes a trace event by checking that its raw bytes rise by one each step, then sums it up as a
 * byte count for data events or as its kind name for other kinds. The matching factory builds it
 * from a register map, which getRegs hands back; getKeyInfo describes a single key.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DummyDecoder implements ITraceDecoder {

	public enum DummyDecodeKeys {
		WOMBAT
	};

	private final Logger l = Logger.getLogger("com.torrazo.debug.core");

	private final Map<Integer, Integer> regs;

	private byte prevByte;
	private boolean doCheck;

	public DummyDecoder(Map<Integer, Integer> regs) {
		this.regs = regs;
	}

	public static String getName() {
		return "altera_trace_dummy_monitor.capture";
	}

	public static List<Integer> getRequiredRegisters() {
		// Returns a one-element list holding -1.
		return Arrays.asList(-1);
	}

	@Override
	public ITraceDecodedData decode(ITraceEvent e, List<ITraceEvent> previous) {
		// Resetting per call leaves the first byte of each event unchecked, so the rising run must
		// hold only within one event; prevByte is set from that first byte before it is next
		// compared.
		doCheck = false;
		for (byte b : e.getRawData()) {
			if (doCheck) {
				// The byte cast wraps the sum, so 0x7F followed by 0x80 passes: (byte)(127 + 1) is
				// -128, the signed value of 0x80.
				if (b != (byte) (prevByte + 1)) {
					final Error err = new AssertionError(
							"Byte stream seems to be corrupted!");
					// The error is passed to the logger's throwing call, at FINER level, before it
					// propagates.
					l.throwing("DummyDecoder", "decode", err);
					throw err;
				}
			} else {
				doCheck = true;
			}
			prevByte = b;
		}
		// A 12-byte data event reads "12 bytes" at NORMAL level; every other kind is HIGH and
		// shows its kind name.
		if (e.getKind() == ITraceEvent.Kind.DATA)
			return new DummyDecodedData(ITraceDecodedData.Level.NORMAL, e.getRawData().length
					+ " bytes");
		else
			return new DummyDecodedData(ITraceDecodedData.Level.HIGH, e.getKind().toString());
	}

	@Override
	public int getNumPreviousEvents() {
		// Zero earlier events are requested for each decode.
		return 0;
	}

	@Override
	public Map<Enum<?>, ITraceDecodeKey> getKeyInfo() {

		return Collections.<Enum<?>, ITraceDecodeKey> singletonMap(
				DummyDecodeKeys.WOMBAT, new ITraceDecodeKey() {

					@Override
					public String getUnits() {
						return null;
					}

					@Override
					public FieldType getType() {
						return FieldType.AVERAGE;
					}

					@Override
					public String getName() {
						return "Thud";
					}

					@Override
					public Number getMaxValue() {
						return null;
					}

				});
	}

	public Map<Integer, Integer> getRegs() {
		return regs;
	}
}
