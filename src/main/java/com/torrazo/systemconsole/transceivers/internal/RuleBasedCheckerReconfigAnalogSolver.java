/*
 * Answers requests for transceiver analog settings from a cached tree of candidate values, built
 * once per combination of device families, configurations, channel type, OCT and data rate. The TX
 * subtree nests VOD, first post-tap, pre-tap and second post-tap values, filled from rule-check
 * queries or from fixed full ranges. The RX subtree holds flat value lists for DC gain, EQ control
 * and DFE taps one to five. Each solve call pairs the tree with an RX spec, a TX spec or both in a
 * SolverResult, which counts the selected combinations, builds sorted per-parameter lists of
 * selected values and hands out iterators that walk the tree by the same min, max and interval
 * rules. The iterator stops by comparing its index with that count, so the counting passes and the
 * walks must select the same values; the tree cache is static and shared by all instances.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.zip.DataFormatException;

/**
 *
 * This class handles solving of (a subset of) RBC checks.
 * External clients will make a request on parameter intervals (of type IRuleBasedCheckerReconfigAnalogSolverSpec) which
 * will be fufilled if an existing parameter combination could pass RBC.
 */

class RuleBasedCheckerReconfigAnalogSolver {

	/**
	 * Read only by initialize_dictionary_test; solving takes its channel type from
	 * RuleBasedCheckerUtil.getChannelType().
	 */
	final String CHANNEL_TYPE = "REGULAR";
	final String OCT = "OCT_100_OHMS";

	// Class variable
	private TransmitterDeviceFamily txDeviceFamily;
	private ReceiverDeviceFamily rxDeviceFamily;
	/**
	 * Set only for a side whose OCT is non-empty, then passed unchanged to the tree builders and
	 * into the cache key.
	 */
	private String txConfiguration;
	private String rxConfiguration;
	private String channelType;
	/**
	 * An empty OCT switches that side to the fixed-range tree with no rule queries; once the main
	 * constructor succeeds, each holds the given OCT or the empty string, never null.
	 */
	private String txOct;
	private String rxOct;
	/**
	 * Stays null when both OCT strings end up empty, because the constructor returns before
	 * setting it; channelType behaves the same way.
	 */
	private String dataRate;

	// Analog parameter limits
	private static int VOD_CTRL_MAX             = 63;
	private static int DC_GAIN_MAX              = 19;
	private static int EQ_CTRL_MAX              = 15;

	private static int PREEMPH_TAP0_MAX = 15;
	private static int PREEMPH_TAP1_MAX = 31;
	private static int PREEMPH_TAP2_MAX = 15;

	/**
	 * Static, so each construction that enables TX checking overwrites them for every instance; in
	 * this class only initialize_dictionary_test reads one of them (ruleVOD), since the TX tree
	 * builder fetches its own rule arrays.
	 */
	private static String[] ruleVOD = null;
	private static String[] rulePostTap1 = null;
	private static String[] rulePreTap   = null;
	private static String[] rulePostTap2 = null;

	/**
         * Purpose   : Constructor
         */


	@Deprecated	
	RuleBasedCheckerReconfigAnalogSolver (
		DeviceFamily deviceFamily,
		String oct
	)
	throws DataFormatException 
	{
		// Uses the one OCT for both the TX and RX side and passes no data rate.
		this(null, (ReceiverDeviceFamily) null, oct, oct, null);
	}

	/**
	 * Decides per side whether rule checking applies and prepares what getDictionaryTreeRoot needs
	 * later. A side keeps its OCT only if its family reports RBC support and the OCT is non-null;
	 * otherwise it gets the empty string, and the global bypass flag empties both. Channel type,
	 * data rate and configurations are set only when at least one side stays enabled.
	 */
	RuleBasedCheckerReconfigAnalogSolver (
		TransmitterDeviceFamily txDeviceFamily,
		ReceiverDeviceFamily rxDeviceFamily,
		String txOct,
		String rxOct,
		String dataRate
	)
	throws DataFormatException {

		// Both families are used later (hasRBC here, toString in the cache key), so a null family
		// is rejected at once with DataFormatException.
		if( txDeviceFamily == null || rxDeviceFamily == null ) {
			throw new DataFormatException("Unsupported device family.");
		}

		this.txDeviceFamily = txDeviceFamily;
		this.rxDeviceFamily = rxDeviceFamily;

		// A static flag on the JNI interface; when set, both trees of this solver are built from
		// fixed ranges and no rule queries run.
		if (RuleBasedCheckerJniInterface.isRBCBypassed) {
			this.rxOct = "";
			this.txOct = "";
		} else {
			// Allow txOct, rxOct to control whether to do tx or rx checking.
			if (this.txDeviceFamily.hasRBC() && txOct != null ) {
				this.txOct = txOct;
			} else {
				this.txOct = "";
			}
			if (this.rxDeviceFamily.hasRBC() && rxOct != null ) {
				this.rxOct = rxOct;
			} else {
				this.rxOct = "";
			}

			// With both sides disabled nothing more is needed, because the trees built without RBC
			// take no configuration, channel type or data rate.
			if( this.txOct.isEmpty() && this.rxOct.isEmpty() ) {
				return;
			}
				
			this.dataRate = dataRate;			
			channelType = RuleBasedCheckerUtil.getChannelType();

			// The rule arrays are static. Every construction with TX RBC replaces them for all
			// instances; the TX tree reads its own family's rules instead.
			if( !this.txOct.isEmpty() ) {
				// The configuration is fetched per family, so the TX and RX sides can use
				// different configurations.
				txConfiguration = RuleBasedCheckerUtil.getConfiguration(txDeviceFamily);
				ruleVOD = RuleBasedCheckerUtil.getRuleVOD(txDeviceFamily);
				rulePostTap1 = RuleBasedCheckerUtil.getRulePostTap1(txDeviceFamily);
				rulePreTap   = RuleBasedCheckerUtil.getRulePreTap(txDeviceFamily);
				rulePostTap2 = RuleBasedCheckerUtil.getRulePostTap2(txDeviceFamily);
			}

			if( !this.rxOct.isEmpty() ) {
				rxConfiguration = RuleBasedCheckerUtil.getConfiguration(rxDeviceFamily);
			}
		}

		return;
	}

	/**
	 * RX-only request: the result counts and iterates RX settings only, and its TX value lists
	 * stay null.
	 */
	IRuleBasedCheckerReconfigAnalogSolverResult solve(IRuleBasedCheckerReconfigAnalogRXSolverSpec spec) throws DataFormatException
	{
		return solve(spec, (IRuleBasedCheckerReconfigAnalogTXSolverSpec) null);
	}

	/**
	 * TX-only request: next() advances only the TX cursors, so the RX fields of each yielded
	 * setting are left as the settings object set them.
	 */
	IRuleBasedCheckerReconfigAnalogSolverResult solve(IRuleBasedCheckerReconfigAnalogTXSolverSpec spec) throws DataFormatException
	{
		return solve((IRuleBasedCheckerReconfigAnalogRXSolverSpec) null, spec);
	}	

	/**
	 * The same object serves as both views, so the result covers the cross product of the RX and
	 * TX selections and each yielded setting fills both sides.
	 */
	IRuleBasedCheckerReconfigAnalogSolverResult solve(IRuleBasedCheckerReconfigAnalogSolverSpec spec) throws DataFormatException {
		return solve((IRuleBasedCheckerReconfigAnalogRXSolverSpec)spec, (IRuleBasedCheckerReconfigAnalogTXSolverSpec)spec);
	}

	/**
	 * Each call builds a new SolverResult over the shared tree; the first call for a key builds
	 * that tree, which can run many rule queries, and later calls reuse it.
	 */
	private IRuleBasedCheckerReconfigAnalogSolverResult solve(IRuleBasedCheckerReconfigAnalogRXSolverSpec rxSpec, IRuleBasedCheckerReconfigAnalogTXSolverSpec txSpec) throws DataFormatException 
	{
		return new SolverResult(rxSpec, txSpec, ResultDictionary.getDictionaryTreeRoot(txDeviceFamily, rxDeviceFamily, txConfiguration, rxConfiguration, channelType, txOct, rxOct, dataRate));
	}		

	// Solver return object
	private static class SolverResult implements IRuleBasedCheckerReconfigAnalogSolverResult {

		private IRuleBasedCheckerReconfigAnalogRXSolverSpec rxSpec = null;
		private IRuleBasedCheckerReconfigAnalogTXSolverSpec txSpec = null;
		private ResultDictionaryTreeNode dictionaryTree = null;
		/**
		 * -1 marks the total as not yet computed; once computed, any value of zero or more is kept
		 * and returned by later calls.
		 */
		private int totalValidCombination = -1;
		/**
		 * Filled by the counting passes; each stays null until a pass runs for a side that has a
		 * spec.
		 */
		private List<Integer> validVODCtrl = null;
		private List<Integer> validPreemphPreTap = null;
		private List<Integer> validPreemph1stPostTap = null;
		private List<Integer> validPreemph2ndPostTap = null;
		private List<Integer> validDCGain = null;
		private List<Integer> validEQCtrl = null;
		private List<TransceiverDfe1stTap.ETransceiverDfe1stTap> validDfe1stTap = null;
		private List<TransceiverDfe2ndTap.ETransceiverDfe2ndTap> validDfe2ndTap = null;
		private List<TransceiverDfe3rdTap.ETransceiverDfe3rdTap> validDfe3rdTap = null;
		private List<TransceiverDfe4thTap.ETransceiverDfe4thTap> validDfe4thTap = null;
		private List<TransceiverDfe5thTap.ETransceiverDfe5thTap> validDfe5thTap = null;
		/**
		 * Set to true at the start of a counting pass, before the spec is checked, so a getter
		 * runs a pass only if neither it nor getTotalValidCombinations has run it yet.
		 */
		boolean isRXValidityListValid = false;
		boolean isTXValidityListValid = false;

		// Private iterator that is created to traverse the dictionary based on solver specs
		// This is necessary in order to support computation of total valid combination
		private static class SolverInterator implements Iterator<RuleBasedCheckerReconfigAnalogSettings>
		{

			/**
			 * The count from getTotalValidCombinations; hasNext relies on it alone, and next
			 * throws NoSuchElementException if the tree walk ends first.
			 */
			private int totalElements = 0;
			private int index = 0;

			private IRuleBasedCheckerReconfigAnalogRXSolverSpec rxSpec = null;
			private IRuleBasedCheckerReconfigAnalogTXSolverSpec txSpec = null;
			private ResultDictionaryTreeNode dictionaryTreeRoot = null;

