/*
 * Exposes transceiver test blocks to the console's Tcl scripting layer in two ways: as nodeless
 * commands on the nested TransceiverCommands object, and as factories that attach channel and link
 * services to filesystem nodes. The constructor installs the commands into the console's virtual
 * filesystem through CommandManager, then fills the service-name map that getServiceTypes returns.
 * Each command takes a node path as its first argument and resolves it through the static
 * fetchClassFromPathOrThrow into the one interface it needs. It then forwards the call, converting
 * pattern names, integer strings and data records between script strings and typed values. Channel
 * commands that depend on an optional companion block return a fixed message string instead of
 * acting when that block is absent. The instantiators store their raw arguments as read-only
 * SOPCParameters on the target node, next to the new service object.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.CommandManager;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;
import com.torrazo.systemconsole.transceivers.DataPattern.EDataPattern;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker.IDataPatternCheckerData;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigADCE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigBERChecker;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigBERChecker.ITransceiverBERCheckerData;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigMifWriter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * The Tcl extension for transceivers
 */
@SuppressWarnings("rawtypes")
public class TransceiverTclExtension implements ISystemConsoleTclExtension {

   /**
    * Maps each service name to its interface class. registerServiceTypes fills it once during
    * construction, and getServiceTypes hands out this same instance.
    */
   private Map<String,Class> services;
   /**
    * Command nodes that CommandManager returned when installing the commands. They are kept only
    * so getCommandNamesForTest can list them.
    */
   private final List<ISystemNode> transceiverCommands = new ArrayList<ISystemNode>();

   /**
    * Service names act as keys in the services map, as the names the instantiators report through
    * getServiceName, and as text inside help strings and the messages below.
    */
   private static final String GENERATOR_SERVICE_NAME = "data_pattern_generator";
   private static final String CHECKER_SERVICE_NAME = "data_pattern_checker";
   private static final String RECONFIG_ANALOG_NAME = "transceiver_reconfig_analog";
   private static final String CHANNELRX_SERVICE_NAME = "transceiver_channel_rx";
   private static final String CHANNELTX_SERVICE_NAME = "transceiver_channel_tx";
   private static final String DEBUG_LINK_SERVICE_NAME = "transceiver_debug_link";
   @SuppressWarnings("unused")
   private static final String RUN_LENGTH_CONTROL_SERVICE_NAME = "run_length_control";
   @SuppressWarnings("unused")
   private static final String AUTO_SWEEP_SERVICE_NAME = "transceiver_auto_sweep";

   /**
    * These messages are returned as ordinary values, not thrown, by channel commands whose
    * companion block is missing. A script therefore gets a string back where it expected a number,
    * boolean, list or nothing. The first three embed the service names above, so renaming a
    * service changes the message text too.
    */
   private static final String NO_CHECKER_STRING = "no " +CHECKER_SERVICE_NAME + " associated with specified channel, this action is unavailable";
   private static final String NO_GENERATOR_STRING = "no " +GENERATOR_SERVICE_NAME + " associated with specified channel, this action is unavailable";
   private static final String NO_RECONFIG_STRING = "no " +RECONFIG_ANALOG_NAME + " associated with specified channel, this action is unavailable";
   private static final String NO_BER_CHECKER_STRING = "no BER checker found in design, this action is unavilable";

   /**
    * Console whose virtual filesystem holds both the installed command nodes and the nodes that
    * command path arguments resolve against.
    */
   private final ISystemConsole sysc;
   @SuppressWarnings("unused")
   private final ISystemPlugin myPlugin;

   /**
    * Commands are installed before the service map is built. Neither step reads the other's
    * result, and both use only the console passed here.
    */
   public TransceiverTclExtension(final ISystemConsole sc, ISystemPlugin p) {
      sysc = sc;
      myPlugin = p;
      registerCommands();
      registerServiceTypes();
   }

   private void registerCommands() {
      // Fetched from a per-console cache, so every extension created for the same console shares
      // one TransceiverCommands instance as its command target.
      TransceiverCommands engineCommands = TransceiverCommands.getTransceiverCommands(sysc);
      ISystemFilesystem fs = sysc.getVirtualFilesystem();
      try {
         // CommandManager installs commands taken from engineCommands into fs, with null as the
         // third argument. The returned nodes are appended to the list.
         transceiverCommands.addAll(CommandManager.introspectAndInstallCommands(fs, engineCommands, null));
      } catch (Exception e) {
         Logger l = Logger.getLogger("com.torrazo.debug.core");
         l.severe("ERROR - Trouble adding the Transceiver commands");
      }
   }

   private void registerServiceTypes()
   {
      // Three keys are fixed constants. The rest come from AnnotationParser.getServiceName applied
      // to each interface class, so those keys follow whatever that helper derives from the class
      // rather than a string in this file. If two entries produced the same key, HashMap.put would
      // keep only the later one.
      services = new HashMap<String,Class>();
      services.put(GENERATOR_SERVICE_NAME, IDataPatternGenerator.class);
      services.put(CHECKER_SERVICE_NAME, IDataPatternChecker.class);
      services.put(RECONFIG_ANALOG_NAME, ITransceiverReconfigAnalog.class);
      services.put(AnnotationParser.getServiceName(ITransceiverReconfigEyeViewer.class), ITransceiverReconfigEyeViewer.class);
      services.put(AnnotationParser.getServiceName(ITransceiverReconfigDFE.class), ITransceiverReconfigDFE.class);
      services.put(AnnotationParser.getServiceName(ITransceiverReconfigADCE.class), ITransceiverReconfigADCE.class);
      services.put(AnnotationParser.getServiceName(ITransceiverReconfigMifWriter.class), ITransceiverReconfigMifWriter.class);
      services.put(AnnotationParser.getServiceName(ITransceiverGXBCustom.class), ITransceiverGXBCustom.class);
      services.put(CHANNELRX_SERVICE_NAME,  ITransceiverChannelRX.class);
      services.put(CHANNELTX_SERVICE_NAME,  ITransceiverChannelTX.class);
      services.put(DEBUG_LINK_SERVICE_NAME, ITransceiverDebugLink.class);
   }
   /**
    * Builds a sorted map from command name to ICommand. Each node name has every "(none)."
    * occurrence removed and every dot turned into an underscore: a node named "(none).a.b" becomes
    * key "a_b". TreeMap keeps the keys ordered, and if two nodes reduce to the same key, the later
    * node's command replaces the earlier one.
    */
   Map<String,ICommand> getCommandNamesForTest() {
      Map<String, ICommand> names = new TreeMap<String, ICommand>();

      for(ISystemNode node : transceiverCommands) {
         names.put(node.getName().replace("(none).", "").replace('.', '_'),
                   node.getInterface(ICommand.class));
      }
      return names;

   }

   /**
    * Returns the field itself, so callers share the instance built in registerServiceTypes rather
    * than receiving a copy.
    */
   @Override
   public Map<String, Class> getServiceTypes() {
      return services;
   }

   /**
    * Always throws, so a catch block that calls it never continues past the call. It logs the
    * message at severe level on the same debug logger registerCommands uses. It then throws a new
    * unchecked RuntimeException built from the message text alone.
    */
   private void tclRuntimeError(final Exception e){
      Logger l = Logger.getLogger("com.torrazo.debug.core");
      l.severe(e.getMessage());
      throw new RuntimeException(e.getMessage());
   }

