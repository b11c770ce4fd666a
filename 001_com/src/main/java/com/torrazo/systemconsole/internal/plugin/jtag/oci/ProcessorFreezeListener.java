/*
 * Passes each JTAG chain freeze change on to the given processor's processor service by calling
 * setFrozen with the same flag.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.jtag.IJtagDevice;

/**
 * Forwards freeze state changes to the processor's service.
 */
class ProcessorFreezeListener implements IJtagDevice.FreezeListener {
	final Nios2Processor processor;
	ProcessorFreezeListener(Nios2Processor processor) {
		this.processor = processor;
	}
	public void setFrozen(boolean frozen) {
		Nios2Processor.getProcessorService(processor).setFrozen(frozen);
	}
}