			/**
			 * Cursors of an odometer over the TX subtree: vodNode is the slowest level and t2Node
			 * the fastest, and each deeper cursor is a child of the one above it. A null cursor
			 * means that level has not started or has run out.
			 */
			private ResultDictionaryTreeNode vodNode = null;
			private ResultDictionaryTreeNode t1Node = null;
			private ResultDictionaryTreeNode t0Node = null;
			private ResultDictionaryTreeNode t2Node = null;
			/**
			 * RX cursors, each walking one flat value list; nextRXSetting advances them as an
			 * odometer with dcgainNode slowest, then eqctrlNode, then DFE taps one to five, with
			 * tap five fastest.
			 */
			private ResultDictionaryTreeNode dcgainNode = null;
			private ResultDictionaryTreeNode eqctrlNode = null;
			private ResultDictionaryTreeNode dfe1stTapNode = null;
			private ResultDictionaryTreeNode dfe2ndTapNode = null;
			private ResultDictionaryTreeNode dfe3rdTapNode = null;
			private ResultDictionaryTreeNode dfe4thTapNode = null;
			private ResultDictionaryTreeNode dfe5thTapNode = null;

			/**
			 * A null vodNode means both not started and finished; this flag tells the two apart so
			 * that nextVodNode does not start again from the first VOD once the list is used up.
			 */
			private boolean isVODInterationEnded = false;

			SolverInterator(
				int totalElements,
				ResultDictionaryTreeNode dictionaryTreeRoot,
				IRuleBasedCheckerReconfigAnalogRXSolverSpec rxSpec,
				IRuleBasedCheckerReconfigAnalogTXSolverSpec txSpec
			)
			{
				this.totalElements = totalElements;
				this.rxSpec = rxSpec;
				this.txSpec = txSpec;
				this.dictionaryTreeRoot = dictionaryTreeRoot;
			}

			public boolean hasNext()
			{
				return index < totalElements;
			}

			/**
			 * Builds one setting per call. With one spec only that side advances; with both, the
			 * first call positions both sides and later calls advance RX, and when RX runs out
			 * they step TX once and restart RX. index grows only when a setting is returned.
			 */
			public RuleBasedCheckerReconfigAnalogSettings next()
			{
				RuleBasedCheckerReconfigAnalogSettings ret = new RuleBasedCheckerReconfigAnalogSettings();

				if( rxSpec != null && txSpec == null ) {				
					if( !nextRXSetting(ret) ) {
						throw new NoSuchElementException();
					}
				} else if( rxSpec == null && txSpec != null ) {
					if( !nextTXSetting(ret) ) {
						throw new NoSuchElementException();
					}
				} else if( rxSpec != null && txSpec != null ) {
					if( index == 0) {
						if( !nextRXSetting(ret) )  {
							throw new NoSuchElementException();
						}
						if( !nextTXSetting(ret) ){
							throw new NoSuchElementException();
						}
					} else {
						// A false return means RX is used up; nextRXSetting has then left
						// dcgainNode and eqctrlNode null, so the next nextRXSetting call restarts
						// RX from its first selected values.
						if( !nextRXSetting(ret) ) {
							if( !nextTXSetting(ret) ) {
								throw new NoSuchElementException();
							} else {
								if( !nextRXSetting(ret) ) {
									throw new NoSuchElementException();
								}
							}
						} else {
							// keep the current tx setting
							ret.vodCtrl = vodNode.value;
							ret.preemph1stPostTap = t1Node.value;
							ret.preemphPreTap = t0Node.value;
							ret.preEmph2ndPostTap = t2Node.value;
							ret.dfeTap1 = new TransceiverDfe1stTap(dfe1stTapNode.value).getValue();
							ret.dfeTap2 = new TransceiverDfe2ndTap(dfe2ndTapNode.value).getValue();
							ret.dfeTap3 = new TransceiverDfe3rdTap(dfe3rdTapNode.value).getValue();
							ret.dfeTap4 = new TransceiverDfe4thTap(dfe4thTapNode.value).getValue();
							ret.dfeTap5 = new TransceiverDfe5thTap(dfe5thTapNode.value).getValue();
						}
					}
				} else {
					// With neither spec the count is 0, so hasNext already reports false.
					throw new NoSuchElementException();
				}

				index++;
				return ret;
			}

			/**
			 * Steps the TX odometer by one leaf and copies the four cursor values; once the VOD
			 * level is used up it returns false and sets all four TX fields to Integer.MIN_VALUE.
			 */
			private boolean nextTXSetting(RuleBasedCheckerReconfigAnalogSettings setting) {

				boolean ret = false;

				// nextT2Node climbs to the pre-tap, first post-tap and VOD levels when one runs
				// out, so one call here moves to the next TX combination.
				nextT2Node();

				if( vodNode == null || t1Node == null || t0Node == null || t2Node == null ) {

					ret = false;
					// set all tx to invalid for now. (return setting with MIN_VALUE for tx)
					setting.vodCtrl = Integer.MIN_VALUE;
					setting.preemph1stPostTap = Integer.MIN_VALUE;
					setting.preemphPreTap = Integer.MIN_VALUE;
					setting.preEmph2ndPostTap = Integer.MIN_VALUE;

				} else {
					ret = true;
					setting.vodCtrl = vodNode.value;
					setting.preemph1stPostTap = t1Node.value;
					setting.preemphPreTap = t0Node.value;
					setting.preEmph2ndPostTap = t2Node.value;
				}

				return ret;
			}

			/**
			 * Moves vodNode to the next selected VOD or to null. The first node at or above min is
			 * taken, then every interval-th node in range, and any node equal to max. Example on
			 * 0..63 with min 0, max 10 and interval 3: successive calls give 0, 3, 6, 9, 10 and
			 * then null; counter is local, so each call counts from the node after the last one
			 * returned.
			 */
			private void nextVodNode() {

				int interval = txSpec.getVodCtrlInterval();
				int counter = 0;
				boolean first = false;

				if( vodNode == null ) {
					if( !isVODInterationEnded ) {
						// The TX subtree root is the dictionary root's first child, and its
						// children are the VOD nodes.
						vodNode = dictionaryTreeRoot.firstChild.firstChild;
						first = true;
					}
				} else {
					vodNode = vodNode.nextSibling;
				}

				while( vodNode != null )
				{
					// Setting counter to interval makes the break test below fire on this node at
					// once.
					if( vodNode.value == txSpec.getVodCtrlMin() || (first && vodNode.value >= txSpec.getVodCtrlMin())) {
						// skip count, include min, include max
						counter = interval;
						first = false;
					} else if( vodNode.value >= txSpec.getVodCtrlMin() && (txSpec.getVodCtrlMin() == Integer.MIN_VALUE || vodNode.value <= txSpec.getVodCtrlMax())) {
						// inside range. 
						counter++;
					}

					// A min of Integer.MIN_VALUE puts every node in range, as in the count; the
					// interval still applies.
					if( (counter >= interval 								// counter
						&& vodNode.value >= txSpec.getVodCtrlMin()   	// min
						&& (txSpec.getVodCtrlMin() == Integer.MIN_VALUE || vodNode.value <= txSpec.getVodCtrlMax()))	||	// max, unless no min
						vodNode.value == txSpec.getVodCtrlMax()
					) {
						break;
					}

					vodNode = vodNode.nextSibling;
				}

				if( vodNode == null ) {
					// Recorded so that later calls, which arrive with vodNode null, do not start
					// over.
					isVODInterationEnded = true;
				}
			}

			/**
			 * Moves t1Node to the next selected first post-tap under the current VOD, by the same
			 * rule as nextVodNode. When the current VOD has no more selected children it advances
			 * VOD and recurses into the new VOD's children, so a VOD with no selected child is
			 * skipped; t1Node ends null only when VOD runs out.
			 */
			private void nextT1Node() {

				int interval = txSpec.getPreEmph1stPostTapInterval();
				int counter = 0;
				boolean first = false;

				if( t1Node == null ) {
					// On the first call no VOD is chosen yet, so the VOD level is started here.
					if( vodNode == null ) {
						nextVodNode();
					}
					if( vodNode != null ) {
						t1Node = vodNode.firstChild;
						first = true;
					}
				} else {
					t1Node = t1Node.nextSibling;
				}

				while( t1Node != null )
				{
					if( t1Node.value == txSpec.getPreEmph1stPostTapMin() || (first && t1Node.value >= txSpec.getPreEmph1stPostTapMin())) {
						counter = interval;
						first = false;
					} else if( t1Node.value >= txSpec.getPreEmph1stPostTapMin() && (txSpec.getPreEmph1stPostTapMin() == Integer.MIN_VALUE || t1Node.value <= txSpec.getPreEmph1stPostTapMax())) {
						counter++;
					}

					if( (counter >= interval 
						&& t1Node.value >= txSpec.getPreEmph1stPostTapMin()   	
						&& (txSpec.getPreEmph1stPostTapMin() == Integer.MIN_VALUE || t1Node.value <= txSpec.getPreEmph1stPostTapMax()))	||	
						t1Node.value == txSpec.getPreEmph1stPostTapMax()
					) {
						break;
					}

					t1Node = t1Node.nextSibling;
				}

				if( t1Node == null ) {
					// The recursion goes one level deeper for each VOD in a row that has no
					// selected child.
					nextVodNode();
					if( vodNode != null ) {
						nextT1Node();
					}
				}
			}

			/**
			 * The same pattern one level down: the next selected pre-tap under the current first
			 * post-tap, advancing the first post-tap (and through it VOD) when the children run
			 * out.
			 */
			private void nextT0Node() {

				int interval = txSpec.getPreEmphPreTapInterval();
				int counter = 0;
				boolean first = false;

				if( t0Node == null ) {
					if( t1Node == null ) {
						nextT1Node();
					}
					if( t1Node != null ) {
						t0Node = t1Node.firstChild;
						first = true;
					}
				} else {
					t0Node = t0Node.nextSibling;
				}

				while( t0Node != null )
				{
					if( t0Node.value == txSpec.getPreEmphPreTapMin() || (first &&  t0Node.value >= txSpec.getPreEmphPreTapMin())) {
						counter = interval;
						first = false;
					} else if( t0Node.value >= txSpec.getPreEmphPreTapMin() && (txSpec.getPreEmphPreTapMin() == Integer.MIN_VALUE || t0Node.value <= txSpec.getPreEmphPreTapMax())) {
						counter++;
					}

					if( (counter >= interval 
						&& t0Node.value >= txSpec.getPreEmphPreTapMin()   	
						&& (txSpec.getPreEmphPreTapMin() == Integer.MIN_VALUE || t0Node.value <= txSpec.getPreEmphPreTapMax()))	||	
						t0Node.value == txSpec.getPreEmphPreTapMax()
					) {
						break;
					}

					t0Node = t0Node.nextSibling;
				}

				if( t0Node == null ) {
					nextT1Node();
					if( t1Node != null ) {
						nextT0Node();
					}
				}
			}

