/*
 * Holds one transceiver test case: a data pattern, the analog settings (VOD, pre-emphasis taps, DC
 * gain, equalization mode and control, five DFE taps), the eye-monitor phase and vertical step,
 * and an optional timestamp. Values enter through three public constructors: one takes explicit
 * values and sets no date, one parses a report row given as a map from column header to text, and
 * one copies another ITransceiverTestCase. The explicit-value and copy constructors delegate to
 * the private constructor, which assigns every field. The row parser and setDate pass dates
 * through annotateDate, so the date prints in the same pattern parseDate reads. Equality and
 * hashing cover every setting but leave out the date.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.DataPattern.EDataPattern;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Instances stay mutable through the setters, and hashCode reads every setting. A case used as a
 * map key or set element must therefore not be changed while it is stored there.
 */
public class TransceiverTestCase implements ITransceiverTestCase {
	/**
	 * Left out of equals and hashCode, so two runs of the same settings at different times compare
	 * equal. It is null when no date was given or the report text could not be parsed.
	 */
	private Date date;

	private DataPattern.EDataPattern dataPattern;

	/**
	 * Folds each field into a running result with multiplier 31, using 0 for a null enum, over the
	 * same fields equals compares, so equal cases hash alike. For example, starting from 1, a null
	 * dataPattern gives 31*1+0 = 31, and then a dcGain of 3 gives 31*31+3 = 964. Overflow simply
	 * wraps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((dataPattern == null) ? 0 : dataPattern.hashCode());
		result = prime * result + dcGain;
		result = prime * result + ((dfeTap1 == null) ? 0 : dfeTap1.hashCode());
		result = prime * result + ((dfeTap2 == null) ? 0 : dfeTap2.hashCode());
		result = prime * result + ((dfeTap3 == null) ? 0 : dfeTap3.hashCode());
		result = prime * result + ((dfeTap4 == null) ? 0 : dfeTap4.hashCode());
		result = prime * result + ((dfeTap5 == null) ? 0 : dfeTap5.hashCode());
		// Null-guarded like the enum fields around it.
		result = prime * result + ((equalizationMode == null) ? 0 : equalizationMode.hashCode());
		result = prime * result + eqCtrl;
		result = prime * result + eyeMonitorPhase;
		result = prime * result + eyeMonitorVerticalStep;
		result = prime * result + preemph1stPostTap;
		result = prime * result + preemph2ndPostTap;
		result = prime * result + preemphPreTap;
		result = prime * result + vodCtrl;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact-class test means an instance of any subclass never equals a plain
		// TransceiverTestCase, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		TransceiverTestCase other = (TransceiverTestCase) obj;
		// Enum fields are compared by reference, which is enough for enum constants and treats two
		// nulls as equal, matching the 0 that hashCode uses for null.
		if (dataPattern != other.dataPattern)
			return false;
		if (dcGain != other.dcGain)
			return false;
		if (dfeTap1 != other.dfeTap1)
			return false;
		if (dfeTap2 != other.dfeTap2)
			return false;
		if (dfeTap3 != other.dfeTap3)
			return false;
		if (dfeTap4 != other.dfeTap4)
			return false;
		if (dfeTap5 != other.dfeTap5)
			return false;
		if (equalizationMode != other.equalizationMode)
			return false;
		if (eqCtrl != other.eqCtrl)
			return false;
		if (eyeMonitorPhase != other.eyeMonitorPhase)
			return false;
		if (eyeMonitorVerticalStep != other.eyeMonitorVerticalStep)
			return false;
		if (preemph1stPostTap != other.preemph1stPostTap)
			return false;
		if (preemph2ndPostTap != other.preemph2ndPostTap)
			return false;
		if (preemphPreTap != other.preemphPreTap)
			return false;
		if (vodCtrl != other.vodCtrl)
			return false;
		return true;
	}

	// the min value represents not-set
	private int vodCtrl = -1;

	private int preemph1stPostTap;

	private int preemphPreTap;

	private int preemph2ndPostTap;

	private int dcGain = -1;

	private ETransceiverEqualizationMode equalizationMode;

	private int eqCtrl = -1;

	private TransceiverDfe1stTap.ETransceiverDfe1stTap dfeTap1;

	private TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfeTap2;

	private TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfeTap3;

	private TransceiverDfe4thTap.ETransceiverDfe4thTap dfeTap4;

	private TransceiverDfe5thTap.ETransceiverDfe5thTap dfeTap5;

	private int eyeMonitorPhase = -1;

	private int eyeMonitorVerticalStep = Integer.MIN_VALUE;

	@Override
	public int getEyeMonitorPhase() {
		return eyeMonitorPhase;
	}

	@Override
	public void setEyeMonitorPhase(int eyeMonitorPhase) {
		this.eyeMonitorPhase = eyeMonitorPhase;
	}

	@Override
	public int getEyeMonitorVerticalStep() {
		return eyeMonitorVerticalStep;
	}

	@Override
	public void setEyeMonitorVerticalStep(int eyeMonitorVerticalStep) {
		this.eyeMonitorVerticalStep = eyeMonitorVerticalStep;
	}

	/**
	 * Builds a case from explicit values with no date, so getDate returns null until setDate is
	 * called.
	 */
	public TransceiverTestCase(EDataPattern dataPattern, int vodCtrl,
			int preemph1stPostTap, int preemphPreTap, int preemph2ndPostTap,
			int dcGain, ETransceiverEqualizationMode equalizationMode,
			int eqCtrl, ETransceiverDfe1stTap dfeTap1,
			ETransceiverDfe2ndTap dfeTap2, ETransceiverDfe3rdTap dfeTap3,
			ETransceiverDfe4thTap dfeTap4, ETransceiverDfe5thTap dfeTap5,
			int eyeMonitorPhase, int eyeMonitorVerticalStep) {
		this(null, dataPattern, vodCtrl, preemph1stPostTap, preemphPreTap,
				preemph2ndPostTap, dcGain, equalizationMode, eqCtrl, dfeTap1,
				dfeTap2, dfeTap3, dfeTap4, dfeTap5, eyeMonitorPhase,
				eyeMonitorVerticalStep);
	}

