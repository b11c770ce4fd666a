package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigADCE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap.ETransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap.ETransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap.ETransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap.ETransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap.ETransceiverDfe5thTap;
import java.util.Observable;

/**
 * Holds a min, max, current and best value for each TX, RX and DFE control. Observers are notified
 * after every change to the ranges.
 */
public class AutoSweepControllerPMAAnalog extends Observable implements ITransceiverPMAAnalogSweep {

	// Access to the reconfig interfaces
	private ITransceiverReconfigAnalog receiverReconfig = null;
	/**
	 * A null reconfig interface means its side's controls are neither read nor written.
	 */
	private ITransceiverReconfigAnalog transmitterReconfig = null;
	/**
	 * When null, the equalization mode is not read from the device and adaptive equalization is
	 * never applied.
	 */
	private ITransceiverReconfigADCE reconfigAdce;
	private ITransceiverReconfigDFE dfe;

	// Parameter values
	int		vodCtrlMin					= 0;
	int		vodCtrlMax					= 0;
	/**
	 * Integer.MIN_VALUE, like null for the DFE "Current" fields, means "not yet written". The
	 * first test case never matches it, so every control is written once.
	 */
	int		vodCtrlCurrent			= Integer.MIN_VALUE;
	int		vodCtrlBest					= 0;
	
	int		preEmphPreTapMin				= 0;
	int		preEmphPreTapMax				= 0;
	int		preEmphPreTapCurrent		= Integer.MIN_VALUE;
	int		preEmphPreTapBest			= 0;
	
	int		preEmph1stPostTapMin		= 0;
	int		preEmph1stPostTapMax		= 0;
	int		preEmph1stPostTapCurrent	= Integer.MIN_VALUE;
	int		preEmph1stPostTapBest		= 0;
	
	int		preEmph2ndPostTapMin		= 0;
	int		preEmph2ndPostTapMax		= 0;
	int		preEmph2ndPostTapCurrent	= Integer.MIN_VALUE;
	int		preEmph2ndPostTapBest		= 0;
	
	int		dcGainMin					= 0;
	int		dcGainMax					= 0;
	int		dcGainCurrent				= Integer.MIN_VALUE;
	int		dcGainBest					= 0;
	
	ETransceiverEqualizationMode equalizationMode	= ETransceiverEqualizationMode.MANUAL;
	int		eqCtrlMin					= 0;
	int		eqCtrlMax					= 0;
	int		eqCtrlCurrent				= Integer.MIN_VALUE;
	int		eqCtrlBest					= 0;
	
	ETransceiverDfe1stTap dfe1stTapMin	= ETransceiverDfe1stTap.TAP_OFF;
	ETransceiverDfe1stTap dfe1stTapMax	= ETransceiverDfe1stTap.TAP_OFF;
	ETransceiverDfe1stTap dfe1stTapCurrent	= null;
	ETransceiverDfe1stTap dfe1stTapBest	= ETransceiverDfe1stTap.TAP_OFF;
	
	ETransceiverDfe2ndTap dfe2ndTapMin	= ETransceiverDfe2ndTap.TAP_0;
	ETransceiverDfe2ndTap dfe2ndTapMax	= ETransceiverDfe2ndTap.TAP_0;
	ETransceiverDfe2ndTap dfe2ndTapCurrent	= null;
	ETransceiverDfe2ndTap dfe2ndTapBest	= ETransceiverDfe2ndTap.TAP_0;
	
	ETransceiverDfe3rdTap dfe3rdTapMin	= ETransceiverDfe3rdTap.TAP_0;
	ETransceiverDfe3rdTap dfe3rdTapMax	= ETransceiverDfe3rdTap.TAP_0;
	ETransceiverDfe3rdTap dfe3rdTapCurrent	= null;
	ETransceiverDfe3rdTap dfe3rdTapBest	= ETransceiverDfe3rdTap.TAP_0;
	
