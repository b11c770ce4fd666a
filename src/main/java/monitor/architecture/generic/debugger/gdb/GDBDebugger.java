/*
 * Carries out the Debugger operations as remote-protocol packets: g, p, P, m and M for registers
 * and memory, Z and z for breakpoints, s for execution. createConnection must succeed before any
 * command, because command() throws while gdbConn is null. After each stop, the reply becomes
 * register values, the register cache is updated, and then the evaluator's watches are refreshed.
 * runUntilExec repeats single steps until a user halt, the halt condition or a halting breakpoint.
 * stopExec and endSession set forcedHalt and forcedDisconnect, which the stepping code reads to
 * end its action.
 */
package monitor.architecture.generic.debugger.gdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import monitor.Logger;
import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.project.Architecture;

/**
 * A debugger that talks to a GDB server over TCP with the GDB remote serial protocol. The
 * packets sent and received are logged as COMMAND and RESPONSE output.
 */
public abstract class GDBDebugger extends Debugger {

	public enum StopReplyPacketType {
		STOP,
		EXITED,
		TERMINATED,
		UNKNOWN
	}

	/**
	 * Null while not connected; createConnection sets it and disconnectConnection clears it.
	 */
	protected GDBConnection gdbConn;
	protected int basePortNumber;
	/** Set when the user stops execution, so the stop that follows is reported as forced. */
	protected boolean forcedHalt;
	/** Set when the session ends during an action, so the running action ends at once. */
	protected boolean forcedDisconnect;
	/**
	 * Counts endSession calls refused while an action runs, and goes back to zero once the session
	 * ends.
	 */
	private int endSessionRetryCount;

	public GDBDebugger(Architecture arch) {
		super(arch);
		// A negative port from the system information means none is set, so the default is used.
		basePortNumber = arch.getSystemInformation().getBaseDebuggerPortNumber();
		if (basePortNumber < 0)
			basePortNumber = DEFAULT_BASE_PORT_NUMBER;
	}

	public void registerLoggerOutput(Logger.Output output) {
		Logger.registerMessageType(DebuggerOutput.COMMAND, output, DebuggerOutput.DEFAULT_COMMAND_COLOR);
		Logger.registerMessageType(DebuggerOutput.RESPONSE, output, DebuggerOutput.DEFAULT_RESPONSE_COLOR);
	}

	public void unregisterLoggerOutput(Logger.Output output) {
		Logger.unregisterMessageType(DebuggerOutput.COMMAND, output);
		Logger.unregisterMessageType(DebuggerOutput.RESPONSE, output);
	}