			/**
			 * Deepest TX level: the next selected second post-tap under the current pre-tap, with
			 * the same upward cascade. Returning with t2Node null means the whole TX walk is over.
			 */
			private void nextT2Node() {

				int interval = txSpec.getPreEmph2ndPostTapInterval();
				int counter = 0;
				boolean first = false;

				if( t2Node == null ) {
					if( t0Node == null ) {
						nextT0Node();
					}
					if( t0Node != null ) {
						t2Node = t0Node.firstChild;
						first = true;
					}
				} else {
					t2Node = t2Node.nextSibling;
				}

				while( t2Node != null )
				{
					if( t2Node.value == txSpec.getPreEmph2ndPostTapMin() || (first && t2Node.value >= txSpec.getPreEmph2ndPostTapMin())) {
						counter = interval;
						first = false;
					} else if( t2Node.value >= txSpec.getPreEmph2ndPostTapMin() && (txSpec.getPreEmph2ndPostTapMin() == Integer.MIN_VALUE || t2Node.value <= txSpec.getPreEmph2ndPostTapMax())) {
						counter++;
					}

					if( (counter >= interval 
						&& t2Node.value >= txSpec.getPreEmph2ndPostTapMin()   	
						&& (txSpec.getPreEmph2ndPostTapMin() == Integer.MIN_VALUE || t2Node.value <= txSpec.getPreEmph2ndPostTapMax()))	||	
						t2Node.value == txSpec.getPreEmph2ndPostTapMax()
					) {
						break;
					}

					t2Node = t2Node.nextSibling;
				}

				if( t2Node == null ) {
					nextT0Node();
					if( t0Node != null ) {
						nextT2Node();
					}
				}
			}

			/**
			 * Steps the RX odometer by one and writes the RX fields of setting; once every
			 * combination has been produced it returns false and marks those fields invalid.
			 */
			private boolean nextRXSetting(RuleBasedCheckerReconfigAnalogSettings setting) {

				boolean ret = false;

				// Both null means a first call or a restart after the walk ended; the
				// cross-product path in next() relies on this restart.
				if( dcgainNode == null && eqctrlNode == null ) {

					// first call: start every rx parameter at its first valid node

					dfe5thTapNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.nextSibling.nextSibling.nextSibling.firstChild;
					nextDfe5thTapNode();

					dfe4thTapNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.nextSibling.nextSibling.firstChild;
					nextDfe4thTapNode();

					dfe3rdTapNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.nextSibling.firstChild;
					nextDfe3rdTapNode();

					dfe2ndTapNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.firstChild;
					nextDfe2ndTapNode();

					dfe1stTapNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.nextSibling.firstChild;
					nextDfe1stTapNode();

					eqctrlNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.firstChild;
					nextEqctrlNode();

					dcgainNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.firstChild;
					// Each next*Node call moves forward from the given node to the first selected
					// one, so a list is positioned by assigning its head and then calling the
					// walk.
					nextDcgainNode();

				} else {

					// A negative tap one is emitted once, without sweeping taps two to five:
					// nulling the lower cursors forces tap one to advance on this call. This
					// matches the counting pass, which counts each negative tap one as a single
					// combination.
					if( dfe1stTapNode.value < 0 ) {
						dfe5thTapNode = null;
					} else {
						dfe5thTapNode = dfe5thTapNode.nextSibling;
						nextDfe5thTapNode();
					}

					// Carry: when a lower tap runs out the next higher one advances, and on the
					// way back each exhausted lower tap is reset to its first selected value.
					if( dfe5thTapNode == null ) {

						if( dfe1stTapNode.value < 0 ) {
							dfe4thTapNode = null;
						} else {
							dfe4thTapNode = dfe4thTapNode.nextSibling;
							nextDfe4thTapNode();
						}

						if( dfe4thTapNode == null ) {

							if( dfe1stTapNode.value < 0 ) {
								dfe3rdTapNode = null;
							} else {
								dfe3rdTapNode = dfe3rdTapNode.nextSibling;
								nextDfe3rdTapNode();
							}

							if( dfe3rdTapNode == null ) {

								if( dfe1stTapNode.value < 0 ) {
									dfe2ndTapNode = null;
								} else {
									dfe2ndTapNode = dfe2ndTapNode.nextSibling;
									nextDfe2ndTapNode();
								}

								if( dfe2ndTapNode == null ) {
									dfe1stTapNode = dfe1stTapNode.nextSibling;
									nextDfe1stTapNode();

									if( dfe1stTapNode == null ) {

										eqctrlNode = eqctrlNode.nextSibling;
										nextEqctrlNode();

										// EQ control wrapped, so DC gain advances and, if a DC
										// gain value remains, EQ control restarts; if DC gain is
										// also used up, both stay null and the RX walk ends.
										if( eqctrlNode == null ) {
											dcgainNode = dcgainNode.nextSibling;

											nextDcgainNode();
											if( dcgainNode != null ) {
												eqctrlNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.firstChild;
												nextEqctrlNode();
											}
										}

										// Reached after EQ control or DC gain moved, so tap one
										// starts again from its first selected value.
										if( eqctrlNode != null ) {
											// reset dfe
											dfe1stTapNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.nextSibling.firstChild;
											nextDfe1stTapNode();
										}
									}

									if( dfe1stTapNode != null ) {
										// reset dfe
										dfe2ndTapNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.firstChild;
										nextDfe2ndTapNode();
									}
								}

								if( dfe2ndTapNode != null ) {
									// reset dfe
									dfe3rdTapNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.nextSibling.firstChild;
									nextDfe3rdTapNode();
								}
							}

							if( dfe3rdTapNode != null ) {
								// reset dfe
								dfe4thTapNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.nextSibling.nextSibling.firstChild;
								nextDfe4thTapNode();
							}
						}

						if( dfe4thTapNode != null ) {
							// reset dfe
							dfe5thTapNode = dictionaryTreeRoot.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.nextSibling.nextSibling.nextSibling.firstChild;
							nextDfe5thTapNode();
						}
					}
				}

				// return setting only if all values are available
				if( dcgainNode != null && eqctrlNode != null ) {

					ret = true;
					setting.dcGain = dcgainNode.value;

					// convert to equalization mode if adative
					if( eqctrlNode.value < 0 ) {
						setting.equalizationMode = (ETransceiverEqualizationMode)ETransceiverEqualizationMode.getEnumValue(eqctrlNode.value);
						setting.eqCtrl = 0;
					} else {
						setting.equalizationMode = ETransceiverEqualizationMode.MANUAL;
						setting.eqCtrl = eqctrlNode.value;
					}

					setting.dfeTap1 = new TransceiverDfe1stTap(dfe1stTapNode.value).getValue();
					setting.dfeTap2 = new TransceiverDfe2ndTap(dfe2ndTapNode.value).getValue();
					setting.dfeTap3 = new TransceiverDfe3rdTap(dfe3rdTapNode.value).getValue();
					setting.dfeTap4 = new TransceiverDfe4thTap(dfe4thTapNode.value).getValue();
					setting.dfeTap5 = new TransceiverDfe5thTap(dfe5thTapNode.value).getValue();

				} else {

					ret = false;
					// set all entries to invalid
					setting.dcGain = Integer.MIN_VALUE;
					setting.eqCtrl = Integer.MIN_VALUE;

					setting.dfeTap1 = null;
					setting.dfeTap2 = null;
					setting.dfeTap3 = null;
					setting.dfeTap4 = null;
					setting.dfeTap5 = null;
				}

				return ret;
			}

			/**
			 * In adaptive mode only the node whose value equals the mode's integer code is
			 * selected; otherwise the min, max and interval rule applies. Example on 0..15 with
			 * min 2, max 9 and interval 4: calls give 2, 6, 9 and then null, because 13 fills the
			 * interval but lies above max.
			 */
			private void nextEqctrlNode() {

				if( !rxSpec.getEqualizationMode().isAdaptiveMode() ) {
				
					int interval = rxSpec.getEqCtrlInterval();
					int counter = 0;

					while( eqctrlNode != null )
					{
						// Unlike the TX walks there is no first flag here. The stride restarts
						// at a node equal to min or, without a min (Integer.MIN_VALUE), which
						// puts every node in range, at the first node.
						if( eqctrlNode.value == rxSpec.getEqCtrlMin() || (rxSpec.getEqCtrlMin() == Integer.MIN_VALUE && eqctrlNode == eqctrlNode.parent.firstChild) ) {
							counter = interval;
						} else if( eqctrlNode.value >= rxSpec.getEqCtrlMin()) {
							counter++;
						}

						if( (    counter >= interval
							  && eqctrlNode.value >= rxSpec.getEqCtrlMin()
							  && (rxSpec.getEqCtrlMin() == Integer.MIN_VALUE || eqctrlNode.value <= rxSpec.getEqCtrlMax())
							)
							||	
							eqctrlNode.value == rxSpec.getEqCtrlMax()
						) {
							break;
						}

						eqctrlNode = eqctrlNode.nextSibling;
					}
				
				} else {

					int equalizationMode = rxSpec.getEqualizationMode().toInt();

					// A later call continues from the next sibling and finds no further match
					// unless the code repeats in the list, which ends the EQ level.
					while( eqctrlNode != null  && eqctrlNode.value != equalizationMode )
					{
						eqctrlNode = eqctrlNode.nextSibling;
					}
				}
			}

			/**
			 * The same rule as the non-adaptive EQ walk, applied to the DC gain list.
			 */
			private void nextDcgainNode() {

				int interval = rxSpec.getDcGainInterval();
				int counter = 0;

				while( dcgainNode != null )
				{
					// Comparing with parent.firstChild detects the list head, which is how a
					// missing min (Integer.MIN_VALUE) starts the stride on the first node;
					// populateChilden sets parent on every value node.
					if( dcgainNode.value == rxSpec.getDcGainMin() || (rxSpec.getDcGainMin() == Integer.MIN_VALUE && dcgainNode == dcgainNode.parent.firstChild) ) {
						counter = interval;
					} else if( dcgainNode.value >= rxSpec.getDcGainMin()) {
						counter++;
					}

					if( (
						counter >= interval
						&& dcgainNode.value >= rxSpec.getDcGainMin()
						&& (rxSpec.getDcGainMin() == Integer.MIN_VALUE || dcgainNode.value <= rxSpec.getDcGainMax())
						)
						||	
						dcgainNode.value == rxSpec.getDcGainMax()
					) {
						break;
					}

					dcgainNode = dcgainNode.nextSibling;
				}
			}