	/**
	 * Stores every argument exactly as given, with no range checks and no annotateDate call.
	 */
	private TransceiverTestCase(Date date, EDataPattern dataPattern,
			int vodCtrl, int preemph1stPostTap, int preemphPreTap,
			int preemph2ndPostTap, int dcGain,
			ETransceiverEqualizationMode equalizationMode, int eqCtrl,
			ETransceiverDfe1stTap dfeTap1, ETransceiverDfe2ndTap dfeTap2,
			ETransceiverDfe3rdTap dfeTap3, ETransceiverDfe4thTap dfeTap4,
			ETransceiverDfe5thTap dfeTap5, int eyeMonitorPhase,
			int eyeMonitorVerticalStep) {
		this.date = date;

		this.dataPattern = dataPattern;
		this.vodCtrl = vodCtrl;
		this.preemph1stPostTap = preemph1stPostTap;
		this.preemphPreTap = preemphPreTap;
		this.preemph2ndPostTap = preemph2ndPostTap;
		this.dcGain = dcGain;
		this.equalizationMode = equalizationMode;
		this.eqCtrl = eqCtrl;
		this.dfeTap1 = dfeTap1;
		this.dfeTap2 = dfeTap2;
		this.dfeTap3 = dfeTap3;
		this.dfeTap4 = dfeTap4;
		this.dfeTap5 = dfeTap5;
		this.dfeTap2 = dfeTap2;
		this.dfeTap3 = dfeTap3;
		this.dfeTap4 = dfeTap4;
		this.dfeTap5 = dfeTap5;
		this.eyeMonitorPhase = eyeMonitorPhase;
		this.eyeMonitorVerticalStep = eyeMonitorVerticalStep;
	}