   static public class TransceiverCommands {

      /**
       * One instance per console. The keys are weak, so an entry can be dropped once its console
       * is otherwise unreachable. Each value refers to its console only through a WeakReference,
       * because a value that strongly referenced its own key would keep that entry from ever being
       * cleared.
       */
      private static final Map<ISystemConsole, TransceiverCommands> tcMap = new WeakHashMap<ISystemConsole, TransceiverCommands>();

      /**
       * Synchronized because WeakHashMap has no locking of its own. Without it, two threads could
       * each miss, build an instance, and store different objects for the same console.
       */
      private static synchronized TransceiverCommands getTransceiverCommands(final ISystemConsole sys) {
         TransceiverCommands tc = tcMap.get(sys);
         if(tc == null) {
            tc = new TransceiverCommands(sys);
            tcMap.put(sys, tc);
         }
         return tc;
      }

      /**
       * Weak so the cache value does not pin its own key. get() returns null once the console has
       * been collected.
       */
      private final WeakReference<ISystemConsole> sysc;
      private TransceiverCommands(final ISystemConsole sysc) {
         this.sysc = new WeakReference<ISystemConsole>(sysc);
      }

      /**
       * Dereferences the console at each call and delegates to the outer class's static two-step
       * lookup.
       */
      private <T> T fetchClassFromPathOrThrow(final String nodePath,
                               final Class<T> klass) throws Exception {
                  return TransceiverTclExtension.fetchClassFromPathOrThrow(sysc.get(), nodePath, klass);
      }
      // COMMANDS

      // DATA_PATTERN_GENERATOR COMMANDS
      @Command(name = "data_pattern_generator_set_preamble_word", nodeless = true, help = "DATA_PATTERN_GENERATOR_SET_PREAMBLE_WORD")
      public void dataPatternGeneratorSetPreambleWord(final String dataGeneratorPath,
                                                                     final long preambleWord) throws Exception {
        // Every generator command begins with this lookup. It throws a RuntimeException naming the
        // path when no node exists there or when the node lacks IDataPatternGenerator, so nothing
        // is set before it succeeds.
        IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
        gen.setPreambleWord(preambleWord);
      }

      @Command(name = "data_pattern_generator_get_preamble_word", nodeless = true, help = "DATA_PATTERN_GENERATOR_GET_PREAMBLE_WORD")
      public long dataPatternGeneratorGetPreambleWord(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         return gen.getPreambleWord();
      }

      /**
       * The beat count and, above, the preamble word are passed to the generator without any range
       * check in this class.
       */
      @Command(name = "data_pattern_generator_set_preamble_beats", nodeless = true, help = "DATA_PATTERN_GENERATOR_SET_NUMBER_OF_PREAMBLE_BEATS")
      public void dataPatternGeneratorSetNumberOfPreambleBeats(final String dataGeneratorPath,
                                                                            final int preambleBeats) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         gen.setNumberPreambleBeats(preambleBeats);
      }

      @Command(name = "data_pattern_generator_get_preamble_beats", nodeless = true, help = "DATA_PATTERN_GENERATOR_GET_NUMBER_OF_PREAMBLE_BEATS")
      public int dataPatternGeneratorGetNumberOfPreambleBeats(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         return gen.getNumberPreambleBeats();
      }

      /**
       * Enable and disable share one setter, called with true or false. is_preamble_enabled reads
       * back the same flag through getUsePreamble.
       */
      @Command(name = "data_pattern_generator_enable_preamble", nodeless = true, help = "DATA_PATTERN_GENERATOR_ENABLE_PREAMBLE")
      public void dataPatternGeneratorEnablePreamble(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         gen.setUsePreamble(true);
      }

      @Command(name = "data_pattern_generator_disable_preamble", nodeless = true, help = "DATA_PATTERN_GENERATOR_DISABLE_PREAMBLE")
      public void dataPatternGeneratorDisablePreamble(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         gen.setUsePreamble(false);
      }

      @Command(name = "data_pattern_generator_is_preamble_enabled", nodeless = true, help = "DATA_PATTERN_GENERATOR_IS_PREAMBLE_ENABLED")
      public boolean dataPatternGeneratorIsPreambleEnabled(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         return gen.getUsePreamble();
      }

      @Command(name = "data_pattern_generator_is_generating", nodeless = true, help = "DATA_PATTERN_GENERATOR_IS_GENERATING")
      public boolean dataPatternGeneratorIsGenerating(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         return gen.isGenerating();
      }

      /**
       * Start and stop are plain forwards; no state is tracked here, so repeated starts or stops
       * reach the generator unchanged.
       */
      @Command(name = "data_pattern_generator_start", nodeless = true, help = "DATA_PATTERN_GENERATOR_START_GENERATION")
      public void addDataPatternGeneratorStartGeneration(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         gen.startGeneration();
      }

      @Command(name = "data_pattern_generator_stop", nodeless = true, help = "DATA_PATTERN_GENERATOR_STOP_GENERATION")
      public void dataPatternGeneratorStopGeneration(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         gen.stopGeneration();
      }

      @Command(name = "data_pattern_generator_inject_error", nodeless = true, help = "DATA_PATTERN_GENERATOR_INJECT_ERROR")
      public void dataPatternGeneratorInjectError(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         gen.injectError();
      }

