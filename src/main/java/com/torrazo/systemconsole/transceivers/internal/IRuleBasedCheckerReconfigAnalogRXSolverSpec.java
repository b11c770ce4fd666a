/*
 * Describes the receiver side of the search space: min, max and interval for DC gain, equalization
 * control and each of five DFE taps, plus the equalization mode. DC gain and equalization bounds
 * are ints, while each DFE tap's bounds are values of that tap's enum with an int interval.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;

public interface IRuleBasedCheckerReconfigAnalogRXSolverSpec {
	int getDcGainMin();
	int getDcGainMax();
	int getDcGainInterval();
	
	ETransceiverEqualizationMode getEqualizationMode();
	
	int getEqCtrlMin();
	int getEqCtrlMax();	
	int getEqCtrlInterval();
	
	/**
	 * For every DFE tap the max getter is declared before the min, unlike DC gain and equalization
	 * control.
	 */
	TransceiverDfe1stTap.ETransceiverDfe1stTap getDfe1stTapMax();
	TransceiverDfe1stTap.ETransceiverDfe1stTap getDfe1stTapMin();	
	int getDfe1stTapInterval();
	
	TransceiverDfe2ndTap.ETransceiverDfe2ndTap getDfe2ndTapMax();
	TransceiverDfe2ndTap.ETransceiverDfe2ndTap getDfe2ndTapMin();	
	int getDfe2ndTapInterval();
	
	TransceiverDfe3rdTap.ETransceiverDfe3rdTap getDfe3rdTapMax();
	TransceiverDfe3rdTap.ETransceiverDfe3rdTap getDfe3rdTapMin();	
	int getDfe3rdTapInterval();
	
	TransceiverDfe4thTap.ETransceiverDfe4thTap getDfe4thTapMax();
	TransceiverDfe4thTap.ETransceiverDfe4thTap getDfe4thTapMin();	
	int getDfe4thTapInterval();
	
	TransceiverDfe5thTap.ETransceiverDfe5thTap getDfe5thTapMax();
	TransceiverDfe5thTap.ETransceiverDfe5thTap getDfe5thTapMin();	
	int getDfe5thTapInterval();
}