	/**
	 * Connects to the server on the local host at the base port plus the offset, waiting for the
	 * server to start listening, and asks for the target's state.
	 */
	protected boolean createConnection(int portOffset) {
		int port = basePortNumber + portOffset;
		long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
		Socket socket = null;
		// Tries again every 200 ms. The deadline is checked only after a failed attempt, so at
		// least one attempt is made, and an interrupt ends the wait with false.
		while (socket == null) {
			try {
				socket = new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) {
					Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not connect to the GDB server on port " + port + ". (" + e + ")");
					return false;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					return false;
				}
			}
		}
		try {
			gdbConn = new GDBConnection(socket);
			// The '?' query is the first exchange; its reply is only logged, and a failure here
			// closes the socket.
			gdbConn.sendCommand("?");
		} catch (Exception e) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: The GDB server did not answer. (" + e + ")");
			disconnectConnection();
			return false;
		}
		return true;
	}

	/** Ends the server's session ('k') and closes the connection. */
	protected void disconnectConnection() {
		if (gdbConn != null) {
			gdbConn.close();
			gdbConn = null;
		}
	}

	@Override
	public boolean endSession() {
		// While an action runs, the call only asks the target to stop and returns false for the
		// caller to try again; after MAX_END_SESSION_RETRY_COUNT refusals the connection is closed
		// anyway.
		if (areDebugActionsInProgress() && endSessionRetryCount < MAX_END_SESSION_RETRY_COUNT) {
			// Set before stopExec, so the stepping code that gets the reply ends its action
			// instead of updating state.
			forcedDisconnect = true;
			try {
				stopExec();
			} catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop program execution. (" + e.getMessage() + ")");
			}
			endSessionRetryCount++;
			return false;
		}
		endSessionRetryCount = 0;
		disconnectConnection();
		return super.endSession();
	}

	public static StopReplyPacketType parseStopReplyPacketType(String response) {
		if (response == null || response.length() == 0)
			return StopReplyPacketType.UNKNOWN;
		// Only the first character decides: S and T are stops, W an exit, X termination; a null or
		// empty reply is UNKNOWN.
		switch (response.charAt(0)) {
		case 'S':
		case 'T':
			return StopReplyPacketType.STOP;
		case 'W':
			return StopReplyPacketType.EXITED;
		case 'X':
			return StopReplyPacketType.TERMINATED;
		default:
			return StopReplyPacketType.UNKNOWN;
		}
	}

	/**
	 * The register values after a stop: those the 'T' reply carries ("nn:value;"), the rest read
	 * with 'g'. Returns null if they cannot be had.
	 */
	protected BigInteger[] extractStopReplyRegisterValues(String response) {
		if (parseStopReplyPacketType(response) != StopReplyPacketType.STOP)
			return null;
		int count = registers.getCount();
		BigInteger[] values = new BigInteger[count];
		int found = 0;
		if (response.charAt(0) == 'T') {
			// A T reply is 'T', two signal digits, then pairs, so parsing starts at index 3; for a
			// little-endian target, "T050f:00100000;thread:01;" gives register 15 the value 0x1000
			// and skips "thread", which is not hex.
			for (String pair : response.substring(3).split(";")) {
				int colon = pair.indexOf(':');
				if (colon < 0)
					continue;
				try {
					int regId = Integer.parseInt(pair.substring(0, colon), 16);
					// Ids at or beyond the register count are ignored, and a repeated id keeps its
					// first value.
					if (regId < count && values[regId] == null) {
						values[regId] = fromTargetHex(pair.substring(colon + 1));
						found++;
					}
				} catch (NumberFormatException | DebuggerException e) {
					// not a register (e.g. "thread")
				}
			}
		}
		// One 'g' read fills only the registers the reply lacked; if it fails the whole result is
		// null, and updateAfterStop then reads each register on its own.
		if (found < count) {
			try {
				BigInteger[] all = readAllRegisterValues(count);
				for (int i = 0; i < count; i++)
					if (values[i] == null)
						values[i] = all[i];
			} catch (DebuggerException e) {
				return null;
			}
		}
		return values;
	}

	public BigInteger[] readAllRegisterValues(int count) throws DebuggerException {
		String response = command("g");
		// Each register takes two hex digits per byte, in register order; with 4-byte registers,
		// register 2 is digits 16 to 23.
		int digits = arch.getRegisterSize() * 2;
		// A reply too short for count registers is an error, while extra digits are ignored.
		if (response.length() < count * digits)
			throw new DebuggerException("Register packet too short: " + response);
		BigInteger[] values = new BigInteger[count];
		for (int i = 0; i < count; i++)
			values[i] = fromTargetHex(response.substring(i * digits, (i + 1) * digits));
		return values;
	}

	@Override
	public BigInteger readRegisterValue(int regId) throws DebuggerException {
		// The reply is the register in target byte order; an Exx reply has already thrown in
		// command.
		return fromTargetHex(command("p" + Integer.toHexString(regId)));
	}

	@Override
	public void writeRegisterValue(int regId, BigInteger regValue) throws DebuggerException {
		// The value is sent as exactly the register size in bytes, so toTargetHex drops any higher
		// bits.
		expectOK(command("P" + Integer.toHexString(regId) + "=" + toTargetHex(regValue, arch.getRegisterSize())));
	}

	@Override
	public BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize) throws DebuggerException {
		// The length is given in bytes, numValues times valueByteSize, as hex.
		String response = command("m" + startAddress.toString(16) + "," + Integer.toHexString(numValues * valueByteSize));
		if (response.length() < numValues * valueByteSize * 2)
			throw new DebuggerException("Memory packet too short: " + response);
		BigInteger[] values = new BigInteger[numValues];
		int digits = valueByteSize * 2;
		for (int i = 0; i < numValues; i++)
			values[i] = fromTargetHex(response.substring(i * digits, (i + 1) * digits));
		return values;
	}

	@Override
	public void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueByteSize) throws DebuggerException {
		StringBuilder data = new StringBuilder();
		for (BigInteger value : values)
			data.append(toTargetHex(value, valueByteSize));
		expectOK(command("M" + startAddress.toString(16) + "," + Integer.toHexString(values.length * valueByteSize) + ":" + data));
	}

	@Override
	public boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled) throws DebuggerException {
		// Type, address and length follow the letter; enabling a type-0 breakpoint at 0x400 with
		// 4-byte instructions sends "Z0,400,4".
		String response = command((enabled ? "Z" : "z") + breakpoint.getType() + "," + breakpoint.getAddress().toString(16)
				+ "," + Integer.toHexString(arch.getInstructionSize()));
		// Any reply other than OK, including a server's empty reply for an unsupported packet,
		// counts as rejected; an Exx reply throws in command instead.
		return response.equals("OK");
	}

	@Override
	public int[] getBreakpointTypes() {
		return BREAKPOINT_TYPES;
	}

	@Override
	public String getBreakpointTypeName(int type) {
		for (int i = 0; i < BREAKPOINT_TYPES.length; i++)
			if (BREAKPOINT_TYPES[i] == type)
				return BREAKPOINT_TYPE_NAMES[i];
		throw new IllegalArgumentException("Invalid breakpoint type.");
	}

	@Override
	public void singleStepExec() throws DebuggerException {
		onSingleStepStart();
		String response = command("s");
		// If endSession interrupted this step, the reply is not used and the action ends without a
		// register update.
		if (forcedDisconnect) {
			forcedDisconnect = false;
			endDebugAction();
			return;
		}
		updateAfterStop(response);
		// Cleared after each step, so a halt asked for during this step does not carry into the
		// next action.
		forcedHalt = false;
		onSingleStepEnd();
	}

	@Override
	public void runUntilExec(Expression haltCondition) throws DebuggerException {
		onContinueStart();
		boolean done = false;
		while (!done) {
			// Each pass makes a single step, so the halt condition and breakpoints are checked
			// after every instruction.
			String response = command("s");
			if (forcedDisconnect) {
				forcedDisconnect = false;
				onContinueEnd(true);
				return;
			}
			// A reply other than a stop, such as W or X, ends the loop with a warning and no
			// register update.
			if (parseStopReplyPacketType(response) != StopReplyPacketType.STOP) {
				Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
				break;
			}
			updateAfterStop(response);
			String pc = "0x" + registers.getValue(registers.getProgramCounter()).toString(16);
			// A user halt is checked first, then the halt condition, then breakpoints; a
			// breakpoint that hits but continues does not end the loop.
			if (forcedHalt) {
				Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + pc);
				done = true;
			} else if (haltCondition.evaluateCondition()) {
				Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + pc + " (Run until condition '"
						+ haltCondition.getSingleLineExpressionString() + "' met.)");
				done = true;
			} else if (breakpoints.testBreakpoints().testResult == Breakpoint.TestResult.HIT_AND_HALT) {
				Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + pc);
				done = true;
			}
		}
		// The flag is cleared before onContinueEnd, so listeners get its value while the next
		// action starts with it clear.
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;
		onContinueEnd(cachedForcedHalt);
	}

	@Override
	public void stopExec() throws DebuggerException {
		// Set before the interrupt is sent, so the loop sees it once the step in progress returns.
		forcedHalt = true;
		if (gdbConn == null)
			throw new DebuggerException("Not connected.");
		// interrupt writes through writeRaw, which locks only the output stream, so it does not
		// wait for the step that holds the connection's lock.
		gdbConn.interrupt();
	}

	private void updateAfterStop(String response) throws DebuggerException {
		BigInteger[] values = extractStopReplyRegisterValues(response);
		if (values != null)
			registers.updateAllValues(values);
		else
			registers.refreshAllValues();
		// The evaluator gets the updated registers before its watches are refreshed, so they see
		// this stop's values.
		expressionEvaluator.updateRegisterValues(registers);
		expressionEvaluator.refreshValues();
	}

	private String command(String packet) throws DebuggerException {
		if (gdbConn == null)
			throw new DebuggerException("Not connected to the GDB server.");
		String response = gdbConn.sendCommand(packet);
		// Only a three-character reply starting with E, such as "E01", is an error; longer replies
		// starting with E pass through.
		if (response.startsWith("E") && response.length() == 3)
			throw new DebuggerException("GDB server error " + response + " for '" + packet + "'.");
		return response;
	}

	private static void expectOK(String response) throws DebuggerException {
		if (!response.equals("OK"))
			throw new DebuggerException("Unexpected GDB server response '" + response + "'.");
	}

	/** Hex digits in target byte order to a value. */
	protected BigInteger fromTargetHex(String hex) throws DebuggerException {
		try {
			byte[] bytes = new byte[hex.length() / 2];
			// For little-endian, the first hex pair is the lowest byte, so pairs are stored from
			// the end: "78563412" becomes 0x12345678, and the signum of 1 keeps it non-negative.
			for (int i = 0; i < bytes.length; i++)
				bytes[arch.getEndianness() == Endianness.LITTLE ? bytes.length - 1 - i : i] =
					(byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			return new BigInteger(1, bytes);
		} catch (NumberFormatException e) {
			throw new DebuggerException("Invalid hex value '" + hex + "'.");
		}
	}

	/** A value to hex digits of numBytes bytes in target byte order. */
	protected String toTargetHex(BigInteger value, int numBytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < numBytes; i++) {
			// For little-endian, the i-th byte written is the one at shift 8*i; 0x1234 over 2
			// bytes gives "3412", and big-endian gives "1234".
			int shift = 8 * (arch.getEndianness() == Endianness.LITTLE ? i : numBytes - 1 - i);
			hex.append(String.format("%02x", value.shiftRight(shift).intValue() & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * One connection to a GDB server: packets are sent framed as $data#checksum and acknowledged
	 * with '+'; console output ('O' packets) received while waiting is logged.
	 */
	protected static class GDBConnection {

		private final Socket socket;
		private final InputStream in;
		private final OutputStream out;

		public GDBConnection(Socket socket) throws IOException {
			this.socket = socket;
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		/** Sends a packet and waits for the answer; fails at once while another thread runs the target. */
		public String sendCommand(String command) throws DebuggerException {
			// Checked before taking the lock, so a second thread fails at once instead of blocking
			// until the running step returns.
			if (runner != null && runner != Thread.currentThread())
				throw new DebuggerException("The target is running.");
			synchronized (this) {
				// Only c and s record the runner; other commands are kept apart by the lock alone.
				boolean execution = command.equals("c") || command.equals("s");
				if (execution)
					runner = Thread.currentThread();
				try {
					return exchange(command);
				} finally {
					if (execution)
						runner = null;
				}
			}
		}

		private volatile Thread runner;

		private String exchange(String command) throws DebuggerException {
			Logger.log(DebuggerOutput.COMMAND, command);
			try {
				int sum = 0;
				for (int i = 0; i < command.length(); i++)
					sum += command.charAt(i);
				// The checksum is the sum of the characters modulo 256, as two lowercase hex
				// digits: "g" is 0x67, so the packet is "$g#67".
				byte[] packet = ("$" + command + "#" + String.format("%02x", sum & 0xFF)).getBytes(StandardCharsets.ISO_8859_1);
				writeRaw(packet);
				while (true) {
					String response = readPacket(packet);
					// During c or s, an 'O' reply carries program output as hex; it is logged and
					// the wait goes on. "OK" is excluded because it also starts with O.
					if (response.length() > 1 && response.charAt(0) == 'O' && !response.equals("OK")
							&& (command.equals("c") || command.equals("s"))) {
						Logger.log(DebuggerOutput.INFO, decodeHex(response.substring(1)));
						continue;
					}
					Logger.log(DebuggerOutput.RESPONSE, response);
					return response;
				}
			} catch (IOException e) {
				throw new DebuggerException("Connection to the GDB server failed. (" + e.getMessage() + ")");
			}
		}

		/** Asks the server to stop the target (a raw Ctrl-C byte). */
		public void interrupt() throws DebuggerException {
			try {
				writeRaw(new byte[] { 3 });
			} catch (IOException e) {
				throw new DebuggerException("Could not interrupt the target. (" + e.getMessage() + ")");
			}
		}

		public void close() {
			try {
				writeRaw("$k#6b".getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				// already gone
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		private void writeRaw(byte[] bytes) throws IOException {
			synchronized (out) {
				out.write(bytes);
				out.flush();
			}
		}

		private String readPacket(byte[] resend) throws IOException {
			int c;
			// Bytes before '$' are skipped, except '-', the server's request for a resend, which
			// writes the last packet again.
			while ((c = read()) != '$') {
				if (c == '-')
					writeRaw(resend);
			}
			StringBuilder data = new StringBuilder();
			while ((c = read()) != '#') {
				// For run-length encoding, the byte after '*' minus 29 is how many more copies of
				// the previous character to add; "0* " (space is 32) adds three more zeros.
				if (c == '*' && data.length() > 0) {
					int repeat = read() - 29;
					char last = data.charAt(data.length() - 1);
					for (int i = 0; i < repeat; i++)
						data.append(last);
				} else
					data.append((char)c);
			}
			// The two checksum digits are read but not checked, and each packet is acknowledged
			// with '+'.
			read();
			read();
			writeRaw(new byte[] { '+' });
			return data.toString();
		}

		private int read() throws IOException {
			int c = in.read();
			// End of stream becomes an IOException, which exchange turns into a DebuggerException.
			if (c < 0)
				throw new IOException("Connection closed by the GDB server.");
			return c;
		}

		private static String decodeHex(String hex) {
			StringBuilder text = new StringBuilder();
			// A trailing odd digit is ignored.
			for (int i = 0; i + 1 < hex.length(); i += 2)
				text.append((char)Integer.parseInt(hex.substring(i, i + 2), 16));
			return text.toString();
		}
	}

	public static final int DEFAULT_BASE_PORT_NUMBER = 2399;
	public static final int CONNECT_TIMEOUT_MS = 15000;
	protected static int MAX_END_SESSION_RETRY_COUNT = 20;
	/**
	 * Type 0 matches InstructionBreakpoint.TYPE, and its name is at the same index in
	 * BREAKPOINT_TYPE_NAMES.
	 */
	public static final int[] BREAKPOINT_TYPES = { 0 };
	public static final String[] BREAKPOINT_TYPE_NAMES = { "instruction breakpoint" };
}