	ETransceiverDfe4thTap dfe4thTapMin	= ETransceiverDfe4thTap.TAP_0;
	ETransceiverDfe4thTap dfe4thTapMax	= ETransceiverDfe4thTap.TAP_0;
	ETransceiverDfe4thTap dfe4thTapCurrent	= null;
	ETransceiverDfe4thTap dfe4thTapBest	= ETransceiverDfe4thTap.TAP_0;
	
	ETransceiverDfe5thTap dfe5thTapMin	= ETransceiverDfe5thTap.TAP_0;
	ETransceiverDfe5thTap dfe5thTapMax	= ETransceiverDfe5thTap.TAP_0;
	ETransceiverDfe5thTap dfe5thTapCurrent	= null;
	ETransceiverDfe5thTap dfe5thTapBest	= ETransceiverDfe5thTap.TAP_0;
	
	// Tranceiver channels
	private ITransceiverChannelRX receiver = null;
	private ITransceiverChannelTX transmitter = null;

	/**
	 * Set whenever any range changes.
	 */
	private boolean totalNeedsRecalculation;

    /**
     * Re-read the current values of the control parameters
     * that are available from the hardware.
     */
	public void setParametersFromDevice() {
		if (transmitter!=null) {
			if (hasTransmitterReconfig()) {
				// Determine the Transmitter controls that we are interested in
				try {vodCtrlMin 		= vodCtrlMax		= transmitter.getTxVodctrl();}						catch (Exception e) {e.printStackTrace();};
				try {preEmph1stPostTapMin	= preEmph1stPostTapMax	= transmitter.getTxPreemph1t();}				catch (Exception e) {e.printStackTrace();};
				try {preEmphPreTapMin	= preEmphPreTapMax	= transmitter.getTxPreemphPreTap();}				catch (Exception e) {e.printStackTrace();};
				try {preEmph2ndPostTapMin	= preEmph2ndPostTapMax	= transmitter.getTxPreemph2t();}				catch (Exception e) {e.printStackTrace();};
			}
		}
		
		if (receiver!=null) {
			if (hasReceiverReconfig()) {
				// Determine the Receiver controls that we are interested in
				try {dcGainMin			= dcGainMax			= receiver.getRxDCGain();}		catch (Exception e) {e.printStackTrace();};
				try {if(reconfigAdce!=null)
						equalizationMode = receiver.getEqualizationMode();
				// The eqctrl read shares a try with the mode read, so if reading the mode fails,
				// eqctrl keeps its previous range.
				eqCtrlMin =eqCtrlMax= receiver.getRxEqctrl();}		catch (Exception e) {e.printStackTrace();};
			}
		}
		
		
		try {
			// The outer try also covers the hasDfe call itself, so a failure there skips only the
			// DFE part.
			if (dfe!=null && receiver.hasDfe()) {
                try {
                    if (receiver.getDfeEnabled() == false) {
                        dfe1stTapMin = dfe1stTapMax = ETransceiverDfe1stTap.TAP_OFF;
                    } else {
                        // When adaptive DFE is active, the 1st-tap range becomes TAP_ADAPT. Taps 2
                        // to 5 are read only up to getMaxTaps, and when the DFE is disabled they
                        // keep their previous ranges.
                        if (receiver.hasDfeAdaptive() > 0 && receiver.getDfeAdaptive() > 0)
                            dfe1stTapMin = dfe1stTapMax = ETransceiverDfe1stTap.TAP_ADAPT;
                        else
                            dfe1stTapMin = dfe1stTapMax = TransceiverDfe1stTap.valueOf(receiver.getDfeTapValue(1));
                        if (dfe.getMaxTaps() >= 2)
                            dfe2ndTapMin = dfe2ndTapMax = TransceiverDfe2ndTap.valueOf(receiver.getDfeTapValue(2));
                        if (dfe.getMaxTaps() >= 3)
                            dfe3rdTapMin = dfe3rdTapMax = TransceiverDfe3rdTap.valueOf(receiver.getDfeTapValue(3));
                        if (dfe.getMaxTaps() >= 4)
                            dfe4thTapMin = dfe4thTapMax = TransceiverDfe4thTap.valueOf(receiver.getDfeTapValue(4));
                        if (dfe.getMaxTaps() >= 5)
                            dfe5thTapMin = dfe5thTapMax = TransceiverDfe5thTap.valueOf(receiver.getDfeTapValue(5));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		};
		
		// Ranges have changed, so observers are told after the flag is set.
		totalNeedsRecalculation = true;
		setChanged();
		notifyObservers();
	}
	
    /**
     * Set the range for each of the controls to the 'best' value.
     */
	public void setParametersBest() {
		if (transmitter!=null) {
			if (hasTransmitterReconfig()) {
				// Determine the Transmitter controls that we are interested in
				vodCtrlMin 			= vodCtrlMax		= vodCtrlBest;
				preEmph1stPostTapMin		= preEmph1stPostTapMax	= preEmph1stPostTapBest;
				preEmphPreTapMin		= preEmphPreTapMax	= preEmphPreTapBest;
				preEmph2ndPostTapMin		= preEmph2ndPostTapMax	= preEmph2ndPostTapBest;
			}
		}
		
		if (receiver!=null) {
			if (hasReceiverReconfig()) {
				// Determine the Receiver controls that we are interested in
				dcGainMin				= dcGainMax			= dcGainBest;
				eqCtrlMin				= eqCtrlMax			= eqCtrlBest;
			}
		}

		try {
			if (dfe!=null && receiver.hasDfe()) {
				dfe1stTapMin			= dfe1stTapMax		= dfe1stTapBest;
				// Taps 2 to 5 take their best values only when the best 1st tap is not TAP_OFF.
				// Otherwise they keep their existing ranges. Taps 2 and 3 are set without a
				// getMaxTaps check.
				if (dfe1stTapBest.equals(ETransceiverDfe1stTap.TAP_OFF) == false) {
					dfe2ndTapMin			= dfe2ndTapMax		= dfe2ndTapBest;
					dfe3rdTapMin			= dfe3rdTapMax		= dfe3rdTapBest;
					if (dfe.getMaxTaps()>=4) dfe4thTapMin		= dfe4thTapMax		= dfe4thTapBest;
					if (dfe.getMaxTaps()>=5) dfe5thTapMin		= dfe5thTapMax		= dfe5thTapBest;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		totalNeedsRecalculation = true;
		setChanged();
		notifyObservers();
	}
	
    /**
     * Increase the range of DFE controls by 1.
     */
	public void increaseRangeOfDFEControls() {
		boolean hasDFE = false;
		try {
			if (dfe!=null && receiver.hasDfe()) {
				hasDFE = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		};
		
		if (hasDFE) {
			// Each bound is stepped by one through its int value. When valueOf rejects the new
			// value, the catch keeps the old bound, so a range stops growing at the ends of its
			// enum.
			try {dfe1stTapMin	= TransceiverDfe1stTap.valueOf(String.valueOf(dfe1stTapMin.toInt()-1)); 	} catch (IllegalArgumentException e) {};
			try {dfe1stTapMax	= TransceiverDfe1stTap.valueOf(String.valueOf(dfe1stTapMax.toInt()+1)); 	} catch (IllegalArgumentException e) {};
			
			try {dfe2ndTapMin	= TransceiverDfe2ndTap.valueOf(String.valueOf(dfe2ndTapMin.toInt()-1)); 	} catch (IllegalArgumentException e) {};
			try {dfe2ndTapMax	= TransceiverDfe2ndTap.valueOf(String.valueOf(dfe2ndTapMax.toInt()+1)); 	} catch (IllegalArgumentException e) {};
			
			try {dfe3rdTapMin	= TransceiverDfe3rdTap.valueOf(String.valueOf(dfe3rdTapMin.toInt()-1)); 	} catch (IllegalArgumentException e) {};
			try {dfe3rdTapMax	= TransceiverDfe3rdTap.valueOf(String.valueOf(dfe3rdTapMax.toInt()+1)); 	} catch (IllegalArgumentException e) {};
			
			if (dfe.getMaxTaps() >= 4) {
				try {dfe4thTapMin	= TransceiverDfe4thTap.valueOf(String.valueOf(dfe4thTapMin.toInt()-1)); } catch (IllegalArgumentException e) {};
				try {dfe4thTapMax	= TransceiverDfe4thTap.valueOf(String.valueOf(dfe4thTapMax.toInt()+1)); } catch (IllegalArgumentException e) {};
			}
			
			if (dfe.getMaxTaps() >= 5) {
				try {dfe5thTapMin	= TransceiverDfe5thTap.valueOf(String.valueOf(dfe5thTapMin.toInt()-1)); } catch (IllegalArgumentException e) {};
				try {dfe5thTapMax	= TransceiverDfe5thTap.valueOf(String.valueOf(dfe5thTapMax.toInt()+1)); } catch (IllegalArgumentException e) {};
			}
		}
		
		totalNeedsRecalculation = true;
		setChanged();
		notifyObservers();
	}
	
    /**
     * Increase the range of non-DFE controls by 1.
     */
	public void increaseRangeOfNonDFEControls() {
		if (transmitter!=null) {
			if (hasTransmitterReconfig()) {
				// Plain int steps with no limit. The bounds are not clamped here and can move
				// beyond what the device accepts.
				try	{vodCtrlMin--;				vodCtrlMax++;} 		catch (Exception e) {e.printStackTrace();};
				try	{preEmph1stPostTapMin--;	preEmph1stPostTapMax++;}		catch (Exception e) {e.printStackTrace();};
				try	{preEmphPreTapMin--;		preEmphPreTapMax++;}		catch (Exception e) {e.printStackTrace();};
				try	{preEmph2ndPostTapMin--;	preEmph2ndPostTapMax++;}		catch (Exception e) {e.printStackTrace();};
			}
		}
		
		if (receiver!=null) {
			if (hasReceiverReconfig()) {
				try	{dcGainMin--;				dcGainMax++;} 		catch (Exception e) {e.printStackTrace();};
				// In adaptive mode the eqctrl range is not widened, because the value comes from
				// adaptation.
				if (equalizationMode.isAdaptiveMode() == false) {
					try	{eqCtrlMin--;				eqCtrlMax++;} 		catch (Exception e) {e.printStackTrace();};
				}
			}
		}

		totalNeedsRecalculation = true;
		setChanged();
		notifyObservers();
	}
	
    /**
     * Given a test-case, set each of the transmitter, receiver and DFE controls to
     * the proper value as determined by the test-case
     * 
     * @param testCase 					The test-case to apply to the transmitter, receiver and DFE
     * @throws Exception 				If a change to the transmitter, receiver or DFE fails
     */
	private void setParametersFromTestCase(ITransceiverTestCase testCase) throws Exception {
		// The transmitter, receiver and DFE sections run in this order. An exception from any
		// write stops the remaining controls from being applied.
		if (transmitter!=null) {
			if (hasTransmitterReconfig()) {
				// Each write goes out only if the value differs from the last one written and the
				// control exists (Max > 0). Current is updated after the set call, so if that call
				// throws, the next test case retries the write.
				if(vodCtrlCurrent != testCase.getVodCtrl() && transmitter.getTxVodctrlMax() > 0 ) { 
					transmitterReconfig.setEnableSkipWriteStatus(true);
					transmitterReconfig.openBackdoor("Transceiver Auto Sweep Tool");
					transmitter.setTxVodctrl(testCase.getVodCtrl());
					vodCtrlCurrent = testCase.getVodCtrl(); 
				}
				if(preEmph1stPostTapCurrent != testCase.getPreemph1stPostTap() && transmitter.getTxPreemph1tMax() > 0 ) { 
					transmitterReconfig.setEnableSkipWriteStatus(true);
					transmitterReconfig.openBackdoor("Transceiver Auto Sweep Tool");
					transmitter.setTxPreemph1t(testCase.getPreemph1stPostTap());
					preEmph1stPostTapCurrent = testCase.getPreemph1stPostTap(); 
				}
				if(preEmphPreTapCurrent != testCase.getPreemphPreTap() && transmitter.getTxPreemphPreTapMax() > 0 ) { 
					transmitterReconfig.setEnableSkipWriteStatus(true);
					transmitterReconfig.openBackdoor("Transceiver Auto Sweep Tool");
					transmitter.setTxPreemphPreTap(testCase.getPreemphPreTap());
					preEmphPreTapCurrent = testCase.getPreemphPreTap(); 
				}
				if(preEmph2ndPostTapCurrent != testCase.getPreemph2ndPostTap() && transmitter.getTxPreemph2tMax() > 0 ) { 
					transmitterReconfig.setEnableSkipWriteStatus(true);
					transmitterReconfig.openBackdoor("Transceiver Auto Sweep Tool");
					transmitter.setTxPreemph2t(testCase.getPreemph2ndPostTap());
					preEmph2ndPostTapCurrent = testCase.getPreemph2ndPostTap(); 
				}
			}
		}
		
		if (receiver!=null) {
			if (hasReceiverReconfig()) {
				if(dcGainCurrent != testCase.getDcGain()  && receiver.getRxDCGainMax() > 0) { 
					receiverReconfig.setEnableSkipWriteStatus(true);
					receiverReconfig.openBackdoor("Transceiver Auto Sweep Tool");
					receiver.setRxDCGain(testCase.getDcGain()); 
					dcGainCurrent = testCase.getDcGain()	; 
				}
				// Rewritten even when the value is unchanged if the last mode was adaptive, so
				// that returning to manual mode writes the register again. In adaptive mode with
				// no ADCE interface nothing is written, but equalizationMode still takes the test
				// case's mode.
				if(	eqCtrlCurrent	 != testCase.getEqCtrl() || equalizationMode.isAdaptiveMode() == true) {
					if (receiver.getRxEqctrlMax() > 0) {
						receiverReconfig.setEnableSkipWriteStatus(true);
						if (testCase.getEqualizationMode().isAdaptiveMode() == true) {
							if(reconfigAdce!=null){
								setAdaptiveEqualizationMode(testCase.getEqualizationMode());
								// In adaptive mode the adapted value is read back and stored in
								// the test case, so results record the value the hardware chose
								// rather than the requested one.
								eqCtrlCurrent = receiver.getAdceValue();
								testCase.setEqCtrl(eqCtrlCurrent);
							}
						}
						else {
							if(reconfigAdce!=null){
								reconfigAdce.openBackdoor("Transceiver Auto Sweep Tool");
								// ADCE is disabled before the manual eqctrl write.
								receiver.disableAdce();
							}
							
							receiverReconfig.openBackdoor("Transceiver Auto Sweep Tool");
							receiver.setRxEqctrl(testCase.getEqCtrl()); 
							eqCtrlCurrent = testCase.getEqCtrl()	; 
						}
						equalizationMode = testCase.getEqualizationMode();
					}
				}
			}
		}
		
		
		if (dfe!=null && receiver.hasDfe()) {
			if (testCase.getDfe1stTap()==ETransceiverDfe1stTap.TAP_OFF) {
				if (	dfe1stTapCurrent	!= testCase.getDfe1stTap() ) 	{
					dfe.openBackdoor("Transceiver Auto Sweep Tool");
					receiver.setDfeEnabled(false); 
					dfe1stTapCurrent	= ETransceiverDfe1stTap.TAP_OFF	; 
					// Clearing taps 2 to 5 to null forces them to be rewritten after the DFE is
					// enabled again.
					dfe2ndTapCurrent	= null;
					dfe3rdTapCurrent	= null;
					dfe4thTapCurrent	= null;
					dfe5thTapCurrent	= null;
				}
			}
			else {
				if (	dfe1stTapCurrent	!= testCase.getDfe1stTap() )	{
					// If DFE is currently off, set to on
					if (dfe1stTapCurrent == null || dfe1stTapCurrent==ETransceiverDfe1stTap.TAP_OFF) {
						dfe.openBackdoor("Transceiver Auto Sweep Tool");
						receiver.setDfeEnabled(true); 
					}
					dfe.openBackdoor("Transceiver Auto Sweep Tool");
					// Adaptive mode 1 is used for TAP_ADAPT, 2 for TAP_ONE_TIME and 0 for a fixed
					// 1st-tap value.
					if (dfe.hasAdaptiveMode() > 0) {
						if 		(testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_ADAPT)) {
							receiver.setDfeAdaptiveMode(1);
							dfe1stTapCurrent	= ETransceiverDfe1stTap.TAP_ADAPT	; 
							dfe2ndTapCurrent	= null;
							dfe3rdTapCurrent	= null;
							dfe4thTapCurrent	= null;
							dfe5thTapCurrent	= null;
						}
						else if (testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_ONE_TIME)) {
							receiver.setDfeAdaptiveMode(2);
							// In one-time mode all five taps are read back into Current without
							// checking getMaxTaps.
							dfe1stTapCurrent	= TransceiverDfe1stTap.valueOf(receiver.getDfeTapValue(1))	; 
							dfe2ndTapCurrent	= TransceiverDfe2ndTap.valueOf(receiver.getDfeTapValue(2))	; 
							dfe3rdTapCurrent	= TransceiverDfe3rdTap.valueOf(receiver.getDfeTapValue(3))	; 
							dfe4thTapCurrent	= TransceiverDfe4thTap.valueOf(receiver.getDfeTapValue(4))	; 
							dfe5thTapCurrent	= TransceiverDfe5thTap.valueOf(receiver.getDfeTapValue(5))	; 
						}
						else {
							receiver.setDfeAdaptiveMode(0);
							receiver.setDfeTapValue(1, testCase.getDfe1stTap().toInt());
							dfe1stTapCurrent = testCase.getDfe1stTap(); 
						}
					}
					else {
						receiver.setDfeTapValue(1, testCase.getDfe1stTap().toInt());
						dfe1stTapCurrent = testCase.getDfe1stTap(); 
					}
				} 
				
				// Taps 2 to 5 are written only when the 1st tap holds a fixed value. In adapt,
				// one-time or off modes they are left as they are.
				if (testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_ADAPT)==false && 
					testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_ONE_TIME)==false &&
					testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_OFF)==false) {
					if (	dfe2ndTapCurrent	!= testCase.getDfe2ndTap()  ) 
						{dfe.openBackdoor("Transceiver Auto Sweep Tool"); receiver.setDfeTapValue(2, testCase.getDfe2ndTap().toInt()); dfe2ndTapCurrent	= testCase.getDfe2ndTap()	; }
					if (	dfe3rdTapCurrent	!= testCase.getDfe3rdTap() ) 
						{dfe.openBackdoor("Transceiver Auto Sweep Tool"); receiver.setDfeTapValue(3, testCase.getDfe3rdTap().toInt()); dfe3rdTapCurrent	= testCase.getDfe3rdTap()	; }
					if (dfe.getMaxTaps()>=4 &&	dfe4thTapCurrent	!= testCase.getDfe4thTap() ) 
						{dfe.openBackdoor("Transceiver Auto Sweep Tool"); receiver.setDfeTapValue(4, testCase.getDfe4thTap().toInt()); dfe4thTapCurrent	= testCase.getDfe4thTap()	; }
					if (dfe.getMaxTaps()>=5 && dfe5thTapCurrent	!= testCase.getDfe5thTap() ) 
						{dfe.openBackdoor("Transceiver Auto Sweep Tool"); receiver.setDfeTapValue(5, testCase.getDfe5thTap().toInt()); dfe5thTapCurrent	= testCase.getDfe5thTap()	; }
				}
				
				// In one-time mode, read back the 1st tap value.
				if (testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_ONE_TIME)) {
					receiver.getDfeTapValue(1);
				}
			}
		}
		else {
			// Without a DFE, Current is set to off and zero for taps 1 to 3 only. Taps 4 and 5
			// keep whatever they held.
			dfe1stTapCurrent	= ETransceiverDfe1stTap.TAP_OFF	;
			dfe2ndTapCurrent	= ETransceiverDfe2ndTap.TAP_0	;
			dfe3rdTapCurrent	= ETransceiverDfe3rdTap.TAP_0	;
		}
	}

	
}