	/**
	 * Parses one report row keyed by column header. A numeric column that is absent or not a plain
	 * integer becomes Integer.MIN_VALUE, because Integer.valueOf throws NumberFormatException for
	 * null as well as for bad text. For example, "12 " with a trailing space also ends up as
	 * MIN_VALUE. Enum columns have no such fallback: whatever their valueOf does with an absent or
	 * unknown name reaches the caller.
	 */
	public TransceiverTestCase(Map<EReportColumnHeader, String> tokenMap) {
		// A missing or unparsable date leaves the field null. Parsing reads only the start of the
		// text, so characters after the seconds are ignored.
		date = annotateDate(parseDate(tokenMap
				.get(EReportColumnHeader.DATE)));
		dataPattern = EDataPattern.valueOf(tokenMap
				.get(EReportColumnHeader.DATA_PATTERN));
		try {
			vodCtrl = Integer.valueOf(tokenMap
					.get(EReportColumnHeader.VOD_CONTROL));
		} catch (NumberFormatException e) {
			vodCtrl = Integer.MIN_VALUE;
		}
		try {
			preemph1stPostTap = Integer.valueOf(tokenMap
					.get(EReportColumnHeader.PRE_EMPHASIS_1ST_POST_TAP));
		} catch (NumberFormatException e) {
			preemph1stPostTap = Integer.MIN_VALUE;
		}
		try {
			preemphPreTap = Integer.valueOf(tokenMap
					.get(EReportColumnHeader.PRE_EMPHASIS_PRE_TAP));
		} catch (NumberFormatException e) {
			preemphPreTap = Integer.MIN_VALUE;
		}
		try {
			preemph2ndPostTap = Integer.valueOf(tokenMap
					.get(EReportColumnHeader.PRE_EMPHASIS_2ND_POST_TAP));
		} catch (NumberFormatException e) {
			preemph2ndPostTap = Integer.MIN_VALUE;
		}
		try {
			dcGain = Integer.valueOf(tokenMap.get(EReportColumnHeader.DC_GAIN));
		} catch (NumberFormatException e) {
			dcGain = Integer.MIN_VALUE;
		}
		// Only an absent column defaults to MANUAL. A column that is present but holds null or an
		// unrecognised value goes to getEnumValue unchanged.
		if (tokenMap.containsKey(EReportColumnHeader.EQUALIZATION_MODE)) {
			equalizationMode = ETransceiverEqualizationMode
					.getEnumValue(tokenMap
							.get(EReportColumnHeader.EQUALIZATION_MODE));
		} else {
			equalizationMode = ETransceiverEqualizationMode.MANUAL;
		}

		try {
			eqCtrl = Integer.valueOf(tokenMap
					.get(EReportColumnHeader.EQUALIZATION_CONTROL));
		} catch (NumberFormatException e) {
			eqCtrl = Integer.MIN_VALUE;
		}
		// The first tap is read first because its value decides whether the other four tap columns
		// are read at all.
		dfeTap1 = TransceiverDfe1stTap.valueOf(tokenMap
				.get(EReportColumnHeader.DFE_1ST_TAP));
		// When the first tap is off or adapting, taps 2 to 5 are forced to TAP_0 whatever their
		// columns hold. Such rows then compare equal regardless of those columns, and rows that
		// lack those columns still parse.
		if (dfeTap1 == TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF
				|| dfeTap1 == TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT) {
			dfeTap2 = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;
			dfeTap3 = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;
			dfeTap4 = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;
			dfeTap5 = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;
		} else {
			dfeTap2 = TransceiverDfe2ndTap.valueOf(tokenMap
					.get(EReportColumnHeader.DFE_2ND_TAP));
			dfeTap3 = TransceiverDfe3rdTap.valueOf(tokenMap
					.get(EReportColumnHeader.DFE_3RD_TAP));
			dfeTap4 = TransceiverDfe4thTap.valueOf(tokenMap
					.get(EReportColumnHeader.DFE_4TH_TAP));
			dfeTap5 = TransceiverDfe5thTap.valueOf(tokenMap
					.get(EReportColumnHeader.DFE_5TH_TAP));
		}
		try {
			eyeMonitorPhase = Integer.valueOf(tokenMap
					.get(EReportColumnHeader.PHASE_STEP));
		} catch (NumberFormatException e) {
			eyeMonitorPhase = Integer.MIN_VALUE;
		}
		try {
			eyeMonitorVerticalStep = Integer.valueOf(tokenMap
					.get(EReportColumnHeader.VERTICAL_STEP));
		} catch (NumberFormatException e) {
			eyeMonitorVerticalStep = Integer.MIN_VALUE;
		}
	}

