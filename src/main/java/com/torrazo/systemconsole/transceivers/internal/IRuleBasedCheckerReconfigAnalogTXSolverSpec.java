/*
 * Transmitter side of the search space: min, max and interval for VodCtrl and the pre-emphasis
 * pre-tap, first post-tap and second post-tap.
 */
package com.torrazo.systemconsole.transceivers.internal;

interface IRuleBasedCheckerReconfigAnalogTXSolverSpec {
	int getVodCtrlMin();

	int getVodCtrlMax();
	
	int getVodCtrlInterval();
	
	int getPreEmphPreTapMin();
	
	int getPreEmphPreTapMax();
	
	int getPreEmphPreTapInterval();
	
	int getPreEmph1stPostTapMin();
	
	int getPreEmph1stPostTapMax();
	
	int getPreEmph1stPostTapInterval();
	
	int getPreEmph2ndPostTapMin();
	
	int getPreEmph2ndPostTapMax();	
	
	int getPreEmph2ndPostTapInterval();	
}
