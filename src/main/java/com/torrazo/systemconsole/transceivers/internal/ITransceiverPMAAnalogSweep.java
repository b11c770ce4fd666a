/*
 * Plugin service registered as "pma_auto_sweep". It joins sweep control with the solver spec
 * getters and adds range setters, current and best case values, bit and error counts, the data
 * pattern and the sweep mode.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.transceivers.DataPattern;

@ISystemPlugin.Service(name=ITransceiverPMAAnalogSweep.SERVICE_NAME)
public interface ITransceiverPMAAnalogSweep extends ITransceiverAutoSweep, IRuleBasedCheckerReconfigAnalogSolverSpec {
	static final String SERVICE_NAME = "pma_auto_sweep";
	
	
	/**
	 * Each setter pairs with a min, max or interval getter inherited from the solver spec, and
	 * every setter is declared to throw.
	 */
	void setVodCtrlMin(int vodCtrlMin) throws Exception;
	void setVodCtrlMax(int vodCtrlMax) throws Exception;
	void setVodCtrlInterval(int vodCtrlInterval) throws Exception;
	
	void setPreEmphPreTapMin(int preEmphPreTapMin) throws Exception;
	void setPreEmphPreTapMax(int preEmphPreTapMax) throws Exception;
	void setPreEmphPreTapInterval(int preEmphPreTapInterval) throws Exception;
	
	void setPreEmph1stPostTapMin(int preEmph1stPostTapMin) throws Exception;
	void setPreEmph1stPostTapMax(int preEmph1stPostTapMax) throws Exception;
	void setPreEmph1stPostTapInterval(int preEmph1stPostTapInterval) throws Exception;
	
	void setPreEmph2ndPostTapMin(int preEmph2ndPostTapMin) throws Exception;
	void setPreEmph2ndPostTapMax(int preEmph2ndPostTapMax) throws Exception;
	void setPreEmph2ndPostTapInterval(int preEmph2ndPostTapInterval) throws Exception;
	
	void setDcGainMin(int dcGainMin) throws Exception;
	void setDcGainMax(int dcGainMax) throws Exception;
	void setDcGainInterval(int dcGainInterval) throws Exception;
	
	void setEqualizationMode(ETransceiverEqualizationMode equalizationMode) throws Exception;
	void setEqCtrlMin(int eqCtrlMin) throws Exception;
	void setEqCtrlMax(int eqCtrlMax) throws Exception;
	void setEqCtrlInterval(int eqCtrlInterval) throws Exception;

	/**
	 * Setting values of the case marked best, matched by the current-case getters below.
	 */
	int getVodCtrlBest();
	int getPreEmphPreTapBest();
	int getPreEmph1stPostTapBest();
	int getPreEmph2ndPostTapBest();
	int getDcGainBest();
	int getEqCtrlBest();
	
	int getVodCtrlCurrent();
	int getPreEmphPreTapCurrent();
	int getPreEmph1stPostTapCurrent();
	int getPreEmph2ndPostTapCurrent();
	int getDcGainCurrent();
	int getEqCtrlCurrent();
	
	/**
	 * Raw counts as longs for the current case, with the best-case counts further down.
	 */
	long getTestedBitsCurrent();
	long getErrorsCurrent();
	
	void setDataPattern(DataPattern.EDataPattern dataPattern) throws Exception;
	DataPattern.EDataPattern getDataPattern();
	
	long getTestedBitsBest();
	long getErrorsBest();
	
	/**
	 * Bit error rates as doubles, for the current and best cases.
	 */
	double getBitErrorRateCurrent();
	double getBitErrorRateBest();
	
	int getCaseCountTotal();
	int getCaseCountCurrent();
	int getCaseCountBest();

	void setSweepMode(ESweepMode sweepMode) throws Exception;
	ESweepMode getSweepMode();

	/**
	 * Only intervals are settable for the DFE taps, while their min and max appear only as getters
	 * in the receiver spec.
	 */
	void setDfe1stTapInterval(int interval) throws Exception;
	void setDfe2ndTapInterval(int interval) throws Exception;
	void setDfe3rdTapInterval(int interval) throws Exception;
	void setDfe4thTapInterval(int interval) throws Exception;
	void setDfe5thTapInterval(int interval) throws Exception;
}
