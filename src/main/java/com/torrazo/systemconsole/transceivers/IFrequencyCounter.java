package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelService;

/**
 * The service name is given as a literal, since this interface has no SERVICE_NAME constant. No
 * method here carries a Command annotation.
 */
@ISystemPlugin.Service(name = "frequency_counter")
public interface IFrequencyCounter extends ITransceiverSimpleWriteLock, IChannelService {
	
	/**
	 * Enables the frequency counter to iterate and countup cycle of
	 * reference and designated clock cycles with the frequency counter
	 */
	public void startCounting(int value) throws Exception;

	/**
	 * Disables the frequency counter
	 */
	public void stopCounter() throws Exception;
	
	/**
	 * Retrieve the enable status of the frequency counter
	 */
	public boolean isEnabled() throws Exception;

	/**
	 * Retrieve if the frequency counter is ready to read value from!
	 */
	public boolean isReady() throws Exception;

	/**
	 * Set maximum clock cycle count to calculate the number of cycles of
	 * the reference clock and designated clock generated during a preset period of
	 * time specified by the caller
	 */
	public void setMaxCycleCnt(int value) throws Exception;

	/**
	 * Read maximum clock cycle count being used during calculation of 
	 * reference clock cycle number count and designated clock cycle 
	 * number count period for comparison
	 */
	public int getMaxCycleCnt() throws Exception;

	/**
	 * Reference clock cycle numberer count
	 */
	public int getRefCycleCnt() throws Exception;

	/**
	 * Designated clock cycle number count
	 */
	public int getDesCycleCnt() throws Exception;

	/**
	 * Acquire the reference clock and designated clock cycle number
	 * count ratio
	 * @return cycle ratio as a double
	 */
	public double reportClkRatio(boolean regRatioLwFidelity) throws Exception;

	/**
	 * Register bit width read back from the hardware (if its returned value is non-zero)
	 */
	public int getRegWidth() throws Exception;
	
}
