/*
 * Builds the choice lists for transmitter and receiver settings by asking a native rule checker
 * which values are legal and marking the rest. getComboBoxModel picks a stage from whichever of
 * vod, t1 and t0 is still null, reads data rate and termination from the channel, and pairs that
 * stage's rule names with a parameter array laid out per checker configuration. getRBCValues sends
 * each rule to the checker under a class-wide lock, parses the returned legal-value strings,
 * intersects them and sorts them by number. getComboBoxItems then wraps every index the channel
 * model holds and flags those missing from that set. Static maps translate between small integers
 * and the checker's symbolic names, in both directions.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

/**
 * Has only static members and keeps no per-call state; the static maps below are filled once at
 * class load and only read afterwards.
 */
class RuleBasedCheckerUtil {
	
	// channel type assumed for RBC calls
	private static String CHANNEL_TYPE = "REGULAR";
	
	// StratixIV GX/GT
	private static String[] TGX_VOD = { "CHECK_TX_PMA_VOD_SELECTION" };
	
	/**
	 * One stage can carry several rule names; getRBCValues asks the checker about each name and
	 * keeps only the values legal under all of them.
	 */
	private static String[] TGX_POSTTAP1 = {
	        "CHECK_TX_PMA_PREEMP_POSTTAP1_SETTINGS_RULE_1", "CHECK_TX_PMA_PREEMP_POSTTAP1_SETTINGS_RULE_2",
	        "CHECK_TX_PMA_PREEMP_POSTTAP1_SETTINGS_RULE_3" };
	
	private static String[] TGX_PRETAP = { "CHECK_TX_PMA_PREEMP_PRETAP_SETTINGS_RULE_1",
	        "CHECK_TX_PMA_PREEMP_PRETAP_SETTINGS_RULE_2", "CHECK_TX_PMA_PREEMP_PRETAP_SETTINGS_RULE_3" };
	
	private static String[] TGX_POSTTAP2 = { "CHECK_TX_PMA_PREEMP_POSTTAP2_SETTINGS_RULE_1",
	        "CHECK_TX_PMA_PREEMP_POSTTAP2_SETTINGS_RULE_2", "CHECK_TX_PMA_PREEMP_POSTTAP2_SETTINGS_RULE_3" };
	
	// StratixV GX
	private static String[] STRATIXV_VOD = { "CHECK_PM_TX_VOD_SWITCHING_CTRL_MAIN_TAP" };
	
	private static String[] STRATIXV_POSTTAP1 = { "CHECK_PM_TX_PRE_EMP_SWITCHING_CTRL_1ST_POST_TAP" };
	
	private static String[] STRATIXV_PRETAP = { "CHECK_PM_TX_PRE_EMP_SWITCHING_CTRL_PRE_TAP" };
	
	private static String[] STRATIXV_POSTTAP2 = { "CHECK_PM_TX_PRE_EMP_SWITCHING_CTRL_2ND_POST_TAP" };
	
	// ArriaV GX/GT
	private static String[] ARRIAV_VOD = STRATIXV_VOD;
	
	/**
	 * Like the VOD alias above, this refers to the same array object as the other configuration's
	 * post-tap rule, so both configurations share one rule set.
	 */
	private static String[] ARRIAV_POSTTAP1 = STRATIXV_POSTTAP1;
	
	// StratixV GT
	
	private static String[] STRATIXV_GT_VOD = { "CHECK_PM_TX_ATT_VOD_SWITCHING_CTRL_MAIN_TAP" };
	
	private static String[] STRATIXV_GT_POSTTAP1 = { "CHECK_PM_TX_ATT_PRE_EMP_CTRL_POST_TAP_LEVEL" };
	
	private static String[] STRATIXV_GT_PRETAP = { "CHECK_PM_TX_ATT_PRE_EMP_SWITCHING_CTRL_PRE_TAP" };
	
	/**
	 * Single rule names picked by index in the three switch-rule getters: four main-driver
	 * switches, then two each for post-tap and pre-tap.
	 */
	private static String STRATIXV_GT_VOD_SWITCH_0 = "CHECK_PM_TX_ATT_MAIN_DRIVER_SWITCH_EN_0";
	
	private static String STRATIXV_GT_VOD_SWITCH_1 = "CHECK_PM_TX_ATT_MAIN_DRIVER_SWITCH_EN_1";
	
	private static String STRATIXV_GT_VOD_SWITCH_2 = "CHECK_PM_TX_ATT_MAIN_DRIVER_SWITCH_EN_2";
	
	private static String STRATIXV_GT_VOD_SWITCH_3 = "CHECK_PM_TX_ATT_MAIN_DRIVER_SWITCH_EN_3";
	
	private static String STRATIXV_GT_POSTTAP1_SWITCH_0 = "CHECK_PM_TX_ATT_POST_DRIVER_SWITCH_EN_0";
	
	private static String STRATIXV_GT_POSTTAP1_SWITCH_1 = "CHECK_PM_TX_ATT_POST_DRIVER_SWITCH_EN_1";
	
	private static String STRATIXV_GT_PRETAP_SWITCH_0 = "CHECK_PM_TX_ATT_PRE_DRIVER_SWITCH_EN_0";
	
