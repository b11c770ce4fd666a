package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.transceivers.internal.TransmitterDeviceFamily;

/**
 * Used to enumerate device families.
 */
public interface ITransceiverTransmitterDeviceFamilyProvider {
	/**
	 * Gets transmitter parents device family.
	 */
	public TransmitterDeviceFamily getTransmitterDeviceFamily();
}
