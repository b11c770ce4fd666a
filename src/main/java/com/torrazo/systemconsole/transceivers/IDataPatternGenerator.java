package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelService;

/**
 * Published as the "data_pattern_generator" channel service. Only check_status, fcnter_start and
 * fcnter_report carry Command annotations.
 */
@ISystemPlugin.Service(name = IDataPatternGenerator.SERVICE_NAME)
public interface IDataPatternGenerator extends ITransceiverSimpleWriteLock, IChannelService {

	public static final String SERVICE_NAME = "data_pattern_generator";
	
	public void startGeneration() throws Exception;

	public void stopGeneration() throws Exception;
	
	public boolean isGenerating() throws Exception;

	/**
	 * Injects an error into the generated stream, which lets a connected checker's error count be
	 * exercised.
	 */
	public void injectError() throws Exception;

	public void setPattern(DataPattern.EDataPattern pattern) throws Exception;

	public DataPattern.EDataPattern getPattern() throws Exception;
	
	public DataPattern.EDataPattern[] getAvailablePatterns() throws Exception;
	
	/**
	 * The preamble word is a long and the beat count an int; setUsePreamble decides whether a
	 * preamble is sent at all.
	 */
	public void setPreambleWord(long value) throws Exception;
	
	public long getPreambleWord() throws Exception;
	
	public void setNumberPreambleBeats(int value) throws Exception;
	
	public int getNumberPreambleBeats() throws Exception;
	
	public void setUsePreamble(boolean value) throws Exception;
	
	public boolean getUsePreamble() throws Exception;

	// XXX BELOW methods do not conform to conventions in this plugin,
	// the methods name should better match control methods naming convention.
	// i.e. setCheckingStatus() and getCheckingStatus() family

	/**
	 * Check if sink ready
	 */
	public int isSinkReady() throws Exception;

	/**
	 * Check if source is valid
	 */
	public int isSourceValid() throws Exception;

	/**
	 * Check if avalon is selected
	 */
	public boolean isAvalonSelected() throws Exception;

	/**
	 * Check if bypass is enabled
	 */
	public boolean isBypassEnabled() throws Exception;

	/**
	 * Enable or extract check status of verification of data pattern generator
	 */
	@ISystemPlugin.Command(name = "check_status",
			help = "GENERATOR_START_CHECK_STATUS",
			exampleUsage = "DATA_PATTERN_CHECKER")
	public int checkStatus() throws Exception;

	/**
	 * Read maximum clock cycle count being used during calculation of 
	 * reference clock cycle number count and designated clock cycle 
	 * number count period for comparison
	 */
	public int fCnterGetMaxCnt() throws Exception;

	/**
	 * Set maximum clock cycle count to calculate the number of cycles of
	 * the reference clock and designated clock generated during a preset period of
	 * time specified by the caller
	 */
	public void fCnterSetMaxCnt(int value) throws Exception;

	/**
	 * Enables the frequency counter to iterate and countup cycle of
	 * reference and designated clock cycles with the frequency counter
	 */
	@ISystemPlugin.Command(name = "fcnter_start",
			help = "GENERATOR_START_CHECKING_FREQ",
			exampleUsage = "DATA_PATTERN_GENERATOR")
	public void fCnterStart(int value) throws Exception;

	/**
	 * Acquire the reference clock and designated clock cycle number
	 * count ratio
	 * @return cycle ratio as a double
	 */
	@ISystemPlugin.Command(name = "fcnter_report",
			help = "GENERATOR_REPORT_CLOCK_RATIO",
			exampleUsage = "DATA_PATTERN_GENERATOR")
	public double fCnterReportRatio(boolean regRatioLwFidelity) throws Exception;

	/**
	 * Disables the frequency counter
	 */
	public void fCnterStop() throws Exception;

	/**
	 * Reference clock cycle numberer count
	 */
	public int fCnterGetRefCnt() throws Exception;

	/**
	 * Designated clock cycle number count
	 */
	public int fCnterGetDesCnt() throws Exception;

	/**
	 * Retrieve the enable status of the frequency counter
	 */
	public boolean isFreqCnterEnabled() throws Exception;

}
