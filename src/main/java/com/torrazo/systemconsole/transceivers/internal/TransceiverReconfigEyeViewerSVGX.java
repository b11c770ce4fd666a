/*
 * Drives a transceiver eye viewer and optional BER checker through an indirect register window,
 * where each EyeQ register is reached by writing the channel and register index into window
 * registers, issuing a command through the status register and polling it. The read, write and
 * writeAfterRead methods carry every hardware access, and the public operations layer mode bits,
 * step values and counter control on top of them. Every access sends channelAddr, so the channel
 * must be set before other calls. Opening the service probes the Config register and, when the BER
 * counter is present, registers this object as the node's BER checker. getData takes a snapshot,
 * then assembles the bit, error and exception counters from high and low registers.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigBERChecker;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.utilities.AltArgs;

import java.math.BigInteger;

public class TransceiverReconfigEyeViewerSVGX extends ChannelServiceWithSlaveHandler implements ITransceiverReconfigEyeViewer
{
   /**
    * When true, the next write skips the busy and error polling and resets this flag to false, so
    * a skip covers one write only.
    */
   private boolean m_skip_write_status_check = false;
   /**
    * Set by attachBerIfNecessary or hasBERChecker; no shown code sets it back to false.
    */
   private boolean design_has_ber_checker = false;
   /**
    * Sent to the LogicalChannel window register at the start of every read and write; it stays 0
    * until setLogicChannelAddr is called.
    */
   private int channelAddr; // Channel address

   /**
    * Byte offsets of the window registers, accessed directly with readMemoryAndWait and
    * writeMemoryAndWait; in Status, the command values are written and the busy and error bits are
    * read back.
    */
   private static class EyeMonitorRegisters
   {
      private static class LogicalChannel
      {
         private final static int ADDR = 0x0;
      }

      private final static class PhysicalChannel
      {
         private final static int ADDR = 0x4;
      }

      private final static class Status
      {
         private final static int ADDR = 0x8;
         private final static int COMMAND_WRITE = 0x1;
         private final static int COMMAND_READ = 0x2;
         private final static int STATUS_ERROR = 0x200;
         private final static int STATUS_BUSY = 0x100;
      }

      private final static class ReconfigType
      {
         private final static int ADDR = 0xC;
      }

      private final static class ReconfigVal
      {
         private final static int ADDR = 0x10;
      }
   }

   /**
    * Register indices passed as reconfigType to read and write, which send them through the window
    * rather than using them as memory offsets.
    */
   private static class EyeQRegisters
   {
      private static class Config
      {
         private final static int ADDR = 0x0;

         private final static int EYE_VIEWER_ENABLE = 0x1;
         private final static int BER_ENABLE = 0x2;
         private final static int BER_COUNTING = 0x4;

         private final static Utility.BitField SNAPSHOT_RESET = new Utility.BitField(0x3, 0x3);

         /**
          * Codes for the SNAPSHOT_RESET field of Config; resetBERCounters writes RESET_ALL and
          * takeBERSnapshot writes TAKE_SNAPSHOT.
          */
         private static class BERSnapshotBits
         {
            private final static int RESET_ALL = 0x1;
            private final static int TAKE_SNAPSHOT = 0x2;
            private final static int RESET_COUNTERS = 0x3;
         }

         /**
          * Read at open to detect BER counter hardware; for example Config 0x1003 has this bit
          * set, so the BER checker interface is registered.
          */
         private final static int BER_COUNTER_AVAILABLE = 0x1000;
      }

      private static class HorizontalPhase
      {
         private final static int ADDR = 0x1;
      }

      private static class VerticalPhase
      {
         private final static int ADDR = 0x2;
      }

      private static class Bandwidth1D
      {
         private final static int ADDR = 0x3;

         private final static int POLARITY_INVERT = 0x4;
         private final static Utility.BitField BANDWIDTH = new Utility.BitField(0x9,0x3);

         /**
          * Set for 1D mode and cleared for 4D mode, as get1DEyeMode and set1DEyeMode report and
          * change it.
          */
         private final static int ENABLE_1D_EYE = 0x2000;
      }

      private static class PMAOffset17
      {
         private final static int ADDR = 0x4;
      }

      private static class BERBitCountLowRegister
      {
         private final static int ADDR = 0x5;
      }

      private static class BERBitCountHighRegister
      {
         private final static int ADDR = 0x6;
      }

      private static class BERErrorCountLowRegister
      {
         private final static int ADDR = 0x7;
      }

      private static class BERErrorCountHighRegister
      {
         private final static int ADDR = 0x8;
      }

      private static class BERExceptionCountLowRegister
      {
         private final static int ADDR = 0x9;
      }
   }

   public TransceiverReconfigEyeViewerSVGX( ISystemNode node )
   {
      super(node);
   }

   @Override
   protected void openService() throws Exception
   {
      super.openService();
      // Runs after the base open so the window can be used to read Config.
      attachBerIfNecessary();
   }

   /**
    * An existing BER checker interface on the node only sets the flag; otherwise the Config
    * register decides whether this object registers itself.
    */
   private void attachBerIfNecessary() throws Exception
   {
      if (node.getInterface(ITransceiverReconfigBERChecker.class) == null)
      {
         int isBERPresent = read(EyeQRegisters.Config.ADDR);
         if ((isBERPresent & EyeQRegisters.Config.BER_COUNTER_AVAILABLE) != 0)
         {
            design_has_ber_checker = true;
            node.putInterface(ITransceiverReconfigBERChecker.class, (ITransceiverReconfigBERChecker)this);
         }
      }
      else
         design_has_ber_checker = true;
   }

   // SET AND GET THE CORRECT CHANEL ADDRESS, CALL THIS BEFORE START
   @Override
   public synchronized void setLogicChannelAddr(int addr) throws Exception {
      // Stores the address only; the hardware sees it at the next read or write, which writes it
      // before each command.
      channelAddr = addr;
   }

   @Override
   public synchronized int getLogicChannelAddr() throws Exception {
      check_service_state();
      // The hardware register is rewritten when it differs, but the cached address is returned,
      // not the value read.
      int value = readMemoryAndWait(EyeMonitorRegisters.LogicalChannel.ADDR);
      if (channelAddr != value) {
         writeMemoryAndWait(EyeMonitorRegisters.LogicalChannel.ADDR, channelAddr);
      }
      return channelAddr;
   }

   @Override
   public void    setEnabled(EEyeQOperatingMode mode) throws Exception{
      check_service_state();
      // Read-modify-write of Config; a mode outside the three handled values writes the register
      // back unchanged.
      int configVal = read(EyeQRegisters.Config.ADDR);
      if (mode == EEyeQOperatingMode.OFF) {
         configVal &= ~(EyeQRegisters.Config.EYE_VIEWER_ENABLE | EyeQRegisters.Config.BER_ENABLE);
      }
      else if (mode == EEyeQOperatingMode.EYEQ_ONLY) {
         configVal &= ~EyeQRegisters.Config.BER_ENABLE;
         configVal |= EyeQRegisters.Config.EYE_VIEWER_ENABLE;
      }
      else if (mode == EEyeQOperatingMode.EYEQ_AND_BER_CHECKER) {
         configVal |= EyeQRegisters.Config.EYE_VIEWER_ENABLE | EyeQRegisters.Config.BER_ENABLE;
      }

      synchronized(this) {
         write(EyeQRegisters.Config.ADDR, configVal);
      }
   }

   @Override
   /*!
    * \brief Enables or disables eye viewer.
    *
    * \param enable \a true to enable eye viewer,
    *        \a false to disable eye viewer
    *
    * \throws IOException
    */
   public void    setEnabled(boolean enable) throws Exception
   {
      check_service_state();
      // Only EYE_VIEWER_ENABLE changes, so BER_ENABLE keeps its value and may return with a later
      // enable.
      writeAfterRead(EyeQRegisters.Config.ADDR, EyeQRegisters.Config.EYE_VIEWER_ENABLE, enable);
   }

   @Override

   /*!
    * \brief Gets the activation status of Eye Viewer.
    *
    * Gets the activation status of Eye Viewer.
    *
    * \return Currently enabled state
    *
    * \throws IOException
    */
   public EEyeQOperatingMode getEnabled() throws Exception
   {
      check_service_state();
      final int rc = read(EyeQRegisters.Config.ADDR);
      // BER_ENABLE is ignored while the viewer is off, so Config 0x2 reports OFF and 0x3 reports
      // EYEQ_AND_BER_CHECKER.
      if ((rc & EyeQRegisters.Config.EYE_VIEWER_ENABLE) == 0) {
         // OFF
         return EEyeQOperatingMode.OFF;
      }else if ((rc & EyeQRegisters.Config.BER_ENABLE) == 0) {
         // EYEQ_ONLY
         return EEyeQOperatingMode.EYEQ_ONLY;
      } else {
         // EYEQ_AND_BER_CHECKER
         return EEyeQOperatingMode.EYEQ_AND_BER_CHECKER;
      }
   }

   @Override

   /*!
    * \brief Reads step size set in Eye Viewer.
    *
    * Reads step size set in Eye Viewer.
    *
    * \returns Currently set step size (0-63)
    *
    * \throws IOException
    *
    */
   public int  getPhaseStep() throws Exception
   {
      check_service_state();
      int ret = read(EyeQRegisters.HorizontalPhase.ADDR);
      // Values outside 0-63 throw instead of being returned.
      if(ret <0 || ret>63){
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.InvalidValueRead"));
      }
      return ret;
   }

   @Override

   /*!
    * \brief Sets step size in Eye Viewer.
    *
    * Sets step size in Eye Viewer.
    *
    * \param value Step size setting (0-63)
    *
    * \throws IOException
    */
   public void    setPhaseStep(int value) throws Exception
   {
      check_service_state();
      if(value<0 || value>63){
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.InvalidValueSpecified"));
      }
      write(EyeQRegisters.HorizontalPhase.ADDR, value);
   }

   @Override
   public boolean has1DEye() throws Exception{
      return true;
   }

   @Override
   public boolean hasBERChecker() throws Exception
   {
      // Fallback for nodes without the BER checker interface: when the SOPC parameter enable_ber
      // is "1" this call registers the interface as a side effect.
      SOPCParameters sopcinfoParam =
         node.getInterface(SOPCParameters.class);

      // If the ITransceiverReconfigBERChecker isn't there,
      // try to overwrite the current value based on the sopcinfoParam
      if ( (sopcinfoParam != null) && (node.getInterface(ITransceiverReconfigBERChecker.class) == null) ) {
         if ( sopcinfoParam.getParameterValue("enable_ber").equals("1") )
         {
            // needed by some older designs which didn't initialize with a BER counter
            // as first option
            node.putInterface(ITransceiverReconfigBERChecker.class,
                  (ITransceiverReconfigBERChecker)this);
            design_has_ber_checker = true;
         }
      }
      return design_has_ber_checker;
   }

   // Gets 1D Mode
   /*!
    * \brief Gets 1D-mode Eye Viewer state
    *
    * Gets 1D-mode Eye Viewer state.
    *
    * \return \a true for 1D-mode, \a false for 4D-mode
    *
    * \throws IOException is thrown when IOException error occurred
    */
   @Override
   public boolean get1DEyeMode() throws Exception
   {
      check_service_state();
      int readVal = read(EyeQRegisters.Bandwidth1D.ADDR);
      // Anything outside 16 bits is treated as an invalid read.
      if(readVal <0 || readVal>0xFFFF){
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.InvalidValueRead"));
      }
      return ((readVal & EyeQRegisters.Bandwidth1D.ENABLE_1D_EYE ) != 0);
   }

   // Sets 1D Mode
   /*!
    * \brief Sets 1D mode Eye Viewer state.
    *
    * Sets 1D mode Eye Viewer state.
    *
    * \param enabled \a true for 1D-mode, \a false for 4D-mode
    *
    * \throws IOException is thrown when IOException error occurred
    */
   @Override
   public void set1DEyeMode(boolean enabled) throws Exception
   {
      check_service_state();
      writeAfterRead(EyeQRegisters.Bandwidth1D.ADDR, EyeQRegisters.Bandwidth1D.ENABLE_1D_EYE, enabled);
   }

   @Override
   public boolean isRestricted() {
      // Returns true above 12500 Mbps, so 14000 Mbps is restricted and 12500 is not, unless the
      // leftover command-line switch UNRESTRICTED_EYEQ_SPEED_SUPPORT forces false.
      long UPPER_LIMIT_DATA_RATE_MBPS = 12500;
      boolean ret= false;
      ITransceiverGXBCustom gxb = node.getInterface(ITransceiverGXBCustom.class);
      if(gxb!=null && gxb.getDataRateInMbps()>UPPER_LIMIT_DATA_RATE_MBPS){
         ret=true;
      }
      ISystemFilesystem filesystem = node.getInterface(ISystemFilesystem.class);
      // The startup arguments are held on the filesystem root as a String[] interface and are
      // parsed here to find switches not consumed elsewhere.
      String argsarray[] = filesystem.getRoot().getInterface(String[].class);
      SystemConsoleArguments args = new SystemConsoleArguments(argsarray);
      AltArgs leftOverArgs = new AltArgs(args.getUnusedArguments());

      if(leftOverArgs.getSwitchBoolean("com.torrazo.systemconsole.transceivers.UNRESTRICTED_EYEQ_SPEED_SUPPORT", false)){
         ret=false;
      }
      return ret;
   }


   /**
    * Each public method that touches the hardware calls this first, so a closed service fails with
    * a user message instead of a window access.
    */
   void check_service_state() throws Exception {
      if (!isOpen()) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.ServiceNotOpen"));
      }
   }

   @Override
   public Class<? extends IChannelService> getFlavor()
   {
      return ITransceiverReconfigEyeViewer.class;
   }

   @Override
   public int getVerticalStep() throws Exception {
      check_service_state();
      // Returns only the magnitude; the sign set by setVerticalStep is read back through
      // getVerticalPolarity.
      int ret = read(EyeQRegisters.VerticalPhase.ADDR);
      if(ret <0 || ret>63){
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.InvalidValueRead"));
      }
      return ret;
   }

   @Override
   public void setVerticalStep(int value) throws Exception {
      check_service_state();
      // The sign selects polarity: 5 sets POLARITY_INVERT and writes 5, and -5 clears it and
      // writes 5. Polarity is written only after the range check.
      boolean polarity = value>=0;
      if(value<0){
         value=-value;
      }
      // Negating Integer.MIN_VALUE leaves it negative, so that value is rejected here.
      if(value<0 || value>63){
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.InvalidValueSpecified"));
      }
      // Polarity is written before the magnitude, as two separate register writes.
      setVerticalPolarity(polarity);
      write(EyeQRegisters.VerticalPhase.ADDR, value);
   }

   @Override
   public boolean hasVerticalStep() throws Exception {
      return true;
   }

   @Override
   public boolean getVerticalPolarity() throws Exception {
      int neg =0;
      check_service_state();
      neg = read(EyeQRegisters.Bandwidth1D.ADDR);
      // True when POLARITY_INVERT is set, which setVerticalStep does for zero and positive steps.
      return (neg & EyeQRegisters.Bandwidth1D.POLARITY_INVERT) != 0;
   }

   @Override
   public void setVerticalPolarity(boolean polarity) throws Exception {
      check_service_state();
      writeAfterRead(EyeQRegisters.Bandwidth1D.ADDR,EyeQRegisters.Bandwidth1D.POLARITY_INVERT,polarity);
   }

   @Override
   public boolean isBERCheckerEnabled() throws Exception {
      if (!hasBERChecker()) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
      }

      check_service_state();
      int configValue = read(EyeQRegisters.Config.ADDR);
      // Both bits must be set, which matches the EYEQ_AND_BER_CHECKER mode reported by getEnabled.
      boolean isEnabled = (configValue & EyeQRegisters.Config.EYE_VIEWER_ENABLE) != 0;
      isEnabled &= (configValue & EyeQRegisters.Config.BER_ENABLE) != 0;
      return isEnabled;
   }

   /*!
   * \brief Resets BER counters.
   *
   * Resets (clears to 0) all the BER counters.
   */
   @Override
   public synchronized void resetBERCounters() throws Exception {
      if (!hasBERChecker()) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
      }

      check_service_state();
      // Counting is paused around the reset and resumed afterwards only if it was running before.
      boolean isBerPrevCounting = isBERCounting();
      if (isBerPrevCounting) {
         stopBERCounting();
      }

      // Let's reset by setting the SNAPSHOT_RESET bit field to 1
      writeAfterRead(EyeQRegisters.Config.ADDR,
            EyeQRegisters.Config.SNAPSHOT_RESET.put(EyeQRegisters.Config.BERSnapshotBits.RESET_ALL),
            true // Set the bit
         );
      if(isBerPrevCounting) {
         startBERCounting();
      }
   }

   /*!
   * \brief Starts BER counter(s).
   *
   * Starts BER counter(s) to collect data.
   */
   @Override
   public void startBERCounting() throws Exception {
      if (!hasBERChecker()) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
      }
      // Counting needs the checker to be both present and enabled by the operating mode.
      if (!isBERCheckerEnabled()) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBEREnabled"));
      }

      check_service_state();
      writeAfterRead(EyeQRegisters.Config.ADDR, EyeQRegisters.Config.BER_COUNTING, true);
   }

   /*!
   * \brief Stops BER counter(s).
    *
    * Stop BER counter(s) from collecting data.
   */
   @Override
   public void stopBERCounting() throws Exception {
      if (!hasBERChecker()) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
      }
      if (!isBERCheckerEnabled()) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBEREnabled"));
      }

      check_service_state();
      writeAfterRead(EyeQRegisters.Config.ADDR, EyeQRegisters.Config.BER_COUNTING, false);
   }


   /*!
   * \brief Returns true if BER counter(s) are running.
   *
   * Returns true if BER counter(s) are running. False otherwise.
   */
   @Override
   public boolean isBERCounting() throws Exception {
      if (!hasBERChecker()) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
      }

      check_service_state();
      int ctrlRegValue = read(EyeQRegisters.Config.ADDR);
      return (ctrlRegValue & EyeQRegisters.Config.BER_COUNTING) != 0;
   }

   /**
    * Does nothing when the checker is not enabled, so getData then reads the counters without a
    * new snapshot.
    */
   private void takeBERSnapshot() throws Exception {
      if (isBERCheckerEnabled()) {
         // Snapshot is taken by setting the Snapshot Bit Field to 2
         writeAfterRead(EyeQRegisters.Config.ADDR,
               EyeQRegisters.Config.SNAPSHOT_RESET.put(EyeQRegisters.Config.BERSnapshotBits.TAKE_SNAPSHOT),
               true // Set the bit
            );
      }
   }

   @Override
   public synchronized ITransceiverReconfigBERChecker.ITransceiverBERCheckerData getData() throws Exception {
      if (!hasBERChecker()) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
      }

      takeBERSnapshot();
      ITransceiverReconfigBERChecker.ITransceiverBERCheckerData returnedData = new TransceiverBERCheckerData(
         getBERTotalBits(),
         getBERCheckerErrors(),
         getBERCheckerExceptions()
         );

      return returnedData;

   }

   private BigInteger getBERTotalBits() throws Exception {
      check_service_state();
      // The high register is read first and passed as the upper part of the combined counter
      // value.
      long upper = Utility.absIntToLong(read(EyeQRegisters.BERBitCountHighRegister.ADDR));
      long lower = Utility.absIntToLong(read(EyeQRegisters.BERBitCountLowRegister.ADDR));
      return Utility.newBigIntFromLongs(upper, lower);
   }

   private BigInteger getBERCheckerErrors() throws Exception {
      check_service_state();
      long upper = Utility.absIntToLong(read(EyeQRegisters.BERErrorCountHighRegister.ADDR));
      long lower = Utility.absIntToLong(read(EyeQRegisters.BERErrorCountLowRegister.ADDR));
      return Utility.newBigIntFromLongs(upper, lower);
   }

   private BigInteger getBERCheckerExceptions() throws Exception {
      check_service_state();
      long lower = Utility.absIntToLong(read(EyeQRegisters.BERExceptionCountLowRegister.ADDR));
      // The exception counter uses only a low register, so the upper part is zero.
      return Utility.newBigIntFromLongs(0L, lower);
   }

   /**
    * Holds the three counts as BigInteger and converts each to long on request, throwing
    * ArithmeticException when the result does not fit.
    */
   public static class TransceiverBERCheckerData implements ITransceiverReconfigBERChecker.ITransceiverBERCheckerData {

      // Number of bits represented by one unit of the bit counter.
      private static final int BIT_COUNT_MULTIPLIER = 256;

      private static final BigInteger BIG_BIT_COUNT_MULTIPLIER = BigInteger.valueOf(BIT_COUNT_MULTIPLIER);

      private BigInteger totalBits;
      private BigInteger errorBits;
      private BigInteger exceptions;

      public TransceiverBERCheckerData(
         BigInteger totalBits,
         BigInteger errorBits,
         BigInteger exceptions) {
         this.totalBits      = totalBits;
         this.errorBits      = errorBits;
         this.exceptions     = exceptions;
      }

      @Override
      public long getTotalBitsCounted() throws TCLCommand.UserMsgLogException {
         // The long product is compared with the exact BigInteger product: 1000 units give 256000
         // and match, while 2^55 or more units exceed the long range and throw.
         long bitsCounted = totalBits.longValue() * BIT_COUNT_MULTIPLIER;
         if (!totalBits.multiply(BIG_BIT_COUNT_MULTIPLIER).equals(BigInteger.valueOf(bitsCounted))) {
            throw new ArithmeticException("Bits count overflowed");
         }

         return bitsCounted;
      }

      @Override
      public long getErroredBitsCounted() throws TCLCommand.UserMsgLogException {
         // longValue drops high bits, so the equality check catches values outside the long range.
         long errorsCounted = errorBits.longValue();
         if (!errorBits.equals(BigInteger.valueOf(errorsCounted))) {
            throw new ArithmeticException("Errors count overflowed");
         }
         return errorsCounted;
      }

      @Override
      public long getExceptionsCounted() throws TCLCommand.UserMsgLogException {
         long exceptionsCounted = exceptions.longValue();
         if (!exceptions.equals(BigInteger.valueOf(exceptionsCounted))) {
            throw new ArithmeticException("Exceptions count overflowed");
         }
         return exceptionsCounted;
      }
   }

   // READ DATA FROM REG AND MODIFY REG
   synchronized void writeAfterRead(final int reconfigType, final int valueToSet, final boolean set) throws Exception{
      // Synchronized so the read and the write are not split by another synchronized call on this
      // object; for example 0x5 with valueToSet 0x4 and set false writes 0x1.
      int val = read(reconfigType);
      if (set) {
         // set the bit (or bits) [valueToSet] in [val]
         val |= valueToSet;
      } else {
         // clear the bit (or bits) [valueToSet] in [val]
         val &= ~valueToSet;
      }
      write(reconfigType, val);
   }

   // READ DATA FROM REG
   synchronized int read(final int reconfigType) throws Exception
   {
      // A busy status before the command throws rather than waiting.
      int status = readMemoryAndWait(EyeMonitorRegisters.Status.ADDR);
      int value;
      if ((status & EyeMonitorRegisters.Status.STATUS_BUSY) != 0) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.ErrorRead"));
      }
      writeMemoryAndWait(EyeMonitorRegisters.LogicalChannel.ADDR, channelAddr);
      writeMemoryAndWait(EyeMonitorRegisters.ReconfigType.ADDR, reconfigType);
      writeMemoryAndWait(EyeMonitorRegisters.Status.ADDR, EyeMonitorRegisters.Status.COMMAND_READ);
      // The poll has no bound: it ends only when the busy bit clears or readMemoryAndWait throws.
      do {
         status = readMemoryAndWait(EyeMonitorRegisters.Status.ADDR);
      } while ((status & EyeMonitorRegisters.Status.STATUS_BUSY) != 0);

      // The error bit is checked only after busy clears, and only then is ReconfigVal read.
      if ((status & EyeMonitorRegisters.Status.STATUS_ERROR) != 0) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.ErrorReadAddr"));
      }

      value = readMemoryAndWait(EyeMonitorRegisters.ReconfigVal.ADDR);
      return value;
   }
   //WRITE DATA TO REG
   synchronized void write(final int reconfigType, final int reconfigVal) throws Exception{
      int status = readMemoryAndWait(EyeMonitorRegisters.Status.ADDR);
      if ((status & EyeMonitorRegisters.Status.STATUS_BUSY) != 0) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.ErrorWrite"));
      }
      writeMemoryAndWait(EyeMonitorRegisters.LogicalChannel.ADDR, channelAddr);
      writeMemoryAndWait(EyeMonitorRegisters.ReconfigType.ADDR, reconfigType, reconfigVal);
      writeMemoryAndWait(EyeMonitorRegisters.Status.ADDR, EyeMonitorRegisters.Status.COMMAND_WRITE);
      // Without the one-shot skip the write waits for busy to clear and turns a set error bit into
      // an exception.
      if (!m_skip_write_status_check) {
         do {
            status = readMemoryAndWait(EyeMonitorRegisters.Status.ADDR);
         } while ((status & EyeMonitorRegisters.Status.STATUS_BUSY) != 0);
         if ((status & EyeMonitorRegisters.Status.STATUS_ERROR) != 0) {
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.ErrorWriteAddr"));
         }
      } else {
         m_skip_write_status_check = false;
      }
   }

}
