/*
 * Exposes processor control commands (reset, run, stop, single step, debug-mode query and register
 * listing, reading and writing) on top of a wrapped processor channel. wrapChannel must run first:
 * it stores the channel and takes its first thread, which every command except reset acts on. Each
 * command blocks on the returned future, so it has finished or thrown before it returns. Registers
 * are found by name and their values pass through a four-byte buffer in the register's own byte
 * order.
 */
package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelDecorator;
import com.torrazo.systemconsole.core.services.IProcessorChannel;
import com.torrazo.systemconsole.core.services.IProcessorThread;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Implementation of an {@link IChannelDecorator} for an {@link
 * IProcessorChannel}, exposing the encapsulated commands.
 * Only the first thread of the processor channel is used.
 */
public class ProcessorChannelDecorator implements IChannelDecorator<IProcessorChannel> {
	private IProcessorChannel channel;
	private IProcessorThread thread;

	@Override
	public void wrapChannel(IProcessorChannel yourChannel) throws Exception {
		this.channel = yourChannel;
		// Fails if the channel reports no threads; any other threads are ignored.
		this.thread = channel.getThreads().get(0);
	}

	@ISystemPlugin.Command(name="reset", autoOpen=true, threadSafe=true, help="PROCESSOR_RESET")
	public void processorReset() throws Exception {
		// Assert reset, then release it and wait for completion
		channel.reset(true, true);
		// The future from asserting reset is not awaited; only the release is waited on.
		channel.reset(false, true).get();
	}

	@ISystemPlugin.Command(name="run", autoOpen=true, threadSafe=true, help="PROCESSOR_RUN")
	public void processorRun() throws Exception {
		thread.leaveDebugMode().get();
	}

	@ISystemPlugin.Command(name="stop", autoOpen=true, threadSafe=true, help="PROCESSOR_STOP")
	public void processorStop() throws Exception {
		thread.enterDebugMode().get();
	}

	@ISystemPlugin.Command(name="in_debug_mode", autoOpen=true, threadSafe=true, help="PROCESSOR_IN_DEBUG_MODE")
	public boolean processorInDebugMode() throws Exception {
		Future<Boolean> future = thread.inDebugMode();
		// Comparing against Boolean.TRUE makes a null result count as not in debug mode.
		return Boolean.TRUE.equals(future.get());
	}

	@ISystemPlugin.Command(name="step", autoOpen=true, threadSafe=true, help="PROCESSOR_STEP")
	public void processorStep() throws Exception {
		thread.singleStep().get();
	}

	@ISystemPlugin.Command(name="get_register_names", autoOpen=true, threadSafe=true,
			help="PROCESSOR_GET_REGISTER_NAMES")
	public List<String> processorGetRegisterNames() {
	    List<IRegister> regs = thread.getRegisters();
	    List<String> result = new ArrayList<String>();
	    for (IRegister reg : regs) {
	    	result.add(reg.getName());
	    }
	    // The names come back sorted alphabetically, not in the order the thread lists its
	    // registers.
	    Collections.sort(result);
	    return result;
	}

	@ISystemPlugin.Command(name="get_register", autoOpen=true, threadSafe=true,
			help="PROCESSOR_GET_REGISTER")
	public String processorGetRegister(String registerName) throws Exception {
		IRegister reg = findRegister(registerName);
		ByteBuffer b = ByteBuffer.allocate(4);
		reg.getValue(b);
		b.rewind();
		// The order is set before the absolute getInt(0), so the four bytes are decoded in the
		// register's byte order.
		b.order(reg.getByteOrder());
		int value = b.getInt(0);
	    return String.format("0x%08x", value);
	}

	@ISystemPlugin.Command(name="set_register", autoOpen=true, threadSafe=true,
			help="PROCESSOR_SET_REGISTER")
	public void processorSetRegister(String registerName, int value) throws Exception {
		IRegister reg = findRegister(registerName);
		ByteBuffer b = ByteBuffer.allocate(4);
		// The order is set before putInt so the value is laid out in the register's byte order;
		// the absolute put leaves the position at zero.
		b.order(reg.getByteOrder());
		b.putInt(0, value);
		reg.setValue(b);
	}

	private IRegister findRegister(String registerName) throws Exception {
		List<IRegister> regs = thread.getRegisters();
	    for (IRegister reg : regs) {
	    	// The first match wins and case is ignored, so "PC" and "pc" find the same register.
	    	if (registerName.equalsIgnoreCase(reg.getName()))
	    		return reg;
	    }
	    // Also reached when the thread has no registers.
	    throw new Exception(String.format("Register not found"));
	}
}
