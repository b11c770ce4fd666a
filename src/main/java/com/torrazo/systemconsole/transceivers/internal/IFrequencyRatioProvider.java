/*
 * Gives FrequencyRatioManager a measured ratio and the GXB custom object. The manager treats a
 * thrown exception from either as "not available".
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;

public interface IFrequencyRatioProvider {
	public double calculateRatio() throws Exception;

	public ITransceiverGXBCustom getGXBCustom() throws Exception;

	public FrequencyRatioManager getFrequencyRatioManager();
}