			/**
			 * Advances dfe1stTapNode to the next selected tap-one node; counter is local, so each
			 * call counts from the node after the one returned before.
			 */
			private void nextDfe1stTapNode() {

				int interval = rxSpec.getDfe1stTapInterval();
				int counter = 0;

				while( dfe1stTapNode != null )
				{
					// A null min or a non-negative max sweeps tap1 like the other taps. A negative
					// max selects among the negative tap1 values by the two rules below.
					if( rxSpec.getDfe1stTapMin() == null || rxSpec.getDfe1stTapMax().toInt() >= 0 ) {

						// Normal sweep mode
						if( (rxSpec.getDfe1stTapMin() != null && dfe1stTapNode.value == rxSpec.getDfe1stTapMin().toInt()) || (rxSpec.getDfe1stTapMin() == null && dfe1stTapNode == dfe1stTapNode.parent.firstChild) ) {
							counter = interval;
						} else if( rxSpec.getDfe1stTapMin() == null || dfe1stTapNode.value >= rxSpec.getDfe1stTapMin().toInt()) {
							counter++;
						}
	
						if( (
							counter >= interval
							&& (rxSpec.getDfe1stTapMin() == null || (dfe1stTapNode.value >= rxSpec.getDfe1stTapMin().toInt()
							&& dfe1stTapNode.value <= rxSpec.getDfe1stTapMax().toInt()))
							)
							||	
							dfe1stTapNode.value == rxSpec.getDfe1stTapMax().toInt()
						) {
							break;
						}						
					} else {

						// negative max with min below it: keep the current node
						if( rxSpec.getDfe1stTapMin().toInt() < rxSpec.getDfe1stTapMax().toInt()) {
							counter = -1;
							break;
						}

						// otherwise stop at a node equal to min or max
						if( dfe1stTapNode.value == rxSpec.getDfe1stTapMin().toInt() || dfe1stTapNode.value == rxSpec.getDfe1stTapMax().toInt() ) {
							counter++;
						}

						if( rxSpec.getDfe1stTapMin() == null || 
							(counter > 0
							&& (dfe1stTapNode.value == rxSpec.getDfe1stTapMin().toInt() || dfe1stTapNode.value == rxSpec.getDfe1stTapMax().toInt())
							)
						) {
							break;
						}
					}

					dfe1stTapNode = dfe1stTapNode.nextSibling;
				}
			}

			/**
			 * Taps two to five share one rule: the list head (when min is null) or a node equal to
			 * min restarts the stride, later nodes grow it, and a node is taken when the stride is
			 * full and it lies in range (any node when min is null), or when it equals max.
			 */
			private void nextDfe2ndTapNode() {

				int interval = rxSpec.getDfe2ndTapInterval();
				int counter = 0;

				while( dfe2ndTapNode != null  )
				{
					if( (rxSpec.getDfe2ndTapMin() != null && dfe2ndTapNode.value == rxSpec.getDfe2ndTapMin().toInt()) || (rxSpec.getDfe2ndTapMin() == null && dfe2ndTapNode == dfe2ndTapNode.parent.firstChild) ) {
						counter = interval;
					} else if( rxSpec.getDfe2ndTapMin() == null || dfe2ndTapNode.value >= rxSpec.getDfe2ndTapMin().toInt()) {
						counter++;
					}

					if( (
						counter >= interval
						&& (rxSpec.getDfe2ndTapMin() == null || (dfe2ndTapNode.value >= rxSpec.getDfe2ndTapMin().toInt()
						&& dfe2ndTapNode.value <= rxSpec.getDfe2ndTapMax().toInt()))
						)
						||	
						dfe2ndTapNode.value == rxSpec.getDfe2ndTapMax().toInt()
					) {
						break;
					}

					dfe2ndTapNode = dfe2ndTapNode.nextSibling;
				}
			}

			private void nextDfe3rdTapNode() {

				int interval = rxSpec.getDfe3rdTapInterval();
				int counter = 0;

				while( dfe3rdTapNode != null )
				{
					if( (rxSpec.getDfe3rdTapMin() != null && dfe3rdTapNode.value == rxSpec.getDfe3rdTapMin().toInt()) || (rxSpec.getDfe3rdTapMin() == null && dfe3rdTapNode == dfe3rdTapNode.parent.firstChild) ) {
						counter = interval;
					} else if( rxSpec.getDfe3rdTapMin() == null || dfe3rdTapNode.value >= rxSpec.getDfe3rdTapMin().toInt()) {
						counter++;
					}

					if( (
						counter >= interval
						&& (rxSpec.getDfe3rdTapMin() == null || (dfe3rdTapNode.value >= rxSpec.getDfe3rdTapMin().toInt()
						&& dfe3rdTapNode.value <= rxSpec.getDfe3rdTapMax().toInt()))
						)
						||	
						dfe3rdTapNode.value == rxSpec.getDfe3rdTapMax().toInt()
					) {
						break;
					}

					dfe3rdTapNode = dfe3rdTapNode.nextSibling;
				}
			}

			private void nextDfe4thTapNode() {

				int interval = rxSpec.getDfe4thTapInterval();
				int counter = 0;

				while( dfe4thTapNode != null )
				{
					if( (rxSpec.getDfe4thTapMin() != null && dfe4thTapNode.value == rxSpec.getDfe4thTapMin().toInt()) || (rxSpec.getDfe4thTapMin() == null && dfe4thTapNode == dfe4thTapNode.parent.firstChild) ) {
						counter = interval;
					} else if( rxSpec.getDfe4thTapMin() == null || dfe4thTapNode.value >= rxSpec.getDfe4thTapMin().toInt()) {
						counter++;
					}

					if( (
						counter >= interval
						&& (rxSpec.getDfe4thTapMin() == null || (dfe4thTapNode.value >= rxSpec.getDfe4thTapMin().toInt()
						&& dfe4thTapNode.value <= rxSpec.getDfe4thTapMax().toInt()))
						)
						||	
						dfe4thTapNode.value == rxSpec.getDfe4thTapMax().toInt()
					) {
						break;
					}

					dfe4thTapNode = dfe4thTapNode.nextSibling;
				}
			}

			private void nextDfe5thTapNode() {

				int interval = rxSpec.getDfe5thTapInterval();

				int counter = 0;

				while( dfe5thTapNode != null )
				{
					if( (rxSpec.getDfe5thTapMin() != null && dfe5thTapNode.value == rxSpec.getDfe5thTapMin().toInt()) || (rxSpec.getDfe5thTapMin() == null && dfe5thTapNode == dfe5thTapNode.parent.firstChild) ) {
						counter = interval;
					} else	{
						counter++;
					}

					if( (
						counter >= interval
						&& (rxSpec.getDfe5thTapMin() == null || (dfe5thTapNode.value >= rxSpec.getDfe5thTapMin().toInt()
						&& dfe5thTapNode.value <= rxSpec.getDfe5thTapMax().toInt()))
						)
						||	
						dfe5thTapNode.value == rxSpec.getDfe5thTapMax().toInt()
					) {
						break;
					}

					dfe5thTapNode = dfe5thTapNode.nextSibling;
				}
			}

			//unsupported operation in solver
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		}


		SolverResult(IRuleBasedCheckerReconfigAnalogRXSolverSpec rxSpec, IRuleBasedCheckerReconfigAnalogTXSolverSpec txSpec, ResultDictionaryTreeNode dictionaryTree) {
			this.rxSpec = rxSpec;
			this.txSpec = txSpec;
			this.dictionaryTree = dictionaryTree;
		}

		/**
		 * Each iterator starts from the beginning of the tree, so a result can be iterated more
		 * than once; the count behind hasNext is computed on the first call and then reused.
		 */
		public Iterator<RuleBasedCheckerReconfigAnalogSettings> iterator() {
			return new SolverInterator(getTotalValidCombinations(), dictionaryTree, rxSpec, txSpec);
		}

		/**
		 * With both specs this is the product of the two counts, matching the cross-product walk;
		 * with one spec it is that side's count, and with neither it is 0, since the TX pass
		 * returns 0 without a spec. Example: 12 RX and 5 TX combinations give 60.
		 */
		public int getTotalValidCombinations() {

			int ret = totalValidCombination;

			if( totalValidCombination < 0 ) {

				int rxTotalValidCombination = getRXTotalValidCombinations();
				int txTotalValidCombination = getTXTotalValidCombinations();

				if( rxSpec != null && txSpec != null ) {
					ret = rxTotalValidCombination*txTotalValidCombination;
				} else {
					ret = (rxSpec != null) ? rxTotalValidCombination:txTotalValidCombination;
				}

				totalValidCombination = ret;
			}

			return ret;
		}