	/**
	 * Creates a new formatter on each call because SimpleDateFormat instances keep parse state and
	 * are not safe to share between threads. Any failure, including a null argument, yields null
	 * instead of an exception.
	 */
	private static Date parseDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a new Date for the same instant whose toString prints the yyyy-MM-dd HH:mm:ss
	 * pattern that parseDate reads. A printed date therefore parses back to the same instant,
	 * minus its milliseconds. The Date passed in is not itself kept.
	 */
	private static Date annotateDate(final Date date) {
		// an unparsable or missing date stays unset
		if (date == null) {
			return null;
		}
		return new Date(date.getTime()) {
			@Override
			public String toString() {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this);
			}
		};
	}

	/**
	 * Copies every setting through the source's getters, so any ITransceiverTestCase
	 * implementation can be copied. The date is stored as getDate returns it, without
	 * annotateDate, so its string form is whatever the source's Date produces.
	 */
	public TransceiverTestCase(ITransceiverTestCase aTransceiverTestCase) {
		this(aTransceiverTestCase.getDate(), aTransceiverTestCase
				.getDataPattern(), aTransceiverTestCase.getVodCtrl(),
				aTransceiverTestCase.getPreemph1stPostTap(),
				aTransceiverTestCase.getPreemphPreTap(),
				aTransceiverTestCase.getPreemph2ndPostTap(),
				aTransceiverTestCase.getDcGain(),
				aTransceiverTestCase.getEqualizationMode(),
				aTransceiverTestCase.getEqCtrl(),
				aTransceiverTestCase.getDfe1stTap(),
				aTransceiverTestCase.getDfe2ndTap(),
				aTransceiverTestCase.getDfe3rdTap(),
				aTransceiverTestCase.getDfe4thTap(),
				aTransceiverTestCase.getDfe5thTap(),
				aTransceiverTestCase.getEyeMonitorPhase(),
				aTransceiverTestCase.getEyeMonitorVerticalStep());
	}

	/**
	 * May be null: the explicit-value constructor sets no date, and an unparsable report date also
	 * leaves it unset.
	 */
	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public EDataPattern getDataPattern() {
		return dataPattern;
	}

	@Override
	public int getVodCtrl() {
		return vodCtrl;
	}

	@Override
	public int getPreemph1stPostTap() {
		return preemph1stPostTap;
	}

	@Override
	public int getPreemphPreTap() {
		return preemphPreTap;
	}

	@Override
	public int getPreemph2ndPostTap() {
		return preemph2ndPostTap;
	}

	@Override
	public int getDcGain() {
		return dcGain;
	}

	@Override
	public ETransceiverEqualizationMode getEqualizationMode() {
		return equalizationMode;
	}

	@Override
	public int getEqCtrl() {
		return eqCtrl;
	}

	@Override
	public ETransceiverDfe1stTap getDfe1stTap() {
		return dfeTap1;
	}

	@Override
	public ETransceiverDfe2ndTap getDfe2ndTap() {
		return dfeTap2;
	}

	@Override
	public ETransceiverDfe3rdTap getDfe3rdTap() {
		return dfeTap3;
	}

	@Override
	public ETransceiverDfe4thTap getDfe4thTap() {
		return dfeTap4;
	}

	@Override
	public ETransceiverDfe5thTap getDfe5thTap() {
		return dfeTap5;
	}

	@Override
	public void setDataPattern(EDataPattern dataPattern) {
		this.dataPattern = dataPattern;
	}

	@Override
	public void setVodCtrl(int vodCtrl) {
		this.vodCtrl = vodCtrl;
	}

	@Override
	public void setPreemph1stPostTap(int preemph1stPostTap) {
		this.preemph1stPostTap = preemph1stPostTap;
	}

	@Override
	public void setPreemphPreTap(int preemphPreTap) {
		this.preemphPreTap = preemphPreTap;
	}

	@Override
	public void setPreemph2ndPostTap(int preemph2ndPostTap) {
		this.preemph2ndPostTap = preemph2ndPostTap;
	}

	@Override
	public void setDcGain(int dcGain) {
		this.dcGain = dcGain;
	}

	@Override
	public void setEqualizationMode(
			ETransceiverEqualizationMode equalizationMode) {
		this.equalizationMode = equalizationMode;
	}

	@Override
	public void setEqCtrl(int eqCtrl) {
		this.eqCtrl = eqCtrl;
	}

	@Override
	public void setDfe1stTap(ETransceiverDfe1stTap tap1) {
		dfeTap1 = tap1;
	}

	@Override
	public void setDfe2ndTap(ETransceiverDfe2ndTap tap2) {
		dfeTap2 = tap2;
	}

	@Override
	public void setDfe3rdTap(ETransceiverDfe3rdTap tap3) {
		dfeTap3 = tap3;
	}

	@Override
	public void setDfe4thTap(ETransceiverDfe4thTap tap4) {
		dfeTap4 = tap4;
	}

	@Override
	public void setDfe5thTap(ETransceiverDfe5thTap tap5) {
		dfeTap5 = tap5;
	}

	/**
	 * Routes the value through annotateDate, so null clears the date and a non-null value is
	 * stored as a new Date that prints in the report pattern.
	 */
	@Override
	public void setDate(Date date) {
		this.date = annotateDate(date);
	}

}
