/*
 * Mutable record of one test case: transmitter settings, receiver settings including equalization
 * mode and five DFE taps, data pattern, eye monitor phase and vertical step, and a date. Each item
 * has a getter and a matching setter.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;

import java.util.Date;

public interface ITransceiverTestCase {
	int getVodCtrl();

	/**
	 * Spelled "Preemph" here but "PreEmph" in the sweep and solver interfaces, so code mapping
	 * between them must use both spellings.
	 */
	int getPreemph1stPostTap();

	int getPreemphPreTap();
	
	int getPreemph2ndPostTap();
	
	int getDcGain();
	
	ETransceiverEqualizationMode getEqualizationMode();
	
	int getEqCtrl();

	TransceiverDfe1stTap.ETransceiverDfe1stTap getDfe1stTap();

	TransceiverDfe2ndTap.ETransceiverDfe2ndTap getDfe2ndTap();

	TransceiverDfe3rdTap.ETransceiverDfe3rdTap getDfe3rdTap();

	TransceiverDfe4thTap.ETransceiverDfe4thTap getDfe4thTap();

	TransceiverDfe5thTap.ETransceiverDfe5thTap getDfe5thTap();

	/**
	 * The date is a mutable java.util.Date passed through getDate and setDate.
	 */
	Date getDate();

	DataPattern.EDataPattern getDataPattern();

	int getEyeMonitorPhase();
	
	int getEyeMonitorVerticalStep();
	
	/**
	 * The setters repeat the getters one for one with the same types, so adding a field means
	 * adding it in both halves.
	 */
	void setVodCtrl(int v);
	
	void setPreemph1stPostTap(int v);
	
	void setPreemphPreTap(int v);
	
	void setPreemph2ndPostTap(int v);
	
	void setDcGain(int v);
	
	void setEqualizationMode(ETransceiverEqualizationMode equalizationMode);
	
	void setEqCtrl(int v);

	void setDfe1stTap(TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTap);

	void setDfe2ndTap(TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTap);

	void setDfe3rdTap(TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTap);

	void setDfe4thTap(TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTap);

	void setDfe5thTap(TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTap);

	void setDataPattern(DataPattern.EDataPattern dataPattern);

	void setEyeMonitorPhase(int phase);

	void setEyeMonitorVerticalStep(int verticalStep);
	
	void setDate(Date date);
}