	private static String STRATIXV_GT_PRETAP_SWITCH_1 = "CHECK_PM_TX_ATT_PRE_DRIVER_SWITCH_EN_1";
	
	// Common methods
	
	/**
	 * returns an integer list of legal values describe by a legal values string
	 * (takes care of ranges)
	 */
	public static List<String> parseLegalValuesString(String legalValues) throws DataFormatException {
		// Legal values arrive as '|'-separated tokens, each a single value or an inclusive 'a..b'
		// range; for example '0..2|vod_8ma' yields 0, 1, 2, 4.
		StringTokenizer tokens = new StringTokenizer(legalValues, "|");
		ArrayList<String> ret = new ArrayList<String>();
		
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			
			// A single token may be a number or a symbolic name; convertRbcValueToInteger maps
			// names such as fir_pre_p4ma to '2' and throws a RuntimeException, not a
			// DataFormatException, for an unknown name.
			if (token.contains("..") == false) {
				ret.add(convertRbcValueToInteger(token).toString());
			}
			else {
				// StringTokenizer treats '..' as a set of delimiter characters, so each dot splits
				// and the empty piece between the two dots is skipped; '3..7' gives '3' and '7'.
				StringTokenizer rangeTokens = new StringTokenizer(token, "..");
				String begin_str = rangeTokens.nextToken();
				String end_str = rangeTokens.nextToken();
				// Only non-negative decimal bounds pass containsOnlyNumbers, so '-2..2' or a token
				// with three parts is rejected.
				if (rangeTokens.hasMoreTokens() || !containsOnlyNumbers(begin_str) || !containsOnlyNumbers(end_str))
					throw new DataFormatException("Interal Error: Unsupported range format");
				
				int begin = Integer.parseInt(begin_str);
				int end = Integer.parseInt(end_str);
				// Bounds must rise strictly: '4..4' and '5..2' both throw, while '2..4' expands to
				// 2, 3, 4 with both ends included.
				if (begin < end) {
					for (int i = begin; i <= end; i++)
						ret.add(Integer.toString(i));
				}
				else
					throw new DataFormatException("Interal Error: Unsupported range format");
			}
		}
		