      /**
       * Accepts a pattern name as script text, converts it to an EDataPattern, and applies it only
       * when the conversion succeeds.
       */
      @Command(name = "data_pattern_generator_set_pattern", nodeless = true, help = "DATA_PATTERN_GENERATOR_SET_PATTERN")
      public void dataPatternGeneratorSetPattern(final String dataGeneratorPath,
                                                                final String patternName) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         // turns the pattern name string into a DataPattern object
         EDataPattern pattern = null;
         // "by_pass" is mapped straight to EDataPattern.Bypass. Any other name is compared exactly
         // and case-sensitively with each value's getName(), and the first match wins. The same
         // conversion is repeated in the checker, channel RX, channel TX and debug-link
         // set-pattern commands, so a change to the accepted names has to be made in all five.
         // patternName must not be null, since equals is called on it.
         if (!patternName.equals("by_pass")) {
            for (final EDataPattern p : EDataPattern.values()) {
               if (p.getName().equals(patternName)) {
                  pattern = p;
                  break;
               }
            }
         }
         else {
            pattern = EDataPattern.Bypass;
         }
         // An unmatched name such as "foo" leaves pattern null and throws here, before setPattern
         // runs, so the generator keeps its previous pattern.
         if (pattern == null) {
            throw new RuntimeException("Data Pattern Generator: The specified pattern, " + patternName + ", is not valid.");
         }
         gen.setPattern(pattern);
      }

      @Command(name = "data_pattern_generator_get_pattern", nodeless = true, help = "DATA_PATTERN_GENERATOR_GET_PATTERN")
      public String dataPatternGeneratorGetPattern(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         // get the pattern and return its name
         final EDataPattern pat = gen.getPattern();
         // Returns getName(), the same text that set_pattern matches against, so the result can be
         // fed straight back into set_pattern.
         return pat.getName();
      }

      @Command(name = "data_pattern_generator_get_available_patterns", nodeless = true, help = "DATA_PATTERN_GENERATOR_GET_AVAILBLE_PATTERNS")
      public List<String> dataPatternGeneratorGetAvailablePatterns(final String dataGeneratorPath) throws Exception {
         IDataPatternGenerator gen = fetchClassFromPathOrThrow(dataGeneratorPath, IDataPatternGenerator.class);
         // loop through the available patterns and return a list of their names.
         List<String> retAsString = new ArrayList<String>();
         // Names appear in the order getAvailablePatterns yields them. Each one is accepted by
         // set_pattern, because that loop covers every EDataPattern value, Bypass included.
         for (EDataPattern m : gen.getAvailablePatterns()) {
            retAsString.add(m.getName());
         }
         return retAsString;
      }
      // END DATA_PATTERN_GENERATOR COMMANDS

      // DATA_PATTERN_CHECKER COMMANDS
      @Command(name = "data_pattern_checker_is_checking", nodeless = true, help = "DATA_PATTERN_CHECKER_IS_CHECKING")
      public boolean dataPatternCheckerIsChecking(final String dataCheckerPath) throws Exception {
         // cast the service as a data pattern checker if possible and
         // return whether it is checking
         IDataPatternChecker checker = fetchClassFromPathOrThrow(dataCheckerPath, IDataPatternChecker.class);

         // Like every data_pattern_checker command, this fails with the lookup's RuntimeException
         // when the path lacks a checker. It has no fallback message, unlike the
         // transceiver_channel_rx commands further down.
         return checker.isChecking();
      }

      @Command(name = "data_pattern_checker_is_locked", nodeless = true, help = "DATA_PATTERN_CHECKER_IS_LOCKED")
      public boolean dataPatternCheckerIsLocked(final String dataCheckerPath) throws Exception {
         // cast the service as a data pattern checker if possible and
         // return whether the checker has qualified the pattern
         IDataPatternChecker checker = fetchClassFromPathOrThrow(dataCheckerPath, IDataPatternChecker.class);

         return checker.isDataPatternLocked();
      }

      @Command(name = "data_pattern_checker_start", nodeless = true, help = "DATA_PATTERN_CHECKER_START_CHECKING")
      public void dataPatternCheckerStartChecking(final String dataCheckerPath) throws Exception {
         // cast the service as a data pattern checker if possible and
         // start checking
         IDataPatternChecker checker = fetchClassFromPathOrThrow(dataCheckerPath, IDataPatternChecker.class);

         checker.startChecking();
      }

      @Command(name = "data_pattern_checker_stop", nodeless = true, help = "DATA_PATTERN_CHECKER_STOP_CHECKING")
      public void dataPatternCheckerStopChecking(final String dataCheckerPath) throws Exception {
         // cast the service as a data pattern checker if possible and
         // stop checking
         IDataPatternChecker checker = fetchClassFromPathOrThrow(dataCheckerPath, IDataPatternChecker.class);

         checker.stopChecking();
      }

      @Command(name = "data_pattern_checker_set_pattern", nodeless = true, help = "DATA_PATTERN_CHECKER_SET_PATTERN")
      public void dataPatternCheckerSetPattern(final String dataCheckerPath, final String patternName) throws Exception {
         // cast the service as a data pattern checker if possible and
         // set the pattern from a string
         IDataPatternChecker checker = fetchClassFromPathOrThrow(dataCheckerPath, IDataPatternChecker.class);
         // turns the pattern name string into a DataPattern object
         EDataPattern pattern = null;
         // Same name-to-pattern conversion as the generator's set_pattern; only the error message
         // prefix differs.
         if (!patternName.equals("by_pass")) {
            for (final EDataPattern p : EDataPattern.values()) {
               if (p.getName().equals(patternName)) {
                  pattern = p;
                  break;
               }
            }
         }
         else {
            pattern = EDataPattern.Bypass;
         }
         if (pattern == null) {
            throw new RuntimeException("Data Pattern Checker: The specified pattern, " + patternName + ", is not valid.");
         }
         checker.setPattern(pattern);
      }

      @Command(name = "data_pattern_checker_get_pattern", nodeless = true, help = "DATA_PATTERN_CHECKER_GET_PATTERN")
      public String dataPatternCheckerGetPattern(final String dataCheckerPath) throws Exception {
         // cast the service as a data pattern checker if possible and
         // return the pattern string
         IDataPatternChecker checker = fetchClassFromPathOrThrow(dataCheckerPath, IDataPatternChecker.class);

         // get the pattern and return its name
         final EDataPattern pat = checker.getPattern();
         return pat.getName();
      }

      @Command(name = "data_pattern_checker_reset_counters", nodeless = true, help = "DATA_PATTERN_CHECKER_RESET_COUNTERS")
      public void dataPatternCheckerResetCounters(final String dataCheckerPath) throws Exception {
         // cast the service as a data pattern checker if possible and
         // reset the counters
         IDataPatternChecker checker = fetchClassFromPathOrThrow(dataCheckerPath, IDataPatternChecker.class);

         // Forwards directly. The three values later read by get_data come from the checker's own
         // counters, not from anything cached here.
         checker.resetCounters();
      }

      @Command(name = "data_pattern_checker_get_data", nodeless = true, help = "DATA_PATTERN_CHECKER_GET_DATA")
      public List<String> dataPatternCheckerGetData(final String dataCheckerPath) throws Exception {
         // cast the service as a data pattern checker if possible and
         // return the data
         IDataPatternChecker checker = fetchClassFromPathOrThrow(dataCheckerPath, IDataPatternChecker.class);

         // Returns a three-element list in fixed order: bit count, error count, bit error rate,
         // each converted with String.valueOf. For example, a record holding 1000 bits and 2
         // errors yields "1000" and "2" as the first two entries. Scripts index this list by
         // position, so the order must stay as is. transceiver_channel_rx_get_data builds the same
         // shape.
         final IDataPatternCheckerData d = checker.getData();
         List<String> result = new ArrayList<String>();
         result.add(String.valueOf(d.getBitsCount()));
         result.add(String.valueOf(d.getErrorCount()));
         result.add(String.valueOf(d.getBitErrorRate()));
         return result;
      }

      @Command(name = "data_pattern_checker_get_available_patterns", nodeless = true, help = "DATA_PATTERN_CHECKER_GET_AVAILABLE_PATTERNS")
      public List<String> dataPatternCheckerGetAvailablePatterns(final String dataCheckerPath) throws Exception {
         // cast the service as a data pattern checker if possible and
         // return a list of pattern strings
         IDataPatternChecker checker = fetchClassFromPathOrThrow(dataCheckerPath, IDataPatternChecker.class);

         List<String> retAsString = new ArrayList<String>();
         // Same name conversion as the generator's available-patterns command, so each returned
         // name is accepted by data_pattern_checker_set_pattern.
         for (EDataPattern m : checker.getAvailablePatterns()) {
            retAsString.add(m.getName());
         }
         return retAsString;
      }
      // END DATA_PATTERN_CHECKER COMMANDS

      // RECONFIG_ANALOG COMMANDS
      @Command(name = "transceiver_reconfig_analog_set_logical_channel_address", nodeless = true, help = "RECONFIG_ANALOG_SET_LOGICAL_CHANNEL_ADDR")
      public void  reconfigAnalogSetLogicalChannelAddr(final String path, final int address) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);

         // The address goes to the reconfig service unchecked; no range test is made in this
         // class.
         reconfig.setLogicChannelAddr(address);
      }

      @Command(name = "transceiver_reconfig_analog_get_logical_channel_address", nodeless = true, help = "RECONFIG_ANALOG_GET_LOGICAL_CHANNEL_ADDR")
      public int reconfigAnalogGetLogicalChannelAddr(final String path) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);

         return reconfig.getLogicChannelAddr();
      }

      @Command(name = "transceiver_reconfig_analog_set_rx_dcgain", nodeless = true, help = "RECONFIG_ANALOG_SET_RX_DCGAIN")
      public void reconfigAnalogSetRxDCGain(final String path, final String value) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);

         int val = com.torrazo.utilities.AltString.stringToInt(value);

         // Two rules apply: the text must pass stringIsInt, and the value must lie in
         // 0..getRxDCGainMax() inclusive, using the maximum the reconfig block itself reports.
         // With a maximum of 4, "4" is accepted, while "5", "-1" or "x" raise
         // IllegalArgumentException before setRxDCGain runs. The preemphasis and VOD setters below
         // check only that the text is an integer.
         if (!com.torrazo.utilities.AltString.stringIsInt(value) ||
             val < 0 ||
             val > reconfig.getRxDCGainMax()) {
            throw new IllegalArgumentException("Invalid value to set: " + value);
         }
         reconfig.setRxDCGain(val);
      }

      @Command(name = "transceiver_reconfig_analog_get_rx_dcgain", nodeless = true, help = "RECONFIG_ANALOG_GET_RX_DCGAIN")
      public int reconfigAnalogGetRxDCGain(final String path) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);

         return reconfig.getRxDCGain();
      }

      @Command(name = "transceiver_reconfig_analog_set_rx_eqctrl", nodeless = true, help = "RECONFIG_ANALOG_SET_RX_EQCTRL")
      public void reconfigAnalogSetEQCtrl(final String path, final String value) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);

         int val = com.torrazo.utilities.AltString.stringToInt(value);

         // Same 0..maximum rule as DC gain, with the upper bound taken from getRxEqctrlMax(). A
         // rejection is an IllegalArgumentException naming the raw text.
         if (!com.torrazo.utilities.AltString.stringIsInt(value) ||
             val < 0 ||
             val > reconfig.getRxEqctrlMax()) {
            throw new IllegalArgumentException("Invalid value to set: " + value);
         }
         reconfig.setRxEqctrl(val);
      }

      @Command(name = "transceiver_reconfig_analog_get_rx_eqctrl", nodeless = true, help = "RECONFIG_ANALOG_GET_RX_EQCTRL")
      public int reconfigAnalogGetEQCtrl(final String path) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);

         return reconfig.getRxEqctrl();
      }

      @Command(name = "transceiver_reconfig_analog_set_tx_preemph1t", nodeless = true, help = "RECONFIG_ANALOG_SET_TX_PREEMPH1T")
      public void reconfigAnalogSetTxPreemph1t(final String path, final String value) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);
         // Only the integer form is checked, so negative or large values reach setTxPreemph1t
         // unchanged. A rejection here is a plain checked Exception, not the
         // IllegalArgumentException the RX setters above throw.
         if (!com.torrazo.utilities.AltString.stringIsInt(value)) {
            throw new Exception("Invalid value to set: " + value);
         }
         int val = com.torrazo.utilities.AltString.stringToInt(value);
         reconfig.setTxPreemph1t(val);
      }

      @Command(name = "transceiver_reconfig_analog_get_tx_preemph1t", nodeless = true, help = "RECONFIG_ANALOG_GET_TX_PREEMPH1T")
      public int reconfigAnalogGetTxPreemph1t(final String path) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);

         return reconfig.getTxPreemph1t();
      }

      @Command(name = "transceiver_reconfig_analog_set_tx_preemph2t", nodeless = true, help = "RECONFIG_ANALOG_SET_TX_PREEMPH2T")
      public void reconfigAnalogSetTxPreemph2t(final String path, final String value) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);
         // Same integer-only check as the 1t setter, with no range limit applied here.
         if (!com.torrazo.utilities.AltString.stringIsInt(value)) {
            throw new Exception("Invalid value to set: " + value);
         }
         int val = com.torrazo.utilities.AltString.stringToInt(value);
         reconfig.setTxPreemph2t(val);
      }

      @Command(name = "transceiver_reconfig_analog_get_tx_preemph2t", nodeless = true, help = "RECONFIG_ANALOG_GET_TX_PREEMPH2T")
      public int reconfigAnalogGetTxPreemph2t(final String path) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);

         return reconfig.getTxPreemph2t();
      }

      @Command(name = "transceiver_reconfig_analog_set_tx_preemph0t", nodeless = true, help = "RECONFIG_ANALOG_SET_TX_PREEMPH0T")
      public void reconfigAnalogSetTxPreemphPreTap(final String path, final String value) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);
         // The command name ends in 0t while the service methods it calls are the PreTap pair;
         // both directions here use that pair.
         if (!com.torrazo.utilities.AltString.stringIsInt(value)) {
            throw new Exception("Invalid value to set: " + value);
         }
         int val = com.torrazo.utilities.AltString.stringToInt(value);
         reconfig.setTxPreemphPreTap(val);
      }

      @Command(name = "transceiver_reconfig_analog_get_tx_preemph0t", nodeless = true, help = "RECONFIG_ANALOG_GET_TX_PREEMPH0T")
      public int reconfigAnalogGetTxPreemphPreTap(final String path) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);

         return reconfig.getTxPreemphPreTap();
      }

      @Command(name = "transceiver_reconfig_analog_set_tx_vodctrl", nodeless = true, help = "RECONFIG_ANALOG_SET_TX_VODCTRL")
      public void reconfigAnalogSetTxVODCtrl(final String path, final String value) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);
         // Same integer-only check as the preemphasis setters.
         if (!com.torrazo.utilities.AltString.stringIsInt(value)) {
            throw new Exception("Invalid value to set: " + value);
         }
         int val = com.torrazo.utilities.AltString.stringToInt(value);
         reconfig.setTxVodctrl(val);
      }

      @Command(name = "transceiver_reconfig_analog_get_tx_vodctrl", nodeless = true, help = "RECONFIG_ANALOG_GET_TX_VODCTRL")
      public int reconfigAnalogGetTxVODCtrl(final String path) throws Exception {
         ITransceiverReconfigAnalog reconfig = fetchClassFromPathOrThrow(path, ITransceiverReconfigAnalog.class);
         return reconfig.getTxVodctrl();
      }
      // END RECONFIG_ANALOG COMMANDS

      // BEGIN EYE QSTA AND BER VIEWER COMMANDS
      @Command(name = "alt_xcvr_reconfig_eye_viewer_is_enabled", nodeless = true, help = "EYEV_GET_ENABLED")
      public String transceiverReconfigEyeViewerGetEnabled(final String reconfigPath) throws Exception {
         ITransceiverReconfigEyeViewer eyeQ = fetchClassFromPathOrThrow(reconfigPath, ITransceiverReconfigEyeViewer.class);
         EEyeQOperatingMode currentMode = eyeQ.getEnabled();
         // Formats the mode as its Tcl ordinal followed by its toString in parentheses. A mode
         // whose Tcl ordinal is 2 becomes "2 (" + toString + ")". Only the leading number is the
         // form that set_enabled accepts back.
         return String.format("%d (%s)", EEyeQOperatingMode.getTclOrdinalValue(currentMode), currentMode.toString());
      }
      @Command(name = "alt_xcvr_reconfig_eye_viewer_set_enabled", nodeless = true, help = "EYEV_SET_ENABLED")
      public void transceiverReconfigEyeViewerSetEnabled(final String reconfigPath, final String enableMode) throws Exception {
         ITransceiverReconfigEyeViewer eyeQ = fetchClassFromPathOrThrow(reconfigPath, ITransceiverReconfigEyeViewer.class);
         // The argument must be a decimal integer, which getModeFromOrdinal turns into a mode.
         // parseInt's NumberFormatException is a subclass of IllegalArgumentException, so text
         // like "on" lands in the first catch. Because setEnabled is also inside the try, an
         // IllegalArgumentException it throws is reported the same way. Both catches replace the
         // cause with one checked Exception naming the raw argument.
         try {
            EEyeQOperatingMode mode = EEyeQOperatingMode.getModeFromOrdinal(Integer.parseInt(enableMode));
            eyeQ.setEnabled(mode);
         }catch (IllegalArgumentException e) {
            throw new Exception("Invalid value to set: " + enableMode);
         }
         catch (IndexOutOfBoundsException e ) {
            throw new Exception("Invalid value to set: " + enableMode);
         }
      }
      @Command(name = "alt_xcvr_reconfig_eye_viewer_ber_checker_get_data", nodeless = true, help = "EYEV_BER_CHECKER_GET_DATA")
      public List<String> transceiverReconfigEyeViewerBERGetData(final String reconfigPath) throws Exception {
         ITransceiverReconfigEyeViewer eyeQ = fetchClassFromPathOrThrow(reconfigPath, ITransceiverReconfigEyeViewer.class);

         // The BER checker is looked up on the same path as the eye viewer, so when hasBERChecker
         // is true, that node must also carry ITransceiverReconfigBERChecker or the second lookup
         // throws. The list order is total bits, errored bits, exceptions.
         if (eyeQ.hasBERChecker()) {
            ITransceiverReconfigBERChecker ber = fetchClassFromPathOrThrow(reconfigPath, ITransceiverReconfigBERChecker.class);
            final ITransceiverBERCheckerData data = ber.getData();
            List<String> result = new ArrayList<String>();
            result.add(String.valueOf(data.getTotalBitsCounted()));
            result.add(String.valueOf(data.getErroredBitsCounted()));
            result.add(String.valueOf(data.getExceptionsCounted()));
            return result;
         }
         // A one-element immutable list, so a script can tell this case apart by its length: 1
         // here versus 3 with real data.
         return Collections.singletonList(TransceiverTclExtension.NO_BER_CHECKER_STRING);
      }
      // END EYE QSTA AND BER VIEWER COMMANDS 

      //Beginning Rx/Tx Commands
      @Command(name = "transceiver_channel_rx_get_data", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_GET_DATA")
      public List<String> transceiverChannelRXGetData(final String rxPath) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        // hasVerifier gates every checker-related RX command. Without a verifier, the command
        // returns the NO_CHECKER message rather than throwing, though the path lookup above can
        // still throw.
        if (rx.hasVerifier()) {
         final IDataPatternCheckerData d = rx.getData();
         List<String> result = new ArrayList<String>();
         result.add(String.valueOf(d.getBitsCount()));
         result.add(String.valueOf(d.getErrorCount()));
         result.add(String.valueOf(d.getBitErrorRate()));
         return result;
        }
        return Collections.singletonList(TransceiverTclExtension.NO_CHECKER_STRING);
      }

      @Command(name = "transceiver_channel_rx_get_pattern", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_GET_PATTERN")
      public Object transceiverChannelRXGetPattern(final String rxPath) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        if (rx.hasVerifier()) {
         final EDataPattern pat = rx.getPattern();
         // Returns getName(), the same form transceiver_channel_rx_set_pattern accepts. The Object
         // return type lets one command give either this name or the message string.
         return pat.getName();
        }
        return TransceiverTclExtension.NO_CHECKER_STRING;
      }

      @Command(name = "transceiver_channel_rx_is_checking", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_IS_CHECKING")
      public Object transceiverChannelRXIsChecking(final String rxPath) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        if (rx.hasVerifier()) {
         // The boolean is boxed into the Object result, so the caller may receive either a Boolean
         // or the message string.
         return rx.isChecking();
        }
        return TransceiverTclExtension.NO_CHECKER_STRING;
      }

      @Command(name = "transceiver_channel_rx_is_locked", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_IS_LOCKED")
      public Object transceiverChannelRXIsLocked(final String rxPath) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        if (rx.hasVerifier()) {
         return rx.isDataPatternLocked();
        }
        return TransceiverTclExtension.NO_CHECKER_STRING;
      }

      @Command(name = "transceiver_channel_rx_set_pattern", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_SET_PATTERN")
      public Object transceiverChannelRXSetPattern(final String rxPath, final String value) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        // The verifier test comes before the name conversion. An invalid pattern name on a channel
        // without a verifier therefore returns the message instead of throwing, while the same
        // name on a channel with one throws a RuntimeException.
        if (rx.hasVerifier()) {
         EDataPattern pattern = null;
         if (!value.equals("by_pass")) {
            for (EDataPattern p : EDataPattern.values()) {
               if (p.getName().equals(value)) {
                  pattern = p;
                  break;
               }
            }
         }
         else {
            pattern = EDataPattern.Bypass;
         }
         if (pattern == null) {
            throw new RuntimeException("Transceiver Channel RX: The specified pattern, " +value+", is not valid.");
         }
         rx.setPattern(pattern);
         // null marks a completed action; the other outcome is the message string below.
         return null;
        }
        return TransceiverTclExtension.NO_CHECKER_STRING;
      }

      @Command(name = "transceiver_channel_rx_start_checking", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_START_CHECKING")
      public Object transceiverChannelRXStartChecking(final String rxPath) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        if (rx.hasVerifier()) {
         rx.startChecking();
         return null;
        }
        return TransceiverTclExtension.NO_CHECKER_STRING;
      }

      @Command(name = "transceiver_channel_rx_stop_checking", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_STOP_CHECKING")
      public Object transceiverChannelRXStopChecking(final String rxPath) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        if (rx.hasVerifier()) {
         rx.stopChecking();
         return null;
        }
        return TransceiverTclExtension.NO_CHECKER_STRING;
      }

      @Command(name = "transceiver_channel_rx_reset_counters", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_RESET_COUNTERS")
      public Object transceiverChannelRXResetCounters(final String rxPath) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        if (rx.hasVerifier()) {
         rx.resetCounters();
         return null;
        }
        return TransceiverTclExtension.NO_CHECKER_STRING;
      }

      @Command(name = "transceiver_channel_rx_get_dcgain", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_GET_DCGAIN")
      public Object transceiverChannelRXGetDCGain(final String rxPath) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        // The DC gain and equalization commands depend on hasRXReconfig, a condition separate from
        // hasVerifier. A channel can answer one group of RX commands and return a message for the
        // other.
        if (rx.hasRXReconfig()) {
           return rx.getRxDCGain();
        }
        return TransceiverTclExtension.NO_RECONFIG_STRING;
      }

      @Command(name = "transceiver_channel_rx_get_eqctrl", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_GET_EQCTRL")
      public Object transceiverChannelRXGetEqctrl(final String rxPath) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        if (rx.hasRXReconfig()) {
           return rx.getRxEqctrl();
        }
        return TransceiverTclExtension.NO_RECONFIG_STRING;
      }

      @Command(name = "transceiver_channel_rx_set_dcgain", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_SET_DCGAIN")
      public Object transceiverChannelRXSetDCGain(final String rxPath, final int value) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        // No range check is made here, unlike transceiver_reconfig_analog_set_rx_dcgain. An
        // IllegalArgumentException raised inside the try, from either hasRXReconfig or the setter,
        // is rethrown as a checked Exception naming the value; other exceptions pass through
        // unchanged.
        try {
           if (rx.hasRXReconfig()) {
            rx.setRxDCGain(value);
            return null;
           }
           return TransceiverTclExtension.NO_RECONFIG_STRING;
        }catch (IllegalArgumentException e) {
           throw new Exception("Invalid value to set: " + value);
               }
      }

      @Command(name = "transceiver_channel_rx_set_eqctrl", nodeless = true, help = "TRANSCEIVER_CHANNEL_RX_SET_EQCTRL")
      public Object transceiverChannelRXSetEqctrl(final String rxPath, final int value) throws Exception {
        ITransceiverChannelRX rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
        try {
           if (rx.hasRXReconfig()) {
               rx.setRxEqctrl(value);
               return null;
           }
           return TransceiverTclExtension.NO_RECONFIG_STRING;
        }catch (IllegalArgumentException e) {
           throw new Exception("Invalid value to set: " + value);
        }
      }


      @Command(name = "transceiver_channel_tx_get_number_of_preamble_beats", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_GET_NUMBER_OF_PREAMBLE_BEATS")
      public Object transceiverChannelTXGetNumberOfPreambleBeats(final String txPath) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         // Generator-related TX commands are gated on hasGenerator and return NO_GENERATOR_STRING
         // when it is false. The preemphasis and VOD commands further down use hasTXReconfig
         // instead.
         if (tx.hasGenerator()) {
            return tx.getNumberPreambleBeats();
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_get_pattern", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_GET_PATTERN")
      public Object transceiverChannelTXGetPattern(final String txPath) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            // Uses the pattern's toString() rather than getName(), which is the text
            // transceiver_channel_tx_set_pattern matches against.
            return tx.getPattern().toString();
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_get_preamble_word", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_GET_PREAMBLE_WORD")
      public Object transceiverChannelTXGetPreambleWord(final String txPath) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            // The long preamble word is boxed into the Object result.
            return tx.getPreambleWord();
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_is_preamble_enabled", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_IS_PREAMBLE_ENABLED")
      public Object transceiverChannelTXIsPreambleEnabled(final String txPath) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            return tx.getUsePreamble();
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_is_generating", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_IS_GENERATING")
      public Object transceiverChannelTXIsGenerating(final String txPath) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            return tx.isGenerating();
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_inject_error", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_INJECT_ERROR")
      public Object transceiverChannelTXInjectError(final String txPath) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            tx.injectError();
            return null;
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_start_generation", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_START_GENERATION")
      public Object transceiverChannelTXStartGeneration(final String txPath) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            tx.startGeneration();
            return null;
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_stop_generation", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_STOP_GENERATION")
      public Object transceiverChannelTXStopGeneration(final String txPath) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            tx.stopGeneration();
            return null;
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }


      @Command(name = "transceiver_channel_tx_set_number_of_preamble_beats", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_SET_NUMBER_OF_PREAMBLE_BEATS")
      public Object transceiverChannelTXSetNumberOfPreambleBeats(final String txPath, final int value) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            // The beat count is forwarded without a range check in this class.
            tx.setNumberPreambleBeats(value);
            return null;
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_set_pattern", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_SET_PATTERN")
      public Object transceiverChannelTXSetPattern(final String txPath, final String value) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            EDataPattern pattern = null;
            // Same conversion as the other set-pattern commands, performed only after the
            // generator test. An invalid name therefore throws only on a channel that has a
            // generator.
            if (!value.equals("by_pass")) {
               for (EDataPattern p : EDataPattern.values()) {
                  if (p.getName().equals(value)) {
                     pattern = p;
                     break;
                  }
               }
            }
            else {
               pattern = EDataPattern.Bypass;
            }
            if (pattern == null) {
               throw new RuntimeException("Transceiver Channel TX: The specified pattern, " +value+", is not valid.");
            }
            tx.setPattern(pattern);
            return null;
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_set_preamble_word", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_SET_PREAMBLE_WORD")
      public Object transceiverChannelTXSetPreambleWord(final String txPath, final long value) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            // The word is forwarded as a long with no check here.
            tx.setPreambleWord(value);
            return null;
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_enable_preamble", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_ENABLE_PREAMBLE")
      public Object transceiverChannelTXEnablePreamble(final String txPath) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            tx.setUsePreamble(true);
            return null;
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_disable_preamble", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_DISABLE_PREAMBLE")
      public Object transceiverChannelTXDisablePreamble(final String txPath) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasGenerator()) {
            tx.setUsePreamble(false);
            return null;
         }
         return TransceiverTclExtension.NO_GENERATOR_STRING;
      }

      @Command(name = "transceiver_channel_tx_get_preemph1t", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_GET_PREEMPH1T")
      public Object transceiverChannelTXGetPreemph1t(final String txPath) throws Exception {
        ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
        // Returns the boxed int. The 2t getter below is the one TX getter that returns a decimal
        // string instead.
        if (tx.hasTXReconfig()) {
           return tx.getTxPreemph1t();
        }
        return TransceiverTclExtension.NO_RECONFIG_STRING;
      }

      @Command(name = "transceiver_channel_tx_get_preemph2t", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_GET_PREEMPH2T")
      public Object transceiverChannelTXGetPreemph2t(final String txPath) throws Exception {
        ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
        if (tx.hasTXReconfig()) {
           // Integer.toString turns the value into text, so this command always yields a String,
           // either the digits or the message.
           return Integer.toString(tx.getTxPreemph2t());
        }
        return TransceiverTclExtension.NO_RECONFIG_STRING;
      }

      @Command(name = "transceiver_channel_tx_get_preemph0t", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_GET_PREEMPH0T")
      public Object transceiverChannelTXGetPreemphPreTap(final String txPath) throws Exception {
        ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
        if (tx.hasTXReconfig()) {
           return tx.getTxPreemphPreTap();
        }
        return TransceiverTclExtension.NO_RECONFIG_STRING;
      }
      @Command(name = "transceiver_channel_tx_get_vodctrl", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_GET_VODCTRL")
      public Object transceiverChannelTXGetVODCtrl(final String txPath) throws Exception {
        ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
        if (tx.hasTXReconfig()) {
           return tx.getTxVodctrl();
        }
        return TransceiverTclExtension.NO_RECONFIG_STRING;
      }

      @Command(name = "transceiver_channel_tx_set_preemph1t", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_SET_PREEMPH1T")
      public Object transceiverChannelTXSetPreemph1t(final String txPath, final int value) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         // Unlike the RX setters, no catch wraps this call, so any exception from the channel
         // reaches the caller as thrown. There is no range check either.
         if (tx.hasTXReconfig()) {
            tx.setTxPreemph1t(value);
            return null;
         }
         return TransceiverTclExtension.NO_RECONFIG_STRING;
      }

      @Command(name = "transceiver_channel_tx_set_preemph2t", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_SET_PREEMPH2T")
      public Object transceiverChannelTXSetPreemph2t(final String txPath, final int value) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasTXReconfig()) {
            tx.setTxPreemph2t(value);
            return null;
         }
         return TransceiverTclExtension.NO_RECONFIG_STRING;
      }

      @Command(name = "transceiver_channel_tx_set_preemph0t", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_SET_PREEMPH0T")
      public Object transceiverChannelTXSetPreemphPreTap(final String txPath, final int value) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasTXReconfig()) {
            tx.setTxPreemphPreTap(value);
            return null;
         }
         return TransceiverTclExtension.NO_RECONFIG_STRING;
      }

      @Command(name = "transceiver_channel_tx_set_vodctrl", nodeless = true, help = "TRANSCEIVER_CHANNEL_TX_SET_VODCTRL")
      public Object transceiverChannelTXSetVODCtrl(final String txPath, final int value) throws Exception {
         ITransceiverChannelTX tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
         if (tx.hasTXReconfig()) {
            tx.setTxVodctrl(value);
            return null;
         }
         return TransceiverTclExtension.NO_RECONFIG_STRING;
      }

      //Beginning debug side link COMMANDS
      @Command(name = "transceiver_debug_link_get_pattern", nodeless = true, help = "TRANSCEIVER_DEBUG_LINK_GET_PATTERN")
      public EDataPattern transceiverDebugLinkGetPattern(final String linkPath) throws Exception {
         // Returns the EDataPattern value itself rather than its getName() text as the other
         // get-pattern commands do.
         ITransceiverDebugLink link = fetchClassFromPathOrThrow(linkPath, ITransceiverDebugLink.class);
         return link.getPattern();
      }

      @Command(name = "transceiver_debug_link_is_running", nodeless = true, help = "TRANSCEIVER_DEBUG_LINK_IS_RUNNING")
      public boolean transceiverDebugLinkIsRunning(final String linkPath) throws Exception {
         ITransceiverDebugLink link = fetchClassFromPathOrThrow(linkPath, ITransceiverDebugLink.class);
         return link.isRunning();
      }

      @Command(name = "transceiver_debug_link_start_running", nodeless = true, help = "TRANSCEIVER_DEBUG_LINK_START_RUNNING")
      public void transceiverDebugLinkStartRunning(final String linkPath) throws Exception {
         ITransceiverDebugLink link = fetchClassFromPathOrThrow(linkPath, ITransceiverDebugLink.class);
         // Start and stop forward directly to the link; isRunning reads back its state.
         link.start();
      }

      @Command(name = "transceiver_debug_link_stop_running", nodeless = true, help = "TRANSCEIVER_DEBUG_LINK_STOP_RUNNING")
      public void transceiverDebugLinkStopRunning(final String linkPath) throws Exception {
         ITransceiverDebugLink link = fetchClassFromPathOrThrow(linkPath, ITransceiverDebugLink.class);
         link.stop();
      }

      @Command(name = "transceiver_debug_link_set_pattern", nodeless = true, help = "TRANSCEIVER_DEBUG_LINK_SET_PATTERN")
      public void transceiverDebugLinkSetPattern(final String linkPath, final String value) throws Exception {
         ITransceiverDebugLink link = fetchClassFromPathOrThrow(linkPath, ITransceiverDebugLink.class);
         EDataPattern pattern = null;
         // Same name conversion as the other set-pattern commands; an unknown name throws before
         // setPattern is called.
         if (!value.equals("by_pass")) {
            for (EDataPattern p : EDataPattern.values()) {
               if (p.getName().equals(value)) {
                  pattern = p;
                  break;
               }
            }
         }
         else {
            pattern = EDataPattern.Bypass;
         }
         if (pattern == null) {
            throw new RuntimeException("Debug Link: The specified pattern, " +value+", is not valid.");
         }
         link.setPattern(pattern);
      }

   }
   // Utilities
   @SuppressWarnings("unchecked")
   private <T> T fetchClassFromPathOrThrow(final String nodePath,
                            final Class<T> klass) throws Exception {
      // Instance form used by the instantiators. It passes the extension's own console, held
      // strongly, rather than the weak reference inside TransceiverCommands.
      return fetchClassFromPathOrThrow(sysc, nodePath, klass);
   }

   /**
    * Resolves in two steps: path to node, then node to the requested interface. Each step has its
    * own RuntimeException, so a script error shows whether the path or the service was wrong.
    */
   private static <T> T fetchClassFromPathOrThrow(final ISystemConsole sys,
                                   final String nodePath,
                                   final Class<T> klass) throws Exception {
      ISystemFilesystem fs = sys.getVirtualFilesystem();
      // A path with no node yields "The path <path> is not valid."
      ISystemNode node = fs.findPath(nodePath);
      if(node == null) {
         throw new RuntimeException("The path " + nodePath + " is not valid.");
      }

      // For an existing node without the interface, the message names the class, e.g. "The
      // interface ...ITransceiverChannelTX cannot be found at <path>."
      T t = node.getInterface(klass);
      if(t == null) {
         throw new RuntimeException("The interface " + klass.getName() +
                                    " cannot be found at " + nodePath + ".");
      }
      return t;
   }
   // Instantiators
   @Override
   public Set<ITCLInstantiableService> getInstantiableServices() {
      // Builds a new set and three new instantiators on each call. They are inner classes, so each
      // one uses this extension's console and tclRuntimeError.
      Set<ITCLInstantiableService> s = new HashSet<ITCLInstantiableService>();
      s.add(new TransceiverChannelRXInstantiator());
      s.add(new TransceiverChannelTXInstantiator());
      s.add(new TransceiverDebugLinkInstantiator());
      return s;
   }

   /**
    * Attaches a channel RX service to a node. It records the five arguments as read-only
    * parameters on the node and makes sure the registrator holds a data path mode entry for the
    * channel.
    */
   public class TransceiverChannelRXInstantiator implements ITCLInstantiableService {

      @Override
      public void addService(ISystemNode node, String[] args) throws RuntimeException{
         // Only a minimum count is enforced, and extra arguments are ignored. The positions are
         // fixed: checker path, transceiver path, transceiver channel address, reconfig path,
         // reconfig channel address, matching getHelpString.
         if (args.length < getArgumentCount()) {
            throw new RuntimeException("Not enough arguments to add "+CHANNELRX_SERVICE_NAME+" service.  \n" + getHelpString());
         }
         String checkerPath = args[0];
         String transceiverPath = args[1];
         String transceiverChannelAddress = args[2];
         String reconfigPath = args[3];
         String reconfigChannelAddress = args[4];
         try {
            TransceiverChannelRX rx = new TransceiverChannelRX(node);
            SOPCParameters pathParam = new SOPCParameters();
            pathParam.addParameter("checker_path", checkerPath);
            pathParam.addParameter("custom_gxb_path", transceiverPath);
            pathParam.addParameter("gxb_channel_address", transceiverChannelAddress);
            pathParam.addParameter("reconfig_path", reconfigPath);
            pathParam.addParameter("logical_channel_address", reconfigChannelAddress);
            // setReadOnly is applied before the parameters object is attached to the node.
            pathParam.setReadOnly();

            // We have an mode map, if we have an association, we are that mode
            // otherwise, we don't know our mode yet, we just know the reconfig and
            // a channel mapped to us
            EChannelDataPathMode mode = TransceiverChannelRegistrator.tryModeLookup(transceiverPath);
            // Lookup order: first by transceiver path, then by reconfig path and channel. If
            // neither finds a mode, the pair is registered as UNKNOWN. A second RX added for the
            // same reconfig path and channel then finds that UNKNOWN entry and adds nothing.
            if (mode == null) {
               // The reconfig channel address is parsed as an integer only on this branch. A
               // non-numeric address such as "ch3" throws NumberFormatException before either
               // interface is attached, and the catch reports it through tclRuntimeError.
               mode = TransceiverChannelRegistrator.getMode(reconfigPath, Integer.parseInt(reconfigChannelAddress));
               if (mode == null) {
                  TransceiverChannelRegistrator.put(reconfigPath, Integer.parseInt(reconfigChannelAddress), EChannelDataPathMode.UNKNOWN);
               }
            }

            // Interfaces are attached only after every earlier step succeeds, so an exception
            // above leaves the node with neither interface from this call.
            node.putInterface(ITransceiverChannelRX.class, rx);
            node.putInterface(SOPCParameters.class, pathParam);
         }
         catch (Exception e) {
               // Any failure, including one from the TransceiverChannelRX constructor, is logged
               // and rethrown as a RuntimeException carrying the message.
               tclRuntimeError(e);
         }
      }

      @Override
      public String getHelpString() {
         return "arguments: " + CHECKER_SERVICE_NAME + " path, transceiver path, transceiver channel address, reconfig path, reconfig channel address";
      }

      @Override
      public String getServiceName() {
         return CHANNELRX_SERVICE_NAME;
      }

      @Override
      public int getArgumentCount() {
         // Must stay equal to the highest argument index read in addService plus one, because it
         // is the only length check before args[4] is read.
         return 5;
      }

      @Override
      public Class<?> getInterface() {
         return ITransceiverChannelRX.class;
      }

      @Override
      public EServiceKind getServiceKind() {
         return EServiceKind.INSTANCES;
      }

   }

   /**
    * Same five-position layout as the RX instantiator, except the first argument is the generator
    * path. This instantiator does no mode registration.
    */
   public class TransceiverChannelTXInstantiator implements ITCLInstantiableService {

      @Override
      public void addService(ISystemNode node, String[] args) throws RuntimeException {
         // Only the minimum count is checked; extra arguments are ignored.
         if (args.length < getArgumentCount()) {
            throw new RuntimeException("Not enough arguments to add transceiver_channel_tx service.  \n" +getHelpString());
         }
         String generatorPath = args[0];
         String transceiverPath = args[1];
         String transceiverChannelAddress = args[2];
         String reconfigPath = args[3];
         String reconfigChannelAddress = args[4];
         try {
            // Interfaces are attached after both objects are built, so a failure above leaves the
            // node without this service.
            TransceiverChannelTX tx = new TransceiverChannelTX(node);
            SOPCParameters pathParam = new SOPCParameters();
            pathParam.addParameter("generator_path", generatorPath);
            pathParam.addParameter("custom_gxb_path", transceiverPath);
            pathParam.addParameter("gxb_channel_address", transceiverChannelAddress);
            pathParam.addParameter("reconfig_path", reconfigPath);
            pathParam.addParameter("logical_channel_address", reconfigChannelAddress);
            pathParam.setReadOnly();

            node.putInterface(ITransceiverChannelTX.class, tx);
            node.putInterface(SOPCParameters.class, pathParam);
         }
         catch (Exception e) {
            tclRuntimeError(e);
         }
      }

      @Override
      public String getHelpString() {
         return "arguments: " + GENERATOR_SERVICE_NAME + " path, transceiver path, transceiver channel address, reconfig path, reconfig channel address";
      }

      @Override
      public String getServiceName() {
         return CHANNELTX_SERVICE_NAME;
      }

      @Override
      public int getArgumentCount() {
         return 5;
      }

      @Override
      public Class<?> getInterface() {
         return ITransceiverChannelTX.class;
      }

      @Override
      public EServiceKind getServiceKind() {
         return EServiceKind.INSTANCES;
      }

   }

   /**
    * Joins an existing channel TX service and channel RX service into a debug link; either side
    * may be left out.
    */
   public class TransceiverDebugLinkInstantiator implements ITCLInstantiableService {

      @Override
      public void addService(ISystemNode node, String[] args) throws RuntimeException {
         if (args.length < getArgumentCount()) {
            throw new RuntimeException("Not enough arguments to add transceiver_debug_link service.  \n" +getHelpString());
         }
         String txPath = args[0];
         String rxPath = args[1];

         ITransceiverChannelRX rx = null;
         ITransceiverChannelTX tx = null;

         try {
            // An empty string or the literal text "null" marks a side as absent. Any other text
            // must resolve to a node carrying the matching channel interface, or the lookup throws
            // and the catch reports it. For args {"null", "/rx0"}, only the RX side is looked up.
            if (!(txPath.equals("") || txPath.equals("null"))) {
               // Uses the outer instance lookup, so these paths resolve against this extension's
               // console.
               tx = fetchClassFromPathOrThrow(txPath, ITransceiverChannelTX.class);
            } else {
               tx = null;
            }

            if (!(rxPath.equals("") || rxPath.equals("null"))) {
               rx = fetchClassFromPathOrThrow(rxPath, ITransceiverChannelRX.class);
            } else {
               rx = null;
            }

            // at least one side of the link must be given
            if (rx == null && tx == null) {
               // The check runs before the link or its parameters are built, so a rejected call
               // adds nothing to the node.
               throw new RuntimeException("Could not create link without at least transceiver_channel_tx or transceiver_channel_rx service association");
            }

            // The link constructor receives only the node, not the resolved rx and tx. The raw
            // path strings, including an empty or "null" side, are stored in the parameters below.
            TransceiverDebugLink link = new TransceiverDebugLink(node);
            SOPCParameters pathParam = new SOPCParameters();
            pathParam.addParameter("rx_path", rxPath);
            pathParam.addParameter("tx_path", txPath);
            pathParam.setReadOnly();

            // Here the parameters are attached before the link interface, the reverse of the order
            // the channel instantiators use.
            node.putInterface(SOPCParameters.class, pathParam);
            node.putInterface(ITransceiverDebugLink.class, link);
         }
         catch (Exception e) {
            tclRuntimeError(e);
         }
      }

      @Override
      public String getHelpString() {
         return "arguments: " + CHANNELTX_SERVICE_NAME + " path,  " + CHANNELRX_SERVICE_NAME + " path";
      }

      @Override
      public String getServiceName() {
         return DEBUG_LINK_SERVICE_NAME;
      }

      @Override
      public int getArgumentCount() {
         // Exactly two positions are read, TX path then RX path; extra arguments are ignored.
         return 2;
      }

      @Override
      public Class<?> getInterface() {
         return ITransceiverDebugLink.class;
      }

      @Override
      public EServiceKind getServiceKind() {
         return EServiceKind.INSTANCES;
      }
   }


}