		/**
		 * Counts RX combinations and fills the RX value lists in one pass over each flat list.
		 * Each stride counter starts one below the interval, so the first in-range node is taken.
		 * The total is the product of the per-list counts, adjusted below for negative tap-one
		 * values; without an RX spec it returns 0.
		 */
		private int getRXTotalValidCombinations() {

			int ret = 0;

			isRXValidityListValid = true;

			if( rxSpec != null ) {

				ResultDictionaryTreeNode dcgainNode    = dictionaryTree.firstChild.nextSibling.firstChild.firstChild;
				ResultDictionaryTreeNode eqctrlNode    = dictionaryTree.firstChild.nextSibling.firstChild.nextSibling.firstChild;
				ResultDictionaryTreeNode dfe1stTapNode = dictionaryTree.firstChild.nextSibling.firstChild.nextSibling.nextSibling.firstChild;
				ResultDictionaryTreeNode dfe2ndTapNode = dictionaryTree.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.firstChild;
				ResultDictionaryTreeNode dfe3rdTapNode = dictionaryTree.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.nextSibling.firstChild;
				ResultDictionaryTreeNode dfe4thTapNode = dictionaryTree.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.nextSibling.nextSibling.firstChild;
				ResultDictionaryTreeNode dfe5thTapNode = dictionaryTree.firstChild.nextSibling.firstChild.nextSibling.nextSibling.nextSibling.nextSibling.nextSibling.nextSibling.firstChild;

				// every negative tap1 (off or a mode) is a special case: each counts as a single combination
				int dcgainValidCount = 0;
				int eqctrlValidCount = 0;
				int dfe1stTapValidCount = 0;
				int dfe2ndTapValidCount = 0;
				int dfe3rdTapValidCount = 0;
				int dfe4thTapValidCount = 0;
				int dfe5thTapValidCount = 0;

				int dfe1stTapNegativeCount = 0;  // -1 to -4

				validDCGain = new ArrayList<Integer>(DC_GAIN_MAX);
				int dcGainInterval = rxSpec.getDcGainInterval();
				// Starting at interval-1 makes the first in-range node reach the interval at once.
				// Example on 0..18 with min 4, max 12 and interval 5: 4, 9 and 12 (12 as max) are
				// selected, three values, the same ones the iterator yields.
				int dcGainCount = dcGainInterval-1;
				while( dcgainNode != null )
				{
					if	( 
							( rxSpec.getDcGainMin() == Integer.MIN_VALUE									||       				
							(dcgainNode.value >= rxSpec.getDcGainMin()	&&  dcgainNode.value <= rxSpec.getDcGainMax())  
							) 																				&&
							((++dcGainCount == dcGainInterval) 												||
							( dcgainNode.value == rxSpec.getDcGainMax()))
						)
					{
						dcgainValidCount++;
						validDCGain.add(dcgainNode.value);
						dcGainCount = 0;
					}

					dcgainNode = dcgainNode.nextSibling;
				}

				validEQCtrl = new ArrayList<Integer>(EQ_CTRL_MAX);
				// Adaptive mode contributes exactly one EQ value, its integer code, whatever the
				// tree holds.
				if( rxSpec.getEqualizationMode().isAdaptiveMode() ) {

					validEQCtrl.add(rxSpec.getEqualizationMode().toInt());
					eqctrlValidCount = 1;

				} else {

					int eqCtrlInterval = rxSpec.getEqCtrlInterval();
					int eqCtrlCount = eqCtrlInterval-1;
					while( eqctrlNode != null )
					{
						if	(
								( rxSpec.getEqCtrlMin() == Integer.MIN_VALUE                                    ||       				
									( eqctrlNode.value  >= rxSpec.getEqCtrlMin()  &&  eqctrlNode.value <= rxSpec.getEqCtrlMax() )	
								)																				&&
								((++eqCtrlCount == eqCtrlInterval) 												||
								( eqctrlNode.value == rxSpec.getEqCtrlMax()))
							)
						{
							eqctrlValidCount++;
							validEQCtrl.add(eqctrlNode.value);
							eqCtrlCount = 0;
						}

						eqctrlNode = eqctrlNode.nextSibling;
					}
				}

				validDfe1stTap = new ArrayList<TransceiverDfe1stTap.ETransceiverDfe1stTap>(TransceiverDfe1stTap.ETransceiverDfe1stTap.values().length);
				int dfe1stTapInterval = rxSpec.getDfe1stTapInterval();
				int dfe1stTapCount = dfe1stTapInterval-1;
				while( dfe1stTapNode != null )
				{
											// With a min, a node outside [min, max] is counted
											// only through the case below where both bounds are
											// negative, and is not added to validDfe1stTap;
											// in-range nodes, or all nodes when min is null,
											// follow the interval rule.
											if	( 
													rxSpec.getDfe1stTapMin() != null											&&       				
													( 
														   ( dfe1stTapNode.value < rxSpec.getDfe1stTapMin().toInt()) 			||
														   ( dfe1stTapNode.value > rxSpec.getDfe1stTapMax().toInt())
													) 																										
												)
												{
													// exception case
													if( rxSpec.getDfe1stTapMin().toInt() < 0 && rxSpec.getDfe1stTapMax().toInt() < 0 && 	
														(  ( dfe1stTapNode.value == rxSpec.getDfe1stTapMax().toInt() ) ||
														   ( dfe1stTapNode.value == rxSpec.getDfe1stTapMin().toInt())
													    ) 																							            	
													  ) 
													{
														dfe1stTapValidCount++;
														dfe1stTapNegativeCount++;
													}									
												}
												else if	(
															( ++dfe1stTapCount == dfe1stTapInterval )		        ||
															 ( dfe1stTapNode.value == rxSpec.getDfe1stTapMax().toInt())
														)
												{
													dfe1stTapValidCount++;
													validDfe1stTap.add(new TransceiverDfe1stTap(dfe1stTapNode.value).getValue());
													dfe1stTapCount = 0;		
												
													// exception case
													if( dfe1stTapNode.value < 0 ) {
														dfe1stTapNegativeCount++;
													}
												}

												dfe1stTapNode = dfe1stTapNode.nextSibling;
				}

				validDfe2ndTap = new ArrayList<TransceiverDfe2ndTap.ETransceiverDfe2ndTap>(TransceiverDfe2ndTap.ETransceiverDfe2ndTap.values().length);
				int dfe2ndTapInterval = rxSpec.getDfe2ndTapInterval();
				int dfe2ndTapCount = dfe2ndTapInterval-1;
				while( dfe2ndTapNode != null )
				{
					if	( 
						  ( rxSpec.getDfe2ndTapMin() == null                                                                      ||       				
						    ( dfe2ndTapNode.value    >= rxSpec.getDfe2ndTapMin().toInt()  &&  dfe2ndTapNode.value <= rxSpec.getDfe2ndTapMax().toInt())  
						  ) 																									  &&
						  ((++dfe2ndTapCount == dfe2ndTapInterval) 								                                   ||
						  ( dfe2ndTapNode.value == rxSpec.getDfe2ndTapMax().toInt()))
						)
					{
						dfe2ndTapValidCount++;
						validDfe2ndTap.add(new TransceiverDfe2ndTap(dfe2ndTapNode.value).getValue());
						dfe2ndTapCount = 0;
					}

					dfe2ndTapNode = dfe2ndTapNode.nextSibling;
				}

				validDfe3rdTap = new ArrayList<TransceiverDfe3rdTap.ETransceiverDfe3rdTap>(TransceiverDfe3rdTap.ETransceiverDfe3rdTap.values().length);
				int dfe3rdTapInterval = rxSpec.getDfe3rdTapInterval();
				int dfe3rdTapCount = dfe3rdTapInterval-1;
				while( dfe3rdTapNode != null )
				{
					if	( 
						  ( rxSpec.getDfe3rdTapMin() == null										  					||       				
						    ( dfe3rdTapNode.value    >= rxSpec.getDfe3rdTapMin().toInt()  &&  dfe3rdTapNode.value <= rxSpec.getDfe3rdTapMax().toInt())  
						  ) 																									  &&
						  ((++dfe3rdTapCount    == dfe3rdTapInterval) 												        ||
						  ( dfe3rdTapNode.value == rxSpec.getDfe3rdTapMax().toInt()))
						)
					{
						dfe3rdTapValidCount++;
						validDfe3rdTap.add(new TransceiverDfe3rdTap(dfe3rdTapNode.value).getValue());
						dfe3rdTapCount = 0;
					}

					dfe3rdTapNode = dfe3rdTapNode.nextSibling;
				}

				validDfe4thTap = new ArrayList<TransceiverDfe4thTap.ETransceiverDfe4thTap>(TransceiverDfe4thTap.ETransceiverDfe4thTap.values().length);
				int dfe4thTapInterval = rxSpec.getDfe4thTapInterval();
				int dfe4thTapCount = dfe4thTapInterval-1;
				while( dfe4thTapNode != null )
				{
					if	( 
						  ( rxSpec.getDfe4thTapMin() == null											   ||       				
						    ( dfe4thTapNode.value >= rxSpec.getDfe4thTapMin().toInt() &&  dfe4thTapNode.value <= rxSpec.getDfe4thTapMax().toInt() )  
						  ) 																										 &&
						  ((++dfe4thTapCount == dfe4thTapInterval) 									                                     ||
						  ( dfe4thTapNode.value == rxSpec.getDfe4thTapMax().toInt()))
						)
					{
						dfe4thTapValidCount++;
						validDfe4thTap.add(new TransceiverDfe4thTap(dfe4thTapNode.value).getValue());
						dfe4thTapCount = 0;
					}

					dfe4thTapNode = dfe4thTapNode.nextSibling;
				}

				validDfe5thTap = new ArrayList<TransceiverDfe5thTap.ETransceiverDfe5thTap>(TransceiverDfe5thTap.ETransceiverDfe5thTap.values().length);
				int dfe5thTapInterval = rxSpec.getDfe5thTapInterval();
				int dfe5thTapCount = dfe5thTapInterval-1;
				while( dfe5thTapNode != null )
				{
					if	( 
						  ( rxSpec.getDfe5thTapMin() == null										    	||       				
						    ( dfe5thTapNode.value >= rxSpec.getDfe5thTapMin().toInt()  &&  dfe5thTapNode.value <= rxSpec.getDfe5thTapMax().toInt() )  
						  ) 																										    &&
						  ((++dfe5thTapCount    == dfe5thTapInterval) 											  ||
						  ( dfe5thTapNode.value == rxSpec.getDfe5thTapMax().toInt()))
						)
					{
						dfe5thTapValidCount++;
						validDfe5thTap.add(new TransceiverDfe5thTap(dfe5thTapNode.value).getValue());
						dfe5thTapCount = 0;
					}

					dfe5thTapNode = dfe5thTapNode.nextSibling;
				}

				int specialCaseCount = dfe1stTapNegativeCount;

				if( specialCaseCount > 0 ) {

					// Each counted negative tap1 is one combination and is not multiplied by
					// taps 2-5. This matches the walk, which emits each negative tap1 once
					// without sweeping the lower taps. Example: tap1 count 4 with the off value
					// among them and taps 2-5 counting 2 each gives (4-1)*16 + 1 = 49.
					ret = ((dfe1stTapValidCount-specialCaseCount) * dfe2ndTapValidCount * dfe3rdTapValidCount * dfe4thTapValidCount * dfe5thTapValidCount) + specialCaseCount;

				} else {

					ret = dfe1stTapValidCount * dfe2ndTapValidCount * dfe3rdTapValidCount * dfe4thTapValidCount * dfe5thTapValidCount;
				}


				// When any DFE list selects nothing the product is 0, and the total falls back to
				// DC gain times EQ control. Example: 3 DC gain values and 1 EQ value with a DFE
				// count of 0 give 3.
				if( ret == 0) {
					ret = dcgainValidCount * eqctrlValidCount;
				} else {
					ret = ret * dcgainValidCount * eqctrlValidCount;
				}
			}

			return ret;
		}