		return ret;
	}
	
	/**
	 * get a list containing the values present in both lists
	 */
	public static List<String> intersectLegalValues(List<String> l1, List<String> l2) {
		// Returns null when either input is null; getComboBoxItems treats a null list as marking
		// nothing invalid.
		ArrayList<String> ret = null;
		
		if (l1 != null && l2 != null) {
			ret = new ArrayList<String>();
			
			// Keeps l1's order and any repeats in l1, testing each element against l2 by exact
			// string equality, so '01' and '1' differ; [1,2,3] with [3,1] gives [1,3]. Cost is the
			// size of l1 times the size of l2.
			Iterator<String> l1_iter = l1.iterator();
			while (l1_iter.hasNext()) {
				boolean is_common = false;
				
				String l1_base = l1_iter.next();
				Iterator<String> l2_iter = l2.iterator();
				while (l2_iter.hasNext() && !is_common) {
					String l2_cur = l2_iter.next();
					if (l1_base.compareTo(l2_cur) == 0) {
						is_common = true;
					}
				}
				
				if (is_common)
					ret.add(l1_base);
			}
		}
		
		return ret;
	}
	
	/**
	 * get a list containing the values present in either list. Where numeric
	 * values are evaluated by their actual VALUES
	 */
	public static List<String> unionLegalValuesInTwoOderedListByIntValue(List<String> l1, List<String> l2)
	        throws DataFormatException {
		// Null only when both inputs are null; when just one is null the other is copied without
		// any order check.
		ArrayList<String> ret = null;
		
		if (l1 != null || l2 != null) {
			ret = new ArrayList<String>();
			if (l1 == null) {
				ret.addAll(l2);
			}
			else if (l2 == null) {
				ret.addAll(l1);
			}
			else {
				// Merges two lists already in ascending numeric order, emitting the smaller head
				// each step; cur_val holds the last emitted value, so any step downward throws.
				// [1,3,5] with [2,3] yields [1,2,3,5].
				int cur_val = Integer.MIN_VALUE;
				int next_val;
				Iterator<String> l1_iter = l1.iterator();
				Iterator<String> l2_iter = l2.iterator();
				String l1_base = l1_iter.hasNext() ? l1_iter.next() : null;
				String l2_base = l2_iter.hasNext() ? l2_iter.next() : null;
				
				while (l1_base != null || l2_base != null) {
					if (l2_base == null) {
						next_val = Integer.parseInt(l1_base);
						if (next_val < cur_val)
							throw new DataFormatException("Input lists are not ordered as expected.");
						cur_val = next_val;
						ret.add(l1_base);
						l1_base = l1_iter.hasNext() ? l1_iter.next() : null;
					}
					else if (l1_base == null) {
						next_val = Integer.parseInt(l2_base);
						if (next_val < cur_val)
							throw new DataFormatException("Input lists are not ordered as expected.");
						cur_val = next_val;
						ret.add(l2_base);
						l2_base = (l2_iter.hasNext() ? l2_iter.next() : null);
					}
					else {
						// Heads that are equal as strings are emitted once and both lists advance,
						// which drops the second 3 in the example above.
						if (l1_base.compareTo(l2_base) == 0) {
							next_val = Integer.parseInt(l1_base);
							if (next_val < cur_val)
								throw new DataFormatException("Input lists are not ordered as expected.");
							cur_val = next_val;
							ret.add(l1_base);
							l1_base = l1_iter.hasNext() ? l1_iter.next() : null;
							l2_base = l2_iter.hasNext() ? l2_iter.next() : null;
						}
						else {
							// Heads with the same number but different spelling, such as '03' and
							// '3', take the else branch, so l2's head is emitted first and both
							// spellings end up in the result.
							if (Integer.parseInt(l1_base) < Integer.parseInt(l2_base)) {
								next_val = Integer.parseInt(l1_base);
								if (next_val < cur_val)
									throw new DataFormatException("Input lists are not ordered as expected.");
								cur_val = next_val;
								ret.add(l1_base);
								l1_base = l1_iter.hasNext() ? l1_iter.next() : null;
							}
							else {
								next_val = Integer.parseInt(l2_base);
								if (next_val < cur_val)
									throw new DataFormatException("Input lists are not ordered as expected.");
								cur_val = next_val;
								ret.add(l2_base);
								l2_base = l2_iter.hasNext() ? l2_iter.next() : null;
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * private utilities for parsing legal value strings
	 */
	private static boolean containsOnlyNumbers(String str) {
		
		// It can't contain only numbers if it's null or empty...
		if (str == null || str.length() == 0)
			return false;
		
		// A leading plus or minus sign, a space or a dot fails this test.
		for (int i = 0; i < str.length(); i++) {
			
			// If we find a non-digit character we return false.
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		
		return true;
	}
	
	// RBC defines packaged here
	public static String getChannelType() {
		return CHANNEL_TYPE;
	}
	
	/**
	 * Returns null when there is no transmitter or custom block, or when any exception is raised;
	 * otherwise the rate's String.valueOf text followed by ' MBps'.
	 */
	public static String getDataRate(ITransceiverChannelTX transmitter) {
		String dataRate = null;
		try {
			if (transmitter != null && transmitter.hasGXBCustom()) {
				dataRate = String.valueOf(transmitter.getGXBCustom().getDataRateInMbps()) + " MBps";
			}
		}
		catch (Exception e) {
		}
		
		return dataRate;
	}
	
	/**
	 * Every failure, including the TransceiverGeneralException from convertOCTFormat, is caught
	 * and gives null; getComboBoxModel then skips the checker and marks no value invalid.
	 */
	public static String getOct(ITransceiverChannelTX transmitter, TransmitterDeviceFamily transmitterFamily) {
		String oct = null;
		try {
			if (transmitter != null && transmitter.hasGXBCustom()) {
				oct = transmitter.getGXBCustom().getTxOct();
				oct = convertOCTFormat(oct, transmitterFamily);
			}
		}
		catch (Exception e) {
		}
		return oct;
	}
	
	/**
	 * The configuration's toString text is what the checker receives as its configuration
	 * argument.
	 */
	public static String getConfiguration(DeviceFamily deviceFamily) {
		return deviceFamily.getRbcConfiguration().toString();
	}
	
	/**
	 * Each rule getter covers four configurations; an unlisted one falls out of the switch to the
	 * RuntimeException below, and a null configuration throws NullPointerException at the switch
	 * itself.
	 */
	public static String[] getRuleVOD(TransmitterDeviceFamily txDeviceFamily) {
		switch (txDeviceFamily.getRbcConfiguration()) {
			case STRATIX_IV:
				return TGX_VOD;
			case STRATIX_V:
				return STRATIXV_VOD;
			case ARRIA_V:
				return ARRIAV_VOD;
			case STRATIX_V_GT:
				return STRATIXV_GT_VOD;
		}
		
		throw new RuntimeException("Can't get RBC VOD rule for device family: " + txDeviceFamily);
	}
	
	public static String[] getRulePostTap1(TransmitterDeviceFamily txDeviceFamily) {
		switch (txDeviceFamily.getRbcConfiguration()) {
			case STRATIX_IV:
				return TGX_POSTTAP1;
			case STRATIX_V:
				return STRATIXV_POSTTAP1;
			case ARRIA_V:
				return ARRIAV_POSTTAP1;
			case STRATIX_V_GT:
				return STRATIXV_GT_POSTTAP1;
		}
		
		throw new RuntimeException("Can't get RBC pre-emphasis 1st post-tap rule for device family: " + txDeviceFamily);
	}
	
	/**
	 * One configuration returns null here because it has no pre-tap rule; getComboBoxModel then
	 * builds that list without consulting the checker.
	 */
	public static String[] getRulePreTap(TransmitterDeviceFamily txDeviceFamily) {
		switch (txDeviceFamily.getRbcConfiguration()) {
			case STRATIX_IV:
				return TGX_PRETAP;
			case STRATIX_V:
				return STRATIXV_PRETAP;
			case ARRIA_V:
				return null;
			case STRATIX_V_GT:
				return STRATIXV_GT_PRETAP;
		}
		
		throw new RuntimeException("Can't get RBC pre-emphasis 1st post-tap rule for device family: " + txDeviceFamily);
	}
	
	/**
	 * Two configurations return null here, so their second post-tap list is never checked.
	 */
	public static String[] getRulePostTap2(TransmitterDeviceFamily txDeviceFamily) {
		switch (txDeviceFamily.getRbcConfiguration()) {
			case STRATIX_IV:
				return TGX_POSTTAP2;
			case STRATIX_V:
				return STRATIXV_POSTTAP2;
			case ARRIA_V:
				return null;
			case STRATIX_V_GT:
				return null;
		}
		
		throw new RuntimeException("Can't get RBC pre-emphasis 1st post-tap rule for device family: " + txDeviceFamily);
	}
	
	/**
	 * Only one configuration has switch rules; every other configuration, and any index outside 0
	 * to 3, throws.
	 */
	public static String getRuleVodSwitch(TransmitterDeviceFamily txDeviceFamily, int index) {
		
		switch (txDeviceFamily.getRbcConfiguration()) {
			case STRATIX_V_GT:
				switch (index) {
					case 0:
						return STRATIXV_GT_VOD_SWITCH_0;
					case 1:
						return STRATIXV_GT_VOD_SWITCH_1;
					case 2:
						return STRATIXV_GT_VOD_SWITCH_2;
					case 3:
						return STRATIXV_GT_VOD_SWITCH_3;
					default:
						throw new RuntimeException("Can't get RBC vod switch rule due to invalid index " + index);
				}
		}
		
		throw new RuntimeException("Can't get RBC vod switch rule for device family: " + txDeviceFamily);
	}
	
	/**
	 * As with the VOD switches, only one configuration is accepted, and indexes 0 and 1 are the
	 * only valid ones.
	 */
	public static String getRulePostTapSwitch(TransmitterDeviceFamily txDeviceFamily, int index) {
		
		switch (txDeviceFamily.getRbcConfiguration()) {
			case STRATIX_V_GT:
				switch (index) {
					case 0:
						return STRATIXV_GT_POSTTAP1_SWITCH_0;
					case 1:
						return STRATIXV_GT_POSTTAP1_SWITCH_1;
					default:
						throw new RuntimeException("Can't get RBC post tap switch rule due to invalid index " + index);
				}
		}
		
		throw new RuntimeException("Can't get RBC post tap switch rule for device family: " + txDeviceFamily);
	}
	
	public static String getRulePreTapSwitch(TransmitterDeviceFamily txDeviceFamily, int index) {
		
		switch (txDeviceFamily.getRbcConfiguration()) {
			case STRATIX_V_GT:
				switch (index) {
					case 0:
						return STRATIXV_GT_PRETAP_SWITCH_0;
					case 1:
						return STRATIXV_GT_PRETAP_SWITCH_1;
					default:
						throw new RuntimeException("Can't get RBC pre tap switch rule due to invalid index " + index);
				}
		}
		
		throw new RuntimeException("Can't get RBC pre tap switch rule for device family: " + txDeviceFamily);
	}
	
	/**
	 * The four overloads match the four stages by argument count; each returns the array passed
	 * unchanged, in this order, as paramValues to the checker along with that stage's rules. The
	 * first configuration pads its array with two empty strings.
	 */
	public static String[] getParamValues(TransmitterDeviceFamily deviceFamily, String channelType, String oct,
	        String dataRate) {
		switch (deviceFamily.getRbcConfiguration()) {
			case STRATIX_IV:
				return new String[] { deviceFamily.getRbcFamily(), oct, channelType, "", "" };
			case STRATIX_V:
				return new String[] { deviceFamily.getRbcFamily(), oct, dataRate };
			case ARRIA_V:
				return new String[] { deviceFamily.getRbcFamily(), dataRate };
			case STRATIX_V_GT:
				return new String[] { deviceFamily.getRbcFamily() };
		}
		
		throw new RuntimeException("Can't get RBC VOD param values for device family: " + deviceFamily);
	}
	
	/**
	 * For the configuration that takes symbolic inputs, vod is translated, for example '3' to
	 * 'vod_6ma'; a value outside '0' to '5' throws a RuntimeException.
	 */
	public static String[] getParamValues(TransmitterDeviceFamily deviceFamily, String channelType, String oct,
	        String dataRate, String vod) {
		switch (deviceFamily.getRbcConfiguration()) {
			case STRATIX_IV:
				return new String[] { deviceFamily.getRbcFamily(), oct, vod, channelType, "", "" };
			case STRATIX_V:
				return new String[] { deviceFamily.getRbcFamily(), oct, vod, dataRate };
			case ARRIA_V:
				return new String[] { deviceFamily.getRbcFamily(), vod, dataRate };
			case STRATIX_V_GT:
				return new String[] { deviceFamily.getRbcFamily(), convertIntegerToRbcVodValue(vod) };
		}
		
		throw new RuntimeException("Can't get RBC pre-emphasis 1st pos-tap param values for device family: "
		        + deviceFamily);
	}
	
	/**
	 * t1 goes through the post-tap map, so it must be '0' to '31'. A configuration without this
	 * stage gets an empty array, which is never sent because its pre-tap rules are null.
	 */
	public static String[] getParamValues(TransmitterDeviceFamily deviceFamily, String channelType, String oct,
	        String dataRate, String vod, String t1) {
		switch (deviceFamily.getRbcConfiguration()) {
			case STRATIX_IV:
				return new String[] { deviceFamily.getRbcFamily(), oct, vod, t1 };
			case STRATIX_V:
				return new String[] { deviceFamily.getRbcFamily(), oct, vod, t1, dataRate };
			case ARRIA_V:
				return new String[] {};
			case STRATIX_V_GT:
				return new String[] { deviceFamily.getRbcFamily(), convertIntegerToRbcVodValue(vod),
				        convertIntegerToRbcPostValue(t1) };
		}
		
		throw new RuntimeException("Can't get RBC pre-emphasis pre-tap param values for device family: " + deviceFamily);
	}
	
	/**
	 * The empty arrays here pair with the null second post-tap rules of those same two
	 * configurations.
	 */
	public static String[] getParamValues(TransmitterDeviceFamily deviceFamily, String channelType, String oct,
	        String dataRate, String vod, String t1, String t0) {
		switch (deviceFamily.getRbcConfiguration()) {
			case STRATIX_IV:
				return new String[] { deviceFamily.getRbcFamily(), oct, vod, t1, t0 };
			case STRATIX_V:
				return new String[] { deviceFamily.getRbcFamily(), oct, vod, t1, t0, dataRate };
			case ARRIA_V:
				return new String[] {};
			case STRATIX_V_GT:
				return new String[] {};
		}
		
		throw new RuntimeException("Can't get RBC pre-emphasis 2nd post-tap param values for device family: "
		        + deviceFamily);
	}
	
	/**
	 * Builds family, symbolic VOD and symbolic common mode; commonMode must be '0' to '7' and
	 * vodValue '0' to '5', or the map lookup throws a RuntimeException.
	 */
	public static String[] getVodSwitchParam(TransmitterDeviceFamily txDeviceFamily, String vodValue, String commonMode) {
		switch (txDeviceFamily.getRbcConfiguration()) {
			case STRATIX_V_GT:
				return new String[] { txDeviceFamily.getRbcFamily(), convertIntegerToRbcVodValue(vodValue),
				        convertIntegerToRbcCommonModeValue(commonMode) };
		}
		
		throw new RuntimeException("Can't get RBC VOD Switch rule for device family: " + txDeviceFamily);
	}
	
	public static String[] getPostTapSwitchParam(TransmitterDeviceFamily txDeviceFamily, String postTapValue,
	        String commonMode) {
		switch (txDeviceFamily.getRbcConfiguration()) {
			case STRATIX_V_GT:
				return new String[] { txDeviceFamily.getRbcFamily(), convertIntegerToRbcPostValue(postTapValue),
				        convertIntegerToRbcCommonModeValue(commonMode) };
		}
		
		throw new RuntimeException("Can't get RBC Post Tap Switch rule for device family: " + txDeviceFamily);
	}
	
	public static String[] getPreTapSwitchParam(TransmitterDeviceFamily txDeviceFamily, String preTapValue,
	        String commonMode) {
		switch (txDeviceFamily.getRbcConfiguration()) {
			case STRATIX_V_GT:
				return new String[] { txDeviceFamily.getRbcFamily(), convertIntegerToRbcPreValue(preTapValue),
				        convertIntegerToRbcCommonModeValue(commonMode) };
		}
		
		throw new RuntimeException("Can't get RBC Pre Tap Switch rule for device family: " + txDeviceFamily);
	}
	
	/**
	 * The stage is chosen by the first null among vod, t1 and t0, so a null vod selects the VOD
	 * stage even when t1 or t0 are set; with all three present the second post-tap stage is built.
	 */
	public static DefaultComboBoxModel getComboBoxModel(TransmitterDeviceFamily transmitterDevice,
	        ITransceiverChannelTX channelTx, String vod, String t1, String t0) {
		ComboBoxModel comboBoxModel = null;
		String[] paramValues = null;
		String[] rules = null;
		String configuration = getConfiguration(transmitterDevice);
		String channelType = getChannelType();
		String oct = getOct(channelTx, transmitterDevice);
		String dataRate = getDataRate(channelTx);
		
		if (vod == null) {
			paramValues = getParamValues(transmitterDevice, channelType, oct, dataRate);
			rules = getRuleVOD(transmitterDevice);
			comboBoxModel = new IndexComboBoxModel(channelTx.getTxVodctrlMax());
		}
		else if (t1 == null) {
			paramValues = getParamValues(transmitterDevice, channelType, oct, dataRate, vod);
			rules = getRulePostTap1(transmitterDevice);
			comboBoxModel = new IndexComboBoxModel(channelTx.getTxPreemph1tMax());
		}
		else if (t0 == null) {
			paramValues = getParamValues(transmitterDevice, channelType, oct, dataRate, vod, t1);
			rules = getRulePreTap(transmitterDevice);
			// The pre-tap and second post-tap models receive the negated maximum and the maximum,
			// and getComboBoxItems checks each entry by its absolute value, so -3 is valid
			// whenever '3' is legal.
			comboBoxModel = new IndexComboBoxModel(-channelTx.getTxPreemphPreTapMax(), channelTx.getTxPreemphPreTapMax());
		}
		else {
			paramValues = getParamValues(transmitterDevice, channelType, oct, dataRate, vod, t1, t0);
			rules = getRulePostTap2(transmitterDevice);
			comboBoxModel = new IndexComboBoxModel(-channelTx.getTxPreemph2tMax(), channelTx.getTxPreemph2tMax());
		}
		
		// The checker is consulted only when the stage has rules, the termination string was found
		// and the family reports RBC support; otherwise rbcValues is null and every entry stays
		// unmarked.
		List<String> rbcValues = rules != null && oct != null && transmitterDevice.hasRBC() ? getRBCValues(rules,
		        configuration, paramValues) : null;
		Object[] returnValue = getComboBoxItems(rbcValues, comboBoxModel);
		return new DefaultComboBoxModel(returnValue);
		
	}
	
	public static DefaultComboBoxModel getComboBoxModel(ReceiverDeviceFamily receiverDevice,
	        ITransceiverChannelRX channelRx) {
		// The receiver path asks one DC-gain rule, with the family's toString text and the channel
		// type as its parameters.
		ComboBoxModel comboBoxModel = new IndexComboBoxModel(channelRx.getRxDCGainMax());
		List<String> rbcValues = null;
		String[] rules = { "CHECK_RX_PMA_EQ_DC_GAIN" };
		String configuration = getConfiguration(receiverDevice);
		String deviceFamily = receiverDevice.toString();
		String channelType = getChannelType();
		String[] paramValues = { deviceFamily, channelType };
		
		rbcValues = receiverDevice.hasRBC() ? getRBCValues(rules, configuration, paramValues) : null;
		// Each legal value is integer-divided by 3 before matching, so checker values 0, 3, 6
		// become 0, 1, 2, and 7 also becomes 2; a non-numeric entry throws NumberFormatException.
		for (int i = 0; rbcValues != null && i < rbcValues.size(); i++)
			rbcValues.set(i, String.valueOf(Integer.valueOf(rbcValues.get(i)) / 3));
		
		Object[] returnValue = getComboBoxItems(rbcValues, comboBoxModel);
		return new DefaultComboBoxModel(returnValue);
		
	}
	
	public static String convertOCTFormat(String value, DeviceFamily deviceFamily) throws TransceiverGeneralException {
		String ret = null;
		
		// Expects 'OCT_<n>_OHMS': 'OCT_100_OHMS' keeps '100', the text between index 4 and the
		// last '_OHMS', then wraps it in the family's prefix and suffix. Any other form throws,
		// and a null value throws NullPointerException.
		if (value.startsWith("OCT_") && value.endsWith("_OHMS")) {
			ret = value.substring(4, value.lastIndexOf("_OHMS"));
			ret = deviceFamily.getOctPrefix() + ret.toString() + deviceFamily.getOctSuffix();
		}
		
		// rather than returning null, throw an exception
		if (ret == null) {
			Utilities.logFine("failed termination string conversion");
			throw new TransceiverGeneralException("failed termination string conversion");
		}
		
		return ret;
	}
	
	/**
	 * Returns 1 when the checker's answer contains 'enable', 0 when it contains 'disable', and -1
	 * when the checker is bypassed or neither word appears; 'enable' is tested first.
	 */
	public static int getRBCSwitchValues(String rule, String configuration, String[] paramValues) {
		int ret = -1;
		if (!RuleBasedCheckerJniInterface.isRBCBypassed) {
			RuleBasedCheckerJniInterface rbc = new RuleBasedCheckerJniInterface();
			
			// Takes the same class-wide lock as getRBCValues, so the two methods never call the
			// checker at the same time.
			synchronized (RuleBasedCheckerUtil.class) {
				String value = rbc.get_legal_values(configuration, rule, paramValues);
				if (value.contains("enable"))
					ret = 1;
				else if (value.contains("disable"))
					ret = 0;
			}
			
		}
		return ret;
	}
	
	/**
	 * Returns null when the checker is bypassed or rules is empty; a rule whose answer fails to
	 * parse contributes null to the running set.
	 */
	public static List<String> getRBCValues(String[] rules, String configuration, String[] paramValues) {
		List<String> rbcValues = null;
		
		if (!RuleBasedCheckerJniInterface.isRBCBypassed) {
			RuleBasedCheckerJniInterface rbc = new RuleBasedCheckerJniInterface();
			List<String> curValues;
			for (String rule : rules) {
				String legalValues;
				
				// only one thread at a time calls the native checker
				synchronized (RuleBasedCheckerUtil.class) {
					legalValues = rbc.get_legal_values(configuration, rule, paramValues);
				}
				try {
					curValues = RuleBasedCheckerUtil.parseLegalValuesString(legalValues);
				}
				catch (DataFormatException e) {
					curValues = null;
				}
				
				// The first rule seeds the set and each later rule narrows it, so answers '0..4'
				// and '2..6' leave 2, 3, 4.
				rbcValues = (rbcValues == null) ? curValues : RuleBasedCheckerUtil.intersectLegalValues(rbcValues,
				        curValues);
			}
		} // end isRBCBypassed
		
		// The sort compares numbers, not text, so '10' comes after '9'.
		if (rbcValues != null)
			Collections.sort(rbcValues, new Comparator<String>() {
				
				@Override
				public int compare(String o1, String o2) {
					return Integer.valueOf(o1) - Integer.valueOf(o2);
				}
			});
		
		return rbcValues;
	}
	
	/**
	 * Wraps one index for the combo box; equals and hashCode use only the integer value and ignore
	 * the invalid flag.
	 */
	public static class RbcComboBoxValue {
		
		RbcComboBoxValue(int value) {
			this.value = value;
		}
		
		void markAsInvalid() {
			isInvalid = true;
		}
		
		final int value;
		
		boolean isInvalid = false;
		
		@Override
		public String toString() {
			// Invalid entries render as red italic HTML text, which Swing list cells show as a
			// styled label; valid entries show the bare number.
			if (isInvalid)
				return "<html><font color=red><i>" + value + "</font></i></html>";
			else
				return String.valueOf(value);
		}
		
		@Override
		public int hashCode() {
			return Integer.valueOf(value).hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			return getValue(obj) == value;
		}
		
		public static Integer getValue(Object obj) {
			if (!(obj instanceof RuleBasedCheckerUtil.RbcComboBoxValue))
				return 0;
			return ((RuleBasedCheckerUtil.RbcComboBoxValue) obj).value;
		}
	}
	
	/**
	 * Walks every element of the model, each of which must be an Integer or the cast fails, and
	 * marks an entry invalid when a legal list exists and lacks the entry's absolute value; with
	 * legal [0,2], entries -2, -1, 0 come out valid, invalid, valid.
	 */
	private static Object[] getComboBoxItems(List<String> rbcValues, ComboBoxModel comboBoxModel) {
		List<Object> returnValue = new ArrayList<Object>();
		for (int i = 0; i < comboBoxModel.getSize(); i++) {
			Integer value = (Integer) comboBoxModel.getElementAt(i);
			RbcComboBoxValue rbcValue = new RbcComboBoxValue(value);
			if (rbcValues != null && !(rbcValues.contains(String.valueOf(Math.abs(value))))) {
				rbcValue.markAsInvalid();
			}
			returnValue.add(rbcValue);
		}
		return returnValue.toArray();
	}
	
	/**
	 * Static fields initialize in textual order, so the four forward maps must stay above
	 * rbcValueToIntegerMap, whose builder reads them; moving it higher would fail class
	 * initialization with a NullPointerException.
	 */
	private static HashMap<String, String> integerToRbcVodValueMap = getIntegerToRbcVodMap();
	
	private static HashMap<String, String> integerToRbcPostValueMap = getIntegerToRbcPostMap();
	
	private static HashMap<String, String> integerToRbcPreValueMap = getIntegerToRbcPreMap();
	
	private static HashMap<String, String> integerToRbcCommonModeValueMap = getIntegerToRbcCommonModeMap();
	
	private static HashMap<String, String> rbcValueToIntegerMap = getRbcValuetoIntegerMap();
	
	/**
	 * A numeric string passes through unchanged, and the parse result is used only as a test;
	 * anything else is looked up by symbolic name, for example 'fir_post_p6ma' gives '3'.
	 */
	public static String convertRbcValueToInteger(String value) {
		try {
			Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			String converted = rbcValueToIntegerMap.get(value);
			if (converted == null) {
				throw new RuntimeException("Can't parse RBC value to integer: " + value);
			}
			value = converted;
		}
		return value;
	}
	
	/**
	 * Lookups match the exact string, so ' 2' or '02' miss and throw a RuntimeException.
	 */
	public static String convertIntegerToRbcVodValue(String value) {
		String converted = integerToRbcVodValueMap.get(value);
		if (converted == null) {
			throw new RuntimeException("Can't convert integer to RBC VOD value: " + value);
		}
		return converted;
	}
	
	public static String convertIntegerToRbcPostValue(String value) {
		String converted = integerToRbcPostValueMap.get(value);
		if (converted == null) {
			throw new RuntimeException("Can't convert integer to RBC pre-emphasis post-tap value: " + value);
		}
		return converted;
	}
	
	public static String convertIntegerToRbcPreValue(String value) {
		String converted = integerToRbcPreValueMap.get(value);
		if (converted == null) {
			throw new RuntimeException("Can't convert integer to RBC pre-empasis pre-tap value: " + value);
		}
		return converted;
	}
	
	public static String convertIntegerToRbcCommonModeValue(String value) {
		String converted = integerToRbcCommonModeValueMap.get(value);
		if (converted == null) {
			throw new RuntimeException("Can't convert integer to RBC Common Mode value: " + value);
		}
		return converted;
	}
	
	private static HashMap<String, String> getIntegerToRbcCommonModeMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", "volt_0P80V");
		map.put("1", "volt_0P75V");
		map.put("2", "volt_0P70V");
		map.put("3", "volt_0P65V");
		map.put("4", "volt_0P60V");
		map.put("5", "volt_0P55V");
		map.put("6", "volt_0P50V");
		map.put("7", "volt_0P35V");
		return map;
	}
	
	private static HashMap<String, String> getIntegerToRbcVodMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", "vod_0ma");
		map.put("1", "vod_2ma");
		map.put("2", "vod_4ma");
		map.put("3", "vod_6ma");
		map.put("4", "vod_8ma");
		map.put("5", "vod_10ma");
		return map;
	}
	
	private static HashMap<String, String> getIntegerToRbcPostMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", "fir_post_disabled");
		map.put("1", "fir_post_p2ma");
		map.put("2", "fir_post_p4ma");
		map.put("3", "fir_post_p6ma");
		map.put("4", "fir_post_p8ma");
		map.put("5", "fir_post_1p0ma");
		map.put("6", "fir_post_1p2ma");
		map.put("7", "fir_post_1p4ma");
		map.put("8", "fir_post_1p6ma");
		map.put("9", "fir_post_1p8ma");
		map.put("10", "fir_post_2p0ma");
		map.put("11", "fir_post_2p2ma");
		map.put("12", "fir_post_2p4ma");
		map.put("13", "fir_post_2p6ma");
		map.put("14", "fir_post_2p8ma");
		map.put("15", "fir_post_3p0ma");
		map.put("16", "fir_post_3p2ma");
		map.put("17", "fir_post_3p4ma");
		map.put("18", "fir_post_3p6ma");
		map.put("19", "fir_post_3p8ma");
		map.put("20", "fir_post_4p0ma");
		map.put("21", "fir_post_4p2ma");
		map.put("22", "fir_post_4p4ma");
		map.put("23", "fir_post_4p6ma");
		map.put("24", "fir_post_4p8ma");
		map.put("25", "fir_post_5p0ma");
		map.put("26", "fir_post_5p2ma");
		map.put("27", "fir_post_5p4ma");
		map.put("28", "fir_post_5p6ma");
		map.put("29", "fir_post_5p8ma");
		map.put("30", "fir_post_6p0ma");
		map.put("31", "fir_post_6p2ma");
		return map;
	}
	
	private static HashMap<String, String> getIntegerToRbcPreMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", "fir_pre_disabled");
		map.put("1", "fir_pre_p2ma");
		map.put("2", "fir_pre_p4ma");
		map.put("3", "fir_pre_p6ma");
		map.put("4", "fir_pre_p8ma");
		map.put("5", "fir_pre_1p0ma");
		map.put("6", "fir_pre_1p2ma");
		map.put("7", "fir_pre_1p4ma");
		map.put("8", "fir_pre_1p6ma");
		map.put("9", "fir_pre_1p8ma");
		map.put("10", "fir_pre_2p0ma");
		map.put("11", "fir_pre_2p2ma");
		map.put("12", "fir_pre_2p4ma");
		map.put("13", "fir_pre_2p6ma");
		map.put("14", "fir_pre_2p8ma");
		map.put("15", "fir_pre_3p0ma");
		map.put("16", "fir_pre_3p2ma");
		map.put("17", "fir_pre_3p4ma");
		map.put("18", "fir_pre_3p6ma");
		map.put("19", "fir_pre_3p8ma");
		map.put("20", "fir_pre_4p0ma");
		map.put("21", "fir_pre_4p2ma");
		map.put("22", "fir_pre_4p4ma");
		map.put("23", "fir_pre_4p6ma");
		map.put("24", "fir_pre_4p8ma");
		map.put("25", "fir_pre_5p0ma");
		map.put("26", "fir_pre_5p2ma");
		map.put("27", "fir_pre_5p4ma");
		map.put("28", "fir_pre_5p6ma");
		map.put("29", "fir_pre_5p8ma");
		map.put("30", "fir_pre_6p0ma");
		map.put("31", "fir_pre_6p2ma");
		return map;
	}
	
	/**
	 * A later put overwrites an earlier one, so a value shared between source maps would keep only
	 * its last key; the four tables use distinct prefixes, so each symbolic name maps back to a
	 * single integer.
	 */
	private static <K, V> void invertMap(HashMap<K, V> source, HashMap<V, K> destination) {
		for (K key : source.keySet())
			destination.put(source.get(key), key);
	}
	
	/**
	 * Merges all four inverted tables into one lookup, for example 'vod_6ma' to '3' and
	 * 'fir_pre_1p0ma' to '5'.
	 */
	private static HashMap<String, String> getRbcValuetoIntegerMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		invertMap(integerToRbcVodValueMap, map);
		invertMap(integerToRbcPostValueMap, map);
		invertMap(integerToRbcPreValueMap, map);
		invertMap(integerToRbcCommonModeValueMap, map);
		return map;
	}
}
