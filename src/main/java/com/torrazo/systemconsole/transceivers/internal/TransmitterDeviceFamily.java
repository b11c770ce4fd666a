/*
 * Records which transmitter pre-emphasis taps a device supports and uses those flags to write
 * matching CSV report columns. The flags come either from a fixed per-family table or, given a
 * live transmitter, from whether each tap's reported maximum differs from -1. writeReportHeader
 * and writeTestCaseToReport test the same flags in the same order, so header and data fields line
 * up column for column. Neither method writes a trailing separator or newline, so the caller
 * continues the line.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The transmitter has different capabilities depending on device family or version
 */
public class TransmitterDeviceFamily extends DeviceFamily {

	// specific trasmitter features depending on device family
	private final boolean hasTransmitter;
	private final boolean hasPreEmphasis1stPostTap;
	private final boolean hasPreEmphasisPreTap;
	private final boolean hasPreEmphasis2ndPostTap;

	public TransmitterDeviceFamily (DeviceFamily.EDeviceFamily deviceFamily) {
		super (deviceFamily);
		// EDeviceFamily.NONE means there is no transmitter, and then every tap flag is false.
		hasTransmitter = deviceFamily != EDeviceFamily.NONE;
		if (hasTransmitter) {
			// For example, CYCLONE_V gets only the 1st post tap, so getPreEmphCount returns 1, and
			// STRATIX_V_GT gets two taps. Families not listed fall to default with no taps.
			switch (deviceFamily) {
			case STRATIX_IV:
			case STRATIX_V:
			case ARRIA_V_GZ:
				hasPreEmphasis1stPostTap = true;
				hasPreEmphasisPreTap = true;
				hasPreEmphasis2ndPostTap = true;
				break;
			case CYCLONE_V:
			case ARRIA_V:
			case ARRIA_II_GX:
			case ARRIA_II_GZ:
				hasPreEmphasis1stPostTap = true;
				hasPreEmphasisPreTap = false;
				hasPreEmphasis2ndPostTap = false;
				break;
			case STRATIX_V_GT:
				hasPreEmphasis1stPostTap = true;
				hasPreEmphasisPreTap = true;
				hasPreEmphasis2ndPostTap = false;
				break;
			default:
				hasPreEmphasis1stPostTap = false;
				hasPreEmphasisPreTap = false;
				hasPreEmphasis2ndPostTap = false;
				break;
			}
		} else {
			hasPreEmphasis1stPostTap = false;
			hasPreEmphasisPreTap = false;
			hasPreEmphasis2ndPostTap = false;
		}
	}

	public TransmitterDeviceFamily (ITransceiverChannelTX transmitter) {
		super (Utility.getDeviceFamilyEnum (transmitter));
		// Here hasTransmitter depends only on whether the object is non-null, not on the family
		// looked up from it.
		hasTransmitter = transmitter != null;
		boolean hasReconfig;
		// Any exception from hasTXReconfig is treated as "no reconfiguration" and leaves all tap
		// flags false instead of failing construction. A null transmitter short-circuits before
		// the call.
		try {
			hasReconfig = hasTransmitter && transmitter.hasTXReconfig();
		} catch (Exception e) {
			hasReconfig = false;
		}
		if (hasReconfig) {
			// A maximum of -1 marks a tap as absent. These getters are called outside the try, so
			// their exceptions propagate to the caller.
			hasPreEmphasis1stPostTap = transmitter.getTxPreemph1tMax() != -1;
			hasPreEmphasisPreTap = transmitter.getTxPreemphPreTapMax() != -1;
			hasPreEmphasis2ndPostTap = transmitter.getTxPreemph2tMax() != -1;
		} else {
			hasPreEmphasis1stPostTap = false;
			hasPreEmphasisPreTap = false;
			hasPreEmphasis2ndPostTap = false;
		}
	}

	/**
	 * True if stepping pre emphasis pre tap size settings
	 */
	public boolean hasPreEmphasisPreTap (){
		return hasPreEmphasisPreTap;
	}

	/**
	 * True if stepping 2nd post emphasis tap size settings
	 */
	public boolean hasPreEmphasis2ndPostTap (){
		return hasPreEmphasis2ndPostTap;
	}

	/**
	 * How many different pre emphasis settings the device family has
	 */
	public int getPreEmphCount (){
		// Counts the supported taps, from 0 to 3. For example, STRATIX_V_GT has the 1st post tap
		// and the pre tap but not the 2nd post tap, giving 2.
		int returnValue = 0;
		if (hasPreEmphasis1stPostTap) {
			returnValue++;
		}
		if (hasPreEmphasisPreTap) {
			returnValue++;
		}
		if (hasPreEmphasis2ndPostTap) {
			returnValue++;
		}
		return returnValue;
	}

	public void writeReportHeader (FileWriter out) throws IOException {
		// Date and VOD columns are always written. Each optional column is written with a leading
		// separator, so the line never ends with one.
		out.write (EReportColumnHeader.DATE.toString());
		out.write (CSV_SEPARATOR_TEXT);
		out.write (EReportColumnHeader.VOD_CONTROL.toString());
		if (hasPreEmphasis1stPostTap)
		{
			out.write (CSV_SEPARATOR_TEXT);
			out.write (EReportColumnHeader.PRE_EMPHASIS_1ST_POST_TAP.toString());
		}
		if (hasPreEmphasisPreTap)
		{
			out.write (CSV_SEPARATOR_TEXT);
			out.write (EReportColumnHeader.PRE_EMPHASIS_PRE_TAP.toString());
		}
		if (hasPreEmphasis2ndPostTap)
		{
			out.write (CSV_SEPARATOR_TEXT);
			out.write (EReportColumnHeader.PRE_EMPHASIS_2ND_POST_TAP.toString());
		}
	}

	public void writeTestCaseToReport (
			FileWriter out,
			EyeSweepPanelEyeQObserver.DatasetObject datasetObject) throws IOException {
		// Values come from the dataset's initial test case, and the write order must match
		// writeReportHeader to keep each value under its header.
		ITransceiverTestCase testCase = datasetObject.getInitialTestCase();
		out.write (testCase.getDate().toString());
		out.write (CSV_SEPARATOR_TEXT);
		out.write (String.valueOf (testCase.getVodCtrl()));
		if (hasPreEmphasis1stPostTap)
		{
			out.write (CSV_SEPARATOR_TEXT);
			out.write (String.valueOf (testCase.getPreemph1stPostTap()));
		}
		if (hasPreEmphasisPreTap)
		{
			out.write (CSV_SEPARATOR_TEXT);
			out.write (String.valueOf (testCase.getPreemphPreTap()));
		}
		if (hasPreEmphasis2ndPostTap)
		{
			out.write (CSV_SEPARATOR_TEXT);
			out.write (String.valueOf (testCase.getPreemph2ndPostTap()));
		}
	}
}