		/**
		 * Counts TX combinations with loops nested like the tree (VOD, first post-tap, pre-tap,
		 * second post-tap), applying at each level the first, interval and max rule that the
		 * iterator's walks use, restarted for each parent. Each selected leaf adds one, and the
		 * iterator's count relies on this total. Values met in different branches are collected in
		 * TreeSets before being copied into the lists.
		 */
		private int getTXTotalValidCombinations() {

			int ret = 0;

			isTXValidityListValid = true;

			if( txSpec !=null ) {

				validVODCtrl = new ArrayList<Integer>(VOD_CTRL_MAX+1);
				validPreemph1stPostTap = new ArrayList<Integer>(PREEMPH_TAP1_MAX+1);
				validPreemphPreTap = new ArrayList<Integer>((PREEMPH_TAP0_MAX*2)+1);
				validPreemph2ndPostTap = new ArrayList<Integer>((PREEMPH_TAP2_MAX*2)+1);

				// Example: if VOD 5 allows first post-taps 0 and 1 and VOD 6 allows 0 and 2,
				// validPreemph1stPostTap becomes 0, 1, 2.
				TreeSet<Integer> validVODCtrlSet = new TreeSet<Integer>();
				TreeSet<Integer> validPreemph1stPostTapSet = new TreeSet<Integer>();
				TreeSet<Integer> validPreemphPreTapSet = new TreeSet<Integer>();
				TreeSet<Integer> validPreemph2ndPostTapSet = new TreeSet<Integer>();


				// get vod
				int vodInterval = txSpec.getVodCtrlInterval();
				int vodCount = 0; 
				boolean firstVod = true;
				for(
					ResultDictionaryTreeNode vodNode = dictionaryTree.firstChild.firstChild; 
					vodNode != null; 
					vodNode = vodNode.nextSibling
				) 
				{
					boolean isVodValid = false;
					if(
						  (txSpec.getVodCtrlMin() == Integer.MIN_VALUE ) ||
						  ( vodNode.value >= txSpec.getVodCtrlMin() && vodNode.value <= txSpec.getVodCtrlMax() )
						) 
					{
						isVodValid = true;
					} else {
						isVodValid = false;
					}

					if( isVodValid ) {
						// firstVod takes the first in-range node; after that vodCount counts up
						// from 0, so every interval-th in-range node is taken, and a node equal to
						// max is taken whatever the count. Example on 0..63 with min 0, max 10 and
						// interval 3: 0, 3, 6, 9, 10.
						if(
	 	                    (++vodCount == vodInterval ) ||
							( firstVod ) ||
							( vodNode.value == txSpec.getVodCtrlMax() )
						  ) 
						  {
						  	isVodValid = true;
						  	vodCount = 0;
						  	firstVod = false;	      
						  } else {
						  	isVodValid = false;
						  }				
					}

					if( isVodValid ) {
						validVODCtrlSet.add(vodNode.value);

						// get pretap1 (posttap1)
						int preEmph1stInterval = txSpec.getPreEmph1stPostTapInterval();
						int preEmph1stCount = 0;
						boolean preEmph1stCountFirst = true;					

						for(
							ResultDictionaryTreeNode t1Node = vodNode.firstChild;
							t1Node != null;
							t1Node = t1Node.nextSibling
						)
						{
							boolean isT1Valid = false;

							// Without a min every node is in range and max is not used as a bound,
							// as in the iterator's walks.
							if( txSpec.getPreEmph1stPostTapMin() == Integer.MIN_VALUE ||
								(
									( t1Node.value >= txSpec.getPreEmph1stPostTapMin() ) &&
									( t1Node.value <= txSpec.getPreEmph1stPostTapMax() )
								)
							  ) {

								isT1Valid = true;

							}

							if( isT1Valid ) {
								if(
									(++preEmph1stCount == preEmph1stInterval) ||
									(preEmph1stCountFirst) ||
									( t1Node.value == txSpec.getPreEmph1stPostTapMax() )
								  )
								{
									isT1Valid = true;
									preEmph1stCountFirst = false;
									preEmph1stCount = 0;
								} else {
									isT1Valid = false;
								} 
							}

							if( isT1Valid ) {

								validPreemph1stPostTapSet.add(t1Node.value);

								// get pretap (posttap0)
								int preEmphPreInterval = txSpec.getPreEmphPreTapInterval();
								int preEmphPreCount = 0;
								boolean preEmphPreCountFirst = true;
								for(
									ResultDictionaryTreeNode t0Node = t1Node.firstChild;
									t0Node != null;
									t0Node = t0Node.nextSibling
								)
								{
									boolean isT0Valid = false;

									if( txSpec.getPreEmphPreTapMin() == Integer.MIN_VALUE ||
										(
											( t0Node.value >= txSpec.getPreEmphPreTapMin() ) &&
											( t0Node.value <= txSpec.getPreEmphPreTapMax() )
										)
									  ) {

										isT0Valid = true;
									}

									if( isT0Valid ) {
										if(
											(++preEmphPreCount == preEmphPreInterval) ||
											(preEmphPreCountFirst) ||
											( t0Node.value == txSpec.getPreEmphPreTapMax() )
										  )
										{
											isT0Valid = true;
											preEmphPreCountFirst = false;
											preEmphPreCount = 0;
										} else {
											isT0Valid = false;
										}
									}

									if( isT0Valid ) {

										validPreemphPreTapSet.add(t0Node.value);

										// get posttap2
										int preEmph2ndInterval = txSpec.getPreEmph2ndPostTapInterval();
										int preEmph2ndCount = 0;
										boolean preEmph2ndCountFirst = true;
										for(
											ResultDictionaryTreeNode t2Node = t0Node.firstChild;
											t2Node != null;
											t2Node = t2Node.nextSibling
										)
										{
											boolean isT2Valid = false;

											if( txSpec.getPreEmph2ndPostTapMin() == Integer.MIN_VALUE ||
												(
													( t2Node.value >= txSpec.getPreEmph2ndPostTapMin() ) &&
													( t2Node.value <= txSpec.getPreEmph2ndPostTapMax() )
												)
											  ) {
												isT2Valid = true;
											}

											if( isT2Valid ) {							
												if(
													(++preEmph2ndCount == preEmph2ndInterval) ||
													(preEmph2ndCountFirst) ||
													( t2Node.value == txSpec.getPreEmph2ndPostTapMax() )
												  )
												{
													isT2Valid = true;
													preEmph2ndCountFirst = false;
													preEmph2ndCount = 0;
												} else {
													isT2Valid = false;
												}
											}

											// One leaf is one complete TX combination.
											if( isT2Valid ) {
												validPreemph2ndPostTapSet.add(t2Node.value);
												ret++;
											}
										}
									}
								}
							}
						}
					}
				}

				// TreeSet iteration is ascending, so each list ends up sorted and without repeats.
				Iterator<Integer> iter = validVODCtrlSet.iterator();
				while( iter.hasNext() ) {
					validVODCtrl.add(iter.next());
				}

				Iterator<Integer> iter1 = validPreemph1stPostTapSet.iterator();
				while( iter1.hasNext() ) {
					validPreemph1stPostTap.add(iter1.next());
				}

				Iterator<Integer> iter2 = validPreemphPreTapSet.iterator();
				while( iter2.hasNext() ) {
					validPreemphPreTap.add(iter2.next());
				}

				Iterator<Integer> iter3 = validPreemph2ndPostTapSet.iterator();
				while( iter3.hasNext() ) {
					validPreemph2ndPostTap.add(iter3.next());
				}
			}


			return ret;
		}

		/**
		 * Each getter runs the matching counting pass if it has not run yet; with no spec for that
		 * side the list stays null.
		 */
		public List<Integer> getValidDcGain() {
			if( !isRXValidityListValid ) 	getRXTotalValidCombinations();
			return validDCGain;
		}
		public List<Integer> getValidEqCtrl() {
			if( !isRXValidityListValid ) 	getRXTotalValidCombinations();
			return validEQCtrl;
		}
		public List<TransceiverDfe1stTap.ETransceiverDfe1stTap> getValidDfe1stTap() {
			if( !isRXValidityListValid ) 	getRXTotalValidCombinations();
			return validDfe1stTap;
		}
		public List<TransceiverDfe2ndTap.ETransceiverDfe2ndTap> getValidDfe2ndTap() {
			if( !isRXValidityListValid ) 	getRXTotalValidCombinations();
			return validDfe2ndTap;
		}
		public List<TransceiverDfe3rdTap.ETransceiverDfe3rdTap> getValidDfe3rdTap() {
			if( !isRXValidityListValid ) 	getRXTotalValidCombinations();
			return validDfe3rdTap;
		}
		public List<TransceiverDfe4thTap.ETransceiverDfe4thTap> getValidDfe4thTap() {
			if( !isRXValidityListValid ) 	getRXTotalValidCombinations();
			return validDfe4thTap;
		}
		public List<TransceiverDfe5thTap.ETransceiverDfe5thTap> getValidDfe5thTap() {
			if( !isRXValidityListValid ) 	getRXTotalValidCombinations();
			return validDfe5thTap;
		}

		public List<Integer> getValidPreEmph1stPostTap() {
			if( !isTXValidityListValid ) 	getTXTotalValidCombinations();
			return validPreemph1stPostTap;
		}

		public List<Integer> getValidPreEmph2ndPostTap() {
			if( !isTXValidityListValid ) 	getTXTotalValidCombinations();
			return validPreemph2ndPostTap;
		}

		public List<Integer> getValidPreEmphPreTap() {
			if( !isTXValidityListValid ) 	getTXTotalValidCombinations();
			return validPreemphPreTap;
		}

		public List<Integer> getValidVodCtrl() {
			if( !isTXValidityListValid ) 	getTXTotalValidCombinations();
			return validVODCtrl;
		}				
	}

	/**
	 * First-child, next-sibling tree: a node's children form a chain starting at firstChild. Value
	 * nodes carry a parameter value and point to their parent, while the structural nodes (roots
	 * and the RX parameter headers) keep value 0 and no parent.
	 */
	protected static class ResultDictionaryTreeNode {
		int value = 0;
		ResultDictionaryTreeNode nextSibling = null;
		ResultDictionaryTreeNode firstChild = null;
		ResultDictionaryTreeNode parent;

		ResultDictionaryTreeNode() {}
	}


	// cache of legal value trees, keyed by device families, configurations, channel type and oct
	private static class ResultDictionary {
		
		/**
		 * Both references are 0, so mirroring a value v yields -v and v; pre-tap values 0 and 2
		 * become nodes -2, 0, 2.
		 */
		private final static int STRATIXIV_PRETAP_MIDDLE_ZERO = 0;
		private final static int STRATIXIV_1ST_POSTTAP_MIDDLE_ZERO = 0;

		/**
		 * Shared by all solver instances and never cleared. Once a tree is built for a key, it is
		 * not rebuilt.
		 */
		static HashMap<String, ResultDictionaryTreeNode> treeMap = null;

		/**
		 * Returns the combined root for a key, building and caching it on first use. The root's
		 * firstChild is the TX subtree and that node's nextSibling the RX subtree; every path in
		 * SolverResult and its iterator depends on this layout.
		 */
		private static ResultDictionaryTreeNode getDictionaryTreeRoot(
			TransmitterDeviceFamily txDeviceFamily,
			ReceiverDeviceFamily rxDeviceFamily,
			String txConfiguration,
			String rxConfiguration, 
			String channelType, 
			String txOct,
			String rxOct,
			String dataRate
		)
		throws DataFormatException 
		{
			// The key includes dataRate, because the TX tree's RBC queries depend on it. A null
			// configuration, channel type or data rate is concatenated as "null".
			String key = txDeviceFamily.toString()+rxDeviceFamily.toString()+txConfiguration+rxConfiguration+channelType+txOct+rxOct+dataRate;

			if( treeMap == null ) {
				// A load factor of 3.0 lets the table hold three entries per bucket before it
				// grows.
				treeMap = new HashMap<String, ResultDictionaryTreeNode>(1, 3.0f);
			}

			ResultDictionaryTreeNode ret = treeMap.get(key);

			if( ret == null ) {

				ret = new ResultDictionaryTreeNode();
				ret.firstChild  = initializeTXDictionaryTree(txDeviceFamily, txConfiguration, channelType, txOct, dataRate);

				// The dictionaryTreeRoot.firstChild.nextSibling paths in SolverResult read the RX
				// subtree from this position.
				ret.firstChild.nextSibling = initializeRXDictionaryTree(rxDeviceFamily, rxConfiguration, channelType, rxOct);
				treeMap.put(key, ret);
			}

			return ret;
		}

		/**
		 * Chooses the fixed-range tree when the OCT is empty; otherwise DC gain comes from a rule
		 * query.
		 */
		private static ResultDictionaryTreeNode initializeRXDictionaryTree(
			ReceiverDeviceFamily deviceFamily,
			String configuration,
			String channelType, 
			String oct
		)
		throws DataFormatException			
		{
			ResultDictionaryTreeNode ret = null;

			if( oct.isEmpty() ) {
				ret = initializeRXDictionaryTreeWithoutRBC();
			} else {				
				ret = initializeRXDictionaryTreeWithRBC(deviceFamily, configuration, channelType);
			}

			return ret;
		}

