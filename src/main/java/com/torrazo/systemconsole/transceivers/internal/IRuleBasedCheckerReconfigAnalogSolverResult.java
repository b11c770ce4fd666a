/*
 * Result of a solve. Iterating yields RuleBasedCheckerReconfigAnalogSettings combinations, and the
 * list getters give the valid values for each transmitter and receiver setting.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;

import java.util.List;

interface IRuleBasedCheckerReconfigAnalogSolverResult extends Iterable<RuleBasedCheckerReconfigAnalogSettings> {
	/**
	 * Count of valid combinations, reported separately from the per-setting lists.
	 */
	int getTotalValidCombinations();
	
	List<Integer>getValidVodCtrl();
	List<Integer>getValidPreEmphPreTap();
	List<Integer>getValidPreEmph1stPostTap();
	List<Integer>getValidPreEmph2ndPostTap();
	List<Integer>getValidDcGain();
	List<Integer>getValidEqCtrl();
	
	/**
	 * DFE tap results are lists of each tap's enum values, matching the tap bounds in the receiver
	 * spec.
	 */
	List<TransceiverDfe1stTap.ETransceiverDfe1stTap> getValidDfe1stTap();
	List<TransceiverDfe2ndTap.ETransceiverDfe2ndTap> getValidDfe2ndTap();
	List<TransceiverDfe3rdTap.ETransceiverDfe3rdTap> getValidDfe3rdTap();
	List<TransceiverDfe4thTap.ETransceiverDfe4thTap> getValidDfe4thTap();
	List<TransceiverDfe5thTap.ETransceiverDfe5thTap> getValidDfe5thTap();	
}