		/**
		 * Same shape as the tree without RBC, but DC gain values come from a rule query and EQ
		 * control holds only 0..EQ_CTRL_MAX, with no adaptive mode codes. The DFE lists are the
		 * full enum ranges in both trees.
		 */
		private static ResultDictionaryTreeNode initializeRXDictionaryTreeWithRBC(ReceiverDeviceFamily deviceFamily, String configuration, String channelType)
		throws DataFormatException			
		{
			ResultDictionaryTreeNode root = new ResultDictionaryTreeNode();

			ResultDictionaryTreeNode dcgainParent  = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode eqctrlParent  = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode dfe1stTapParent = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode dfe2ndTapParent = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode dfe3rdTapParent = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode dfe4thTapParent = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode dfe5thTapParent = new ResultDictionaryTreeNode();

			root.firstChild = dcgainParent;
			dcgainParent.nextSibling = eqctrlParent;
			eqctrlParent.nextSibling = dfe1stTapParent;
			dfe1stTapParent.nextSibling = dfe2ndTapParent;
			dfe2ndTapParent.nextSibling = dfe3rdTapParent;
			dfe3rdTapParent.nextSibling = dfe4thTapParent;
			dfe4thTapParent.nextSibling = dfe5thTapParent;


			// The DC gain query is parameterized by the family name and channel type only.
			String[] paramValues = { deviceFamily.toString(), channelType };
			List<String> dcgainValues = RuleBasedCheckerUtil.getRBCValues(new String[] {"CHECK_RX_PMA_EQ_DC_GAIN"}, configuration, paramValues);
			populateChilden(dcgainParent, dcgainValues);
			for( ResultDictionaryTreeNode dcgainNode = dcgainParent.firstChild; dcgainNode != null; dcgainNode = dcgainNode.nextSibling ) {
				// Integer division truncates, so a returned 7 becomes 2.
				dcgainNode.value = dcgainNode.value/3; 
			}

			// eqctrl values 0..EQ_CTRL_MAX
			ArrayList<String> eqctrlValues = new ArrayList<String>();
			for( int value = 0; value <= EQ_CTRL_MAX; value++ ) {
				eqctrlValues.add(Integer.toString(value));
			}
			populateChilden(eqctrlParent, eqctrlValues);


			ArrayList<String> dfe1stTapValues = new ArrayList<String>();
			for( TransceiverDfe1stTap.ETransceiverDfe1stTap value: TransceiverDfe1stTap.ETransceiverDfe1stTap.values()) {
				dfe1stTapValues.add(Integer.toString(value.toInt()));
			}

			populateChilden(dfe1stTapParent, dfe1stTapValues);

			ArrayList<String> dfe2ndTapValues = new ArrayList<String>();
			for( TransceiverDfe2ndTap.ETransceiverDfe2ndTap value : TransceiverDfe2ndTap.ETransceiverDfe2ndTap.values()) {
				dfe2ndTapValues.add(Integer.toString(value.toInt()));
			}
			populateChilden(dfe2ndTapParent, dfe2ndTapValues);

			ArrayList<String> dfe3rdTapValues = new ArrayList<String>();
			for( TransceiverDfe3rdTap.ETransceiverDfe3rdTap value : TransceiverDfe3rdTap.ETransceiverDfe3rdTap.values()) {
				dfe3rdTapValues.add(Integer.toString(value.toInt()));
			}
			populateChilden(dfe3rdTapParent, dfe3rdTapValues);

			ArrayList<String> dfe4thTapValues = new ArrayList<String>();
			for( TransceiverDfe4thTap.ETransceiverDfe4thTap value : TransceiverDfe4thTap.ETransceiverDfe4thTap.values()) {
				dfe4thTapValues.add(Integer.toString(value.toInt()));
			}
			populateChilden(dfe4thTapParent, dfe4thTapValues);

			ArrayList<String> dfe5thTapValues = new ArrayList<String>();
			for( TransceiverDfe5thTap.ETransceiverDfe5thTap value : TransceiverDfe5thTap.ETransceiverDfe5thTap.values()) {
				dfe5thTapValues.add(Integer.toString(value.toInt()));
			}
			populateChilden(dfe5thTapParent, dfe5thTapValues);

			
			return root;										
		}



		private static ResultDictionaryTreeNode initializeTXDictionaryTree(
			TransmitterDeviceFamily deviceFamily,
			String configuration, 
			String channelType, 
			String oct, 
			String dataRate
		) throws DataFormatException 
		{
			ResultDictionaryTreeNode ret = null;

			if( oct.isEmpty() ) {
				ret = initializeTXDictionaryTreeWithoutRBC();
			} else {
				ret = initializeTXDictionaryTreeWithRBC(deviceFamily, configuration, channelType, oct, dataRate);				
			}

			return ret;
		}



		/**
		 * Builds the TX subtree level by level with one rule query per parent: VOD values from the
		 * base parameters, then for each VOD its first post-taps, for each of those the pre-taps,
		 * and for each pre-tap node the second post-taps, each query adding the values chosen
		 * above it. Pre-tap and second post-tap lists are mirrored around zero, and a missing rule
		 * array puts a single 0 at that level.
		 */
		private static ResultDictionaryTreeNode initializeTXDictionaryTreeWithRBC(
			TransmitterDeviceFamily deviceFamily, 
			String configuration, 
			String channelType, 
			String oct, 
			String dataRate
		) throws DataFormatException 
		{
			ResultDictionaryTreeNode root = new ResultDictionaryTreeNode();

			// The rules of the family this tree is built for, not those of the solver constructed last.
			String[] ruleVOD = RuleBasedCheckerUtil.getRuleVOD(deviceFamily);
			String[] rulePostTap1 = RuleBasedCheckerUtil.getRulePostTap1(deviceFamily);
			String[] rulePreTap   = RuleBasedCheckerUtil.getRulePreTap(deviceFamily);
			String[] rulePostTap2 = RuleBasedCheckerUtil.getRulePostTap2(deviceFamily);

			String[] paramValues = RuleBasedCheckerUtil.getParamValues(deviceFamily, channelType, oct, dataRate);
			List<String> vodValues = RuleBasedCheckerUtil.getRBCValues(ruleVOD, configuration, paramValues);
			populateChilden(root, vodValues);

			// populateChilden keeps list order, so this cursor and vod_iter advance in lockstep
			// and each query uses the VOD of the node being filled.
			ResultDictionaryTreeNode currentVODParent = root.firstChild;
			Iterator<String> vod_iter = vodValues.iterator();
			while( vod_iter.hasNext() ) {
				String vod = vod_iter.next();
				paramValues = RuleBasedCheckerUtil.getParamValues(deviceFamily, channelType, oct, dataRate, vod);

				List<String> t1Values = RuleBasedCheckerUtil.getRBCValues(rulePostTap1, configuration, paramValues);
				populateChilden(currentVODParent, t1Values);

				ResultDictionaryTreeNode currentT1Parent = currentVODParent.firstChild;

				Iterator<String> t1_iter = t1Values.iterator();
				while( t1_iter.hasNext() ) {

					String t1 = t1_iter.next();

					// use zero as reference
					if( rulePreTap == null ) {

						// Mirroring the list "0" gives one node 0, since the positive pass skips
						// zero.
						populateChilden(currentT1Parent, Arrays.asList("0"), STRATIXIV_PRETAP_MIDDLE_ZERO);

					} else {

						paramValues = RuleBasedCheckerUtil.getParamValues(deviceFamily, channelType, oct, dataRate, vod, t1);
						List<String> t0Values = RuleBasedCheckerUtil.getRBCValues(rulePreTap, configuration, paramValues);
						populateChilden(currentT1Parent, t0Values, STRATIXIV_PRETAP_MIDDLE_ZERO);
					}

					ResultDictionaryTreeNode currentT0Parent = currentT1Parent.firstChild;

					// Iterates the created nodes rather than the query result, so mirrored
					// negative pre-taps get children too.
					while( currentT0Parent != null ) {

						// Queries use the magnitude, so nodes -3 and 3 both query with "3" and get
						// the same second post-tap children.
						String t0 = Integer.toString(Math.abs((currentT0Parent.value-STRATIXIV_PRETAP_MIDDLE_ZERO)));

						if( rulePostTap2 == null ) {

							// use zero as reference
							populateChilden(currentT0Parent, Arrays.asList("0"), STRATIXIV_1ST_POSTTAP_MIDDLE_ZERO);

						} else {

							paramValues = RuleBasedCheckerUtil.getParamValues(deviceFamily, channelType, oct, dataRate, vod, t1, t0);
							List<String> t2Values = RuleBasedCheckerUtil.getRBCValues(rulePostTap2, configuration, paramValues);
							populateChilden(currentT0Parent, t2Values, STRATIXIV_1ST_POSTTAP_MIDDLE_ZERO);
						}

						currentT0Parent = currentT0Parent.nextSibling;
					}

					currentT1Parent = currentT1Parent.nextSibling;
				}

				currentVODParent = currentVODParent.nextSibling;
			}

			return root;										
		}

		/**
		 * Appends one child per string in list order and sets each child's parent; an empty list
		 * leaves parent.firstChild as it was. Integer.parseInt throws NumberFormatException on a
		 * non-numeric value.
		 */
		private static void populateChilden(ResultDictionaryTreeNode parent, List<String> values) {
			
			ResultDictionaryTreeNode prevSibling = null;
			Iterator<String> value_iter = values.iterator();
			while( value_iter.hasNext() ) {
				
				ResultDictionaryTreeNode child = new ResultDictionaryTreeNode();
				child.value = Integer.parseInt(value_iter.next());
				child.nextSibling = null;
				child.parent = parent;

				if( prevSibling == null ) {
					parent.firstChild = child;
				} else {
					prevSibling.nextSibling = child;
				}

				prevSibling = child;
			}			
		}

		// poputate the children with input values mirrored around zeroReference
		// eg if zeroReference is 0 and input values are 0, 3, 7
		// then children will be -7, -3, 0, 3, 7
		private static void populateChilden(ResultDictionaryTreeNode parent, List<String> values, int zeroReference) 
		throws DataFormatException
		{
			// Emits the reversed list as zeroReference minus v, then each non-zero v as
			// zeroReference plus v, so an ascending non-negative list yields an ascending chain
			// with one node at the reference. A list without 0, such as 2 and 5, yields -5, -2, 2,
			// 5.
			ResultDictionaryTreeNode prevSibling = null;

			ListIterator<String> value_iter = values.listIterator(values.size());
			while( value_iter.hasPrevious() ) {
				
				ResultDictionaryTreeNode child = new ResultDictionaryTreeNode();
				child.value = zeroReference-Integer.parseInt(value_iter.previous());
				child.nextSibling = null;
				child.parent = parent;

				if( prevSibling == null ) {
					parent.firstChild = child;
				} else {
					prevSibling.nextSibling = child;
				}

				prevSibling = child;
			}

			Iterator<String> value_iter1 = values.iterator();
			while( value_iter1.hasNext() ) {
				
				int value = Integer.parseInt(value_iter1.next());
				if( value != 0 ) {
					ResultDictionaryTreeNode child = new ResultDictionaryTreeNode();
					child.value = zeroReference+value;
					child.nextSibling = null;
					child.parent = parent;

					// prevSibling is non-null here because any non-zero value already produced a
					// node in the first pass.
					prevSibling.nextSibling = child;
					prevSibling = child;
				}
			}

			return;			
		}

		// Hierarchy used:
		// root - dcgain, eqctrl, dfe1, dfe2, dfe3, dfe4, dfe5 parents as siblings,
		//        each parent holding the candidate values of its parameter as children.
		// This rx root is linked as the next sibling of the tx root.
		private static ResultDictionaryTreeNode initializeRXDictionaryTreeWithoutRBC() {

			ResultDictionaryTreeNode root = new ResultDictionaryTreeNode();

			ResultDictionaryTreeNode dcgainParent  = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode eqctrlParent  = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode dfe1stTapParent = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode dfe2ndTapParent = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode dfe3rdTapParent = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode dfe4thTapParent = new ResultDictionaryTreeNode();
			ResultDictionaryTreeNode dfe5thTapParent = new ResultDictionaryTreeNode();

			root.firstChild = dcgainParent;
			dcgainParent.nextSibling = eqctrlParent;
			eqctrlParent.nextSibling = dfe1stTapParent;
			dfe1stTapParent.nextSibling = dfe2ndTapParent;
			dfe2ndTapParent.nextSibling = dfe3rdTapParent;
			dfe3rdTapParent.nextSibling = dfe4thTapParent;
			dfe4thTapParent.nextSibling = dfe5thTapParent;


			ArrayList<String> dcgainValues = new ArrayList<String>();
			// A strict bound, so DC gain runs 0..18, one below DC_GAIN_MAX.
			for( int value = 0; value < DC_GAIN_MAX; value++ ) {
				dcgainValues.add(Integer.toString(value));
			}
			populateChilden(dcgainParent, dcgainValues);

			// adaptive mode values first, then eqctrl values 0..EQ_CTRL_MAX
			ArrayList<String> eqctrlValues = new ArrayList<String>();
			// The adaptive codes are parsed as integers like the other values; nextRXSetting
			// treats a negative one as a mode.
			eqctrlValues.addAll(ETransceiverEqualizationMode.getAdaptiveValues());

			for( int value = 0; value <= EQ_CTRL_MAX; value++ ) {
				eqctrlValues.add(Integer.toString(value));
			}
			populateChilden(eqctrlParent, eqctrlValues);


			ArrayList<String> dfe1stTapValues = new ArrayList<String>();
			for( TransceiverDfe1stTap.ETransceiverDfe1stTap value: TransceiverDfe1stTap.ETransceiverDfe1stTap.values()) {
				dfe1stTapValues.add(Integer.toString(value.toInt()));
			}

			populateChilden(dfe1stTapParent, dfe1stTapValues);

			ArrayList<String> dfe2ndTapValues = new ArrayList<String>();
			for( TransceiverDfe2ndTap.ETransceiverDfe2ndTap value : TransceiverDfe2ndTap.ETransceiverDfe2ndTap.values()) {
				dfe2ndTapValues.add(Integer.toString(value.toInt()));
			}
			populateChilden(dfe2ndTapParent, dfe2ndTapValues);

			ArrayList<String> dfe3rdTapValues = new ArrayList<String>();
			for( TransceiverDfe3rdTap.ETransceiverDfe3rdTap value : TransceiverDfe3rdTap.ETransceiverDfe3rdTap.values()) {
				dfe3rdTapValues.add(Integer.toString(value.toInt()));
			}
			populateChilden(dfe3rdTapParent, dfe3rdTapValues);

			ArrayList<String> dfe4thTapValues = new ArrayList<String>();
			for( TransceiverDfe4thTap.ETransceiverDfe4thTap value : TransceiverDfe4thTap.ETransceiverDfe4thTap.values()) {
				dfe4thTapValues.add(Integer.toString(value.toInt()));
			}
			populateChilden(dfe4thTapParent, dfe4thTapValues);

			ArrayList<String> dfe5thTapValues = new ArrayList<String>();
			for( TransceiverDfe5thTap.ETransceiverDfe5thTap value : TransceiverDfe5thTap.ETransceiverDfe5thTap.values()) {
				dfe5thTapValues.add(Integer.toString(value.toInt()));
			}
			populateChilden(dfe5thTapParent, dfe5thTapValues);
			
			return root;										
		}

		// Hierarchy used:
		// root-vod-t1-t0-t2
		// Every vod node gets all t1 values, every t1 node all t0 values, every t0 node all t2 values.
		private static ResultDictionaryTreeNode initializeTXDictionaryTreeWithoutRBC() {

			ResultDictionaryTreeNode root = new ResultDictionaryTreeNode();

			ArrayList<String> vodValues = new ArrayList<String>();
			ArrayList<String> t1Values = new ArrayList<String>();
			ArrayList<String> t0Values = new ArrayList<String>();
			ArrayList<String> t2Values = new ArrayList<String>();

			// With these ranges the tree holds 64 VODs x 32 first post-taps x 31 pre-taps x 31
			// second post-taps = 1,968,128 leaves, all built in memory on first use of such a key.
			for( int value = 0; value <= VOD_CTRL_MAX; value++ ) {
				vodValues.add(Integer.toString(value));
			}

			for( int value = 0; value <= PREEMPH_TAP1_MAX; value++ ) {
				t1Values.add(Integer.toString(value));
			}

			for( int value = 0-PREEMPH_TAP0_MAX; value <= PREEMPH_TAP0_MAX; value++ ) {
				t0Values.add(Integer.toString(value));
			}

			for( int value = 0-PREEMPH_TAP2_MAX; value <= PREEMPH_TAP2_MAX; value++ ) {
				t2Values.add(Integer.toString(value));
			}

			populateChilden(root, vodValues);
			for( ResultDictionaryTreeNode currentVODParent = root.firstChild; currentVODParent != null; currentVODParent = currentVODParent.nextSibling ) 
			{
				populateChilden(currentVODParent, t1Values);

				for( ResultDictionaryTreeNode currentT1Parent = currentVODParent.firstChild; currentT1Parent != null; currentT1Parent = currentT1Parent.nextSibling ) 
				{
					populateChilden(currentT1Parent, t0Values);

					for( ResultDictionaryTreeNode currentT0Parent = currentT1Parent.firstChild; currentT0Parent != null; currentT0Parent = currentT0Parent.nextSibling ) 
					{
						populateChilden(currentT0Parent, t2Values);
					}		
				}
			}

			return root;										
		}
	}

	/**
	 * A standalone dump: for each of four OCT strings it queries VOD values with the static
	 * ruleVOD, then walks first post-tap, pre-tap and second post-tap with fixed rule names,
	 * writing one CSV row per combination and logging each query and the per-OCT total. Both files
	 * are created in the working directory, and ruleVOD holds whatever the last construction with
	 * TX checking stored.
	 */
	void initialize_dictionary_test() throws FileNotFoundException {

		// test
		PrintWriter debugDumpOut = new PrintWriter("jni_debug.out");
		PrintWriter dumpOut   = new PrintWriter("siv_all_valid_tx_combination_prev.csv");

		// Header for the CSV rows written below, one row per leaf combination.
		dumpOut.println("vod,t1,t0,t2");

		Iterator<String> oct_iter = Arrays.asList("OCT_85_OHMS","OCT_100_OHMS","OCT_120_OHMS","OCT_150_OHMS").iterator();
		while( oct_iter.hasNext() ) {

			String oct = oct_iter.next();

			System.out.println("OCT: " + oct);

			String[] paramValues = { "Stratix IV", oct, CHANNEL_TYPE };
			List<String> vodValues = RuleBasedCheckerUtil.getRBCValues(ruleVOD, "TGX_HSSI_CONFIG", paramValues);
			debugDumpOut.println("VOD:" + vodValues);

			int totalValidCombination = 0;
			Iterator<String> vod_iter = vodValues.iterator();
			while( vod_iter.hasNext() ) {
				String vod = vod_iter.next();
				paramValues = new String[] { "Stratix IV", "OCT_100_OHMS", vod, CHANNEL_TYPE };

				List<String> t1Values = RuleBasedCheckerUtil.getRBCValues(new String[] {"CHECK_TX_PMA_PREEMP_POSTTAP1_SETTINGS_RULE_1","CHECK_TX_PMA_PREEMP_POSTTAP1_SETTINGS_RULE_2","CHECK_TX_PMA_PREEMP_POSTTAP1_SETTINGS_RULE_3"}, "TGX_HSSI_CONFIG", paramValues);
				debugDumpOut.println("VOD(" + vod + ") T1: " + t1Values.toString());

				Iterator<String> t1_iter = t1Values.iterator();
				while( t1_iter.hasNext() ) {
					String t1 = t1_iter.next();
					paramValues = new String[] {"Stratix IV", "OCT_100_OHMS", vod, t1}; 
					List<String> t0Values = RuleBasedCheckerUtil.getRBCValues(new String[] {"CHECK_TX_PMA_PREEMP_PRETAP_SETTINGS_RULE_1","CHECK_TX_PMA_PREEMP_PRETAP_SETTINGS_RULE_2","CHECK_TX_PMA_PREEMP_PRETAP_SETTINGS_RULE_3"}, "TGX_HSSI_CONFIG", paramValues);
					debugDumpOut.println("VOD(" + vod +") T1(" + t1 + ") T0: " + t0Values.toString());

					Iterator<String> t0_iter = t0Values.iterator();
					while( t0_iter.hasNext() ) {
						String t0 = t0_iter.next();
						paramValues = new String[] {"Stratix IV", "OCT_100_OHMS", vod, t1, t0}; 
						List<String> t2Values = RuleBasedCheckerUtil.getRBCValues(new String[] {"CHECK_TX_PMA_PREEMP_POSTTAP2_SETTINGS_RULE_1","CHECK_TX_PMA_PREEMP_POSTTAP2_SETTINGS_RULE_2","CHECK_TX_PMA_PREEMP_POSTTAP2_SETTINGS_RULE_3"}, "TGX_HSSI_CONFIG", paramValues);
						debugDumpOut.println("VOD(" + vod + ") T1(" + t1 + ") T0(" + t0 + ") T2: " + t2Values.toString());

						Iterator<String> t2_iter = t2Values.iterator();
						while( t2_iter.hasNext() ) {			
				
							dumpOut.println(vod+","+t1+","+t0+","+t2_iter.next());

						}
						// every t2 value counts as one combination
						totalValidCombination += t2Values.size();
					}
				}
			}

			// Logged once per OCT, after all four levels have been walked.
			debugDumpOut.println("Total valid combinations ("+ oct +"): " + Integer.toString(totalValidCombination));
		}
		dumpOut.close();
		debugDumpOut.close();
	}
}
