package com.torrazo.systemconsole.internal.plugin.trace.capture;

import com.torrazo.systemconsole.core.services.ITraceCaptureChannel;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The registers of trace store agent and their fields are summarized in the class. It can read/write
 * the entire register and extract specific field information.
 *
 *  Trace Store Agent Register Map:
 *
 * Reg  Field                     Type       Width (Bits)  Description
 * ---  ------------------------  ---------  ------------  ----------------------------------------------------
 *   0  Buffer Address            CONSTANT   ADDR_WIDTH    the actual size of the trace buffer is 2 ** ADDR_WIDTH
 *   1  PPD Channel Field Width   CONSTANT    8
 *      PPD Packet Length Width   CONSTANT    8
 *      Max PPD Packets per Cell  CONSTANT    8
 *      Cell Header Length        CONSTANT    8
 *   2  Precounter Width          CONSTANT    8
 *      Counter Width             CONSTANT    8             Width of Time Counter
 *      Credit Field Width        CONSTANT    8             BPCRD_DATA_WIDTH
 *      Max Output Packet Length  CONSTANT    8             Max Packet len in words
 *   3  Address Width             CONSTANT    8
 *      Fill Level Width          CONSTANT    8
 *
 *   4 (Read/Write) Constants set up by the design that define an address range within the trace buffer.
 *                  ADDR_WIDTH+1 set to 0 to read, set to 1 to write, ADDR_WIDTH-1 downto 0 specify address.
 *
 *   4 (Read) Actual start address for range within the trace buffer.
 *
 *   5 This register contains a count that is the number of words that have been written to the buffer.
 *
 *   8 Control register, see CtrlReg.
 *
 *   9 Bit 0  Write:     PERIODIC_TIME_SYNC_ENABLE - Read: periodic timer enabled status
 *       1  Write Pulse: Force time sync request - Read: unused
 *
 *  10 (Read-only) Contains data from the Timestamp Source Agent regarding the current time of
 *                 the counter. The data is padded with 0s if COUNTER_WIDTH < _agent_width.
 *
 *  11 Performance Counters Index
 *
 *  12 Performance Counters Data. Reads from the element specified by Performance Counter Index.
 *
 *  13 Programmed Post-Trigger Fill  32-bit PROGRAMMED_POST_TRIGGER_DEPTH minus one.
 *
 *  14 Mirror of AVST src_filter_reg[ADDR_WIDTH-1 downto 0]
 *  15 Mirror of AVST src_filter_reg[ADDR_WIDTH+1] (LOCAL_BAR)
 *  16 Mirror of AVST src_filter_reg[2*ADDR_WIDTH-1 downto ADDR_WIDTH]
 *  17 Mirror of AVST src_filter_reg[2*ADDR_WIDTH+1] (REMOTE_BAR)
 */
public final class TraceRegs {

  private TraceRegs () {
  }

  /**
   * Reads registers 1, 2, 3, 8, 9 and 10 in turn. Any exception is printed and the text built so
   * far is returned, so a failed read gives a partial report instead of an error.
   */
  public static String display (ITraceCaptureChannel channel) {
    StringBuffer sb = new StringBuffer();

    try {
      // ConfigInfoOneReg (reg 1)
      BaseTraceReg regOne = new ConfigInfoOneReg(0).read(channel);
      sb.append("Config Info One Register\n");
      sb.append("========================\n");
      // Prints each readable field as its name, its decimal value and its hex value.
      regOne.formatAll(sb);

      // ConfigInfoTwoReg (reg 2)
      BaseTraceReg regTwo = new ConfigInfoTwoReg(0).read(channel);
      sb.append("Config Info Two Register\n");
      sb.append("========================\n");
      regTwo.formatAll(sb);

      // ConfigInfoThreeReg (reg 3)
      BaseTraceReg regThree = new ConfigInfoThreeReg(0).read(channel);
      sb.append("Config Info Three Register\n");
      sb.append("========================\n");
      regThree.formatAll(sb);

      // CtrlReg (reg 8)
      BaseTraceReg ctrlReg = new CtrlReg(0).read(channel);
      sb.append("Control Register\n");
      sb.append("================\n");
      ctrlReg.formatAll(sb);

      // TimeSyncCtrlReg (reg 9)
      BaseTraceReg tscReg = new TimeSyncCtrlReg(0).read(channel);
      sb.append("Time Sync Control Register\n");
      sb.append("==========================\n");
      tscReg.formatAll(sb);

      // Register 2 must already be read: COUNTER_WIDTH masks the counter and PRECOUNTER_WIDTH
      // shifts it. For example, a raw count of 5 with a precounter width of 4 prints 80.
      long regValLong = TimeSyncCounterReg.read(channel, regTwo.getValue(ConfigInfoTwoReg.Fields.COUNTER_WIDTH));
      sb.append("Time Sync Counter Register\n");
      sb.append("==========================\n");
      sb.append("\t");
      sb.append("TIME_STAMP_COUNT");
      sb.append(": ");
      sb.append(String.format("%d", regValLong << regTwo.getValue(ConfigInfoTwoReg.Fields.PRECOUNTER_WIDTH)));
      sb.append("\n");
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return sb.toString();
  }

  /* /////////////////////////////////////////////////////////////////////////
   * Helpers, etc.
   */
  public enum Access {
    /**
     * WRITE_ONLY fields are skipped by formatAll and cleared after each encoded value, so they act
     * as one-shot pulses.
     */
    CONSTANT, READ_WRITE, READ_ONLY, WRITE_ONLY
  }

  /**
   * A field is a right-aligned mask placed at bit offset within the 32-bit register value.
   */
  static class FieldInfo {
    private FieldInfo(Access accessKind, int offset, int mask) {
      this.accessKind = accessKind;
      this.offset = offset;
      this.mask = mask;
    }

    public Access getAccessKind () {
      return this.accessKind;
    }
    public int getOffset () {
      return this.offset;
    }
    public int getMask() {
      return this.mask;
    }
    int insert (int regVal, int fieldVal) {
      // Clears the field, then ORs in fieldVal cut to mask, so extra bits of fieldVal never spill
      // into neighbouring fields. For example, with offset 8 and mask 0xFF, insert(0x12345678,
      // 0xAB) gives 0x1234AB78.
      return (regVal & ~(mask << offset)) | ((fieldVal & mask) << offset);
    }
    int extract (int regVal) {
      // The arithmetic shift can bring in sign bits, but the mask drops them: with offset 24 and
      // mask 0xFF, extract(0xAB000000) gives 0xAB.
      return (regVal >> offset) & mask;
    }
    private final Access accessKind;
    private final int offset;
    private final int mask;
  }

  private static String formatField (String prepend, String field, int val, String append) {
    // For example, prepend "\t", field "RUNNING", val 10 and append "\n" give "\tRUNNING: 10
    // (0xA)\n".
    return String.format("%s%s: %d (0x%X)%s", prepend, field, val, val, append);
  }

  /* /////////////////////////////////////////////////////////////////////////
   * Trace Store Agent Register Definitions
   */
  private static final int CONFIG_INFO_ONE_REG_ADDR    = 1;
  private static final int CONFIG_INFO_TWO_REG_ADDR    = 2;
  private static final int CONFIG_INFO_THREE_REG_ADDR  = 3;
  private static final int CONFIG_INFO_FOUR_REG_ADDR   = 4;
  private static final int CTRL_REG_ADDR               = 8;
  private static final int TIME_SYNC_CTRL_REG_ADDR     = 9;
  private static final int TIME_SYNC_COUNTER_REG_ADDR  = 10;

  public static final int TRIGGER_DEPTH_REG_ADDR        = 13;

  /**
   * ConfigInfoOneReg is a 32-bit register of constants containing trace store agent parameters
   * that may be useful to the host or the trace server. This register contains fields for:
   * 1) The width in words of the PPD channel field in the header of the cell data packets.
   *    Note: PPD0: The first packet per cell, does not have the PPD channel field in the header.
   *    PPD1-n: Packets with PPD channel field in header.
   *
   * 2) The width of the word length field in the header of each PPD.
   * 3) The maximum number of PPD packets per cell. This information is derived from the design
   *    parameters.
   * 4) The number of 512-bit words per cell header. If all of the fields in the cell header are
   *    used, then an additional 512-bit word will be added to the buffer per cell.
   *
   * This (plus other) info may be used by a trace server.
   *
   */
  public static final class ConfigInfoOneReg extends BaseTraceReg<ConfigInfoOneReg.Fields>
  {
    public enum Fields { PPD_CHANNEL_FIELD_WIDTH, PPD_PKT_LEN_FIELD_WIDTH, MAX_NUM_PPD_PER_CELL, CELL_HEADER_WORD_WIDTH }
    private static Map<Fields, FieldInfo> fieldMap = new EnumMap<ConfigInfoOneReg.Fields, FieldInfo>(ConfigInfoOneReg.Fields.class);
    static {
      // Four byte-wide constants in bits 0-7, 8-15, 16-23 and 24-31.
      fieldMap.put(Fields.PPD_CHANNEL_FIELD_WIDTH, new FieldInfo(Access.CONSTANT, 0,  0xFF));
      fieldMap.put(Fields.PPD_PKT_LEN_FIELD_WIDTH, new FieldInfo(Access.CONSTANT, 8,  0xFF));
      fieldMap.put(Fields.MAX_NUM_PPD_PER_CELL,    new FieldInfo(Access.CONSTANT, 16, 0xFF));
      fieldMap.put(Fields.CELL_HEADER_WORD_WIDTH,  new FieldInfo(Access.CONSTANT, 24, 0xFF));

    }

    public ConfigInfoOneReg(int regVal) {
      super(fieldMap, regVal);
    }

    @Override
    int getAddr() {
      return CONFIG_INFO_ONE_REG_ADDR;
    }
  }

  /**
   * ConfigInfoTwoReg is a 32-bit register of constants containing trace store agent parameters
   * that may be useful to the host or the trace server. This register contains fields for:
   * 1) The width of the virtual pre-counter.
   * 2) The width of the timestamp counter.
   * 3) The width of the credit field for PPD 0. PPD 1-n packets have the credit field in the cell header.
   * 4) The maximum output packet length in words. This is a fixed number for any specific hardware build.
   *
   * This (plus other) info may be used by a trace server.
   */
  public static final class ConfigInfoTwoReg extends BaseTraceReg<ConfigInfoTwoReg.Fields> {
    public enum Fields {
      PRECOUNTER_WIDTH, COUNTER_WIDTH, CREDIT_WIDTH, MAX_OUTPUT_PKT_LEN
    }

    private static Map<Fields, FieldInfo> fieldMap = new EnumMap<ConfigInfoTwoReg.Fields, FieldInfo>(ConfigInfoTwoReg.Fields.class);
    static {
      // display uses bits 0-7 as the precounter width and bits 8-15 as the counter width.
      fieldMap.put(Fields.PRECOUNTER_WIDTH, new FieldInfo(Access.CONSTANT, 0,  0xFF));
      fieldMap.put(Fields.COUNTER_WIDTH, new FieldInfo(Access.CONSTANT, 8,  0xFF));
      fieldMap.put(Fields.CREDIT_WIDTH, new FieldInfo(Access.CONSTANT, 16, 0xFF));
      fieldMap.put(Fields.MAX_OUTPUT_PKT_LEN, new FieldInfo(Access.CONSTANT, 24, 0xFF));
    }

    public ConfigInfoTwoReg(int regVal) {
      super(fieldMap, regVal);
    }

    @Override
    int getAddr() {
      return CONFIG_INFO_TWO_REG_ADDR;
    }
  }

  /**
   * ConfigThreeReg is a 32-bit register of constants containing trace store agent parameters
   * that may be useful to the host or the trace server. This register contains fields for:
   * 1) The width of the address used to write into the trace buffer. The actual size of the trace buffer is 2 ** ADDR_WIDTH
   * 2) The width of the fill count value in the fill count register.
   *
   * This (plus other) info may be used by a trace server.
   */
  public static final class ConfigInfoThreeReg extends BaseTraceReg<ConfigInfoThreeReg.Fields> {
    public enum Fields { ADDR_WIDTH, FILL_LEVEL_WIDTH }

    private static Map<Fields, FieldInfo> fieldMap = new EnumMap<Fields, FieldInfo>(Fields.class);
    static {
      fieldMap.put(Fields.ADDR_WIDTH, new FieldInfo(Access.CONSTANT, 0,  0xFF));
      fieldMap.put(Fields.FILL_LEVEL_WIDTH, new FieldInfo(Access.CONSTANT, 8,  0xFF));
    }

    public ConfigInfoThreeReg(int regVal) {
      super(fieldMap, regVal);
    }

    @Override
    int getAddr() {
      return CONFIG_INFO_THREE_REG_ADDR;
    }
  }

  /**
   * ConfigInfoFourReg is a 32-bit register containing the Trace Buffer start address of the currently
   * selected trace buffer. Use this register to determine the actual start address within the trace
   * buffer of a range set up by the design when the core is synthesized. Constants set up by the
   * design that define an address range within the trace buffer.
   */
  public static final class ConfigInfoFourReg {
    public ConfigInfoFourReg (int addrWidth, ITraceCaptureChannel channel) {
      // Keeps the low addrWidth bits of register 4. For example, an addrWidth of 12 gives a mask
      // of 0xFFF.
      this.mask = (1 << addrWidth) - 1;
      this.channel = channel;
    }
    public long getBufferStartAddr () throws Exception {
      // -1 marks "not yet read". The mask is never negative, so neither is the masked value, and
      // register 4 is read once and then cached for the life of this object.
      if (this.bufferStartAddr < 0) {
        this.bufferStartAddr = BaseTraceReg.read(this.channel, CONFIG_INFO_FOUR_REG_ADDR) & mask;
      }
      return this.bufferStartAddr;
    }

    private long bufferStartAddr = -1;
    private long mask;
    private ITraceCaptureChannel channel;
  }

  /**
   * ConfigInfoFiveReg is a 32-bit register containing the Trace Buffer size of the currently
   * selected trace buffer. Use this register to determine the actual size in words of the trace buffer.
   */
   public static final class ConfigInfoFiveReg {
   public ConfigInfoFiveReg (int addrWidth, int regVal) {
     this.mask = (1 << addrWidth) - 1;
     this.bufferSize = regVal;
   }

   public long getBufferSize () {
     return this.bufferSize;
   }

   private long bufferSize = -1;
   private long mask;
  }

  /**
   * CtrlReg is a read/write/wso 32-bit register that allows the user to control the state of the
   * trace store agent. This register is also used to start and stop the trace store agent filtering
   * trace data into the buffer. When the Trigger Control is enabled, the soft trigger generated from
   * WSO START=1 acts to trigger the Trigger Control when the core is enabled.
   *
   */
  public static final class CtrlReg extends BaseTraceReg<CtrlReg.Fields> {
    public enum Fields {
      FIFO_MODE, TRIGGER_ENABLE, STORE_AND_FWD_SEND, START, STOP, RUNNING, BUFFER_WRAPPED
      , WRITE_CONTROL_ACTIVE, HDR_PARSE_ACTIVE, READ_CONTROL_ACTIVE
      , WRITE_PIPE_EMPTY, READ_PIPE_EMPTY
    }

    private static Map<Fields, FieldInfo> fieldMap = new EnumMap<Fields, FieldInfo>(Fields.class);
    static {
      fieldMap.put(Fields.FIFO_MODE, new FieldInfo(Access.READ_WRITE, 0,  0x1));
      fieldMap.put(Fields.TRIGGER_ENABLE, new FieldInfo(Access.READ_WRITE, 1,  0x1));
      fieldMap.put(Fields.STORE_AND_FWD_SEND, new FieldInfo(Access.READ_WRITE, 2,  0x1));

      // START and STOP are pulses. Set them with update, then call write; getEncodedValue clears
      // them so a later write does not repeat them.
      fieldMap.put(Fields.START, new FieldInfo(Access.WRITE_ONLY, 8,  0x1));
      fieldMap.put(Fields.STOP, new FieldInfo(Access.WRITE_ONLY, 9,  0x1));

      fieldMap.put(Fields.RUNNING, new FieldInfo(Access.READ_ONLY, 16,  0x1));
      fieldMap.put(Fields.BUFFER_WRAPPED, new FieldInfo(Access.READ_ONLY, 17,  0x1));

      // PRIVATE, for internal debugging only.
      fieldMap.put(Fields.WRITE_CONTROL_ACTIVE, new FieldInfo(Access.READ_ONLY, 24,  0x1));
      fieldMap.put(Fields.HDR_PARSE_ACTIVE, new FieldInfo(Access.READ_ONLY, 25,  0x1));
      fieldMap.put(Fields.READ_CONTROL_ACTIVE, new FieldInfo(Access.READ_ONLY, 26,  0x1));
      fieldMap.put(Fields.WRITE_PIPE_EMPTY, new FieldInfo(Access.READ_ONLY, 28,  0x1));
      fieldMap.put(Fields.READ_PIPE_EMPTY, new FieldInfo(Access.READ_ONLY, 29,  0x1));
    }

    public CtrlReg(int regVal) {
      super(fieldMap, regVal);
    }

    @Override
    int getAddr() {
      return CTRL_REG_ADDR;
    }

    /**
     * Changes only the local copy. Nothing reaches the agent until write is called.
     */
    public void update (Fields key, int value) throws Exception {
      super.update (Collections.singletonMap(key, Integer.valueOf(value)));
    }
    public void update (Map<Fields, Integer> fields) throws Exception {
      super.update(fields);
    }
  }

  /**
   * TimeSyncCtrlReg is a read/write/wso 32-bit register that allows the user to control the
   * update of the Timestamp Source Agent.
   */
  public static final class TimeSyncCtrlReg extends BaseTraceReg<TimeSyncCtrlReg.Fields> {
    public enum Fields {
      PERIODIC_ENABLE, PULSE_REQ
    }

    private static Map<Fields, FieldInfo> fieldMap = new EnumMap<Fields, FieldInfo>(Fields.class);
    static {
      fieldMap.put(Fields.PERIODIC_ENABLE, new FieldInfo(Access.READ_WRITE, 0,  0x1));
      // PULSE_REQ is cleared after each encoded value, so only the write that follows setting it
      // carries the request bit.
      fieldMap.put(Fields.PULSE_REQ, new FieldInfo(Access.WRITE_ONLY, 1,  0x1));
    }

    public TimeSyncCtrlReg(int regVal) {
      super(fieldMap, regVal);
    }

    @Override
    int getAddr() {
      return TIME_SYNC_CTRL_REG_ADDR;
    }

    public void update (Fields key, int value) throws Exception {
      super.update (Collections.singletonMap(key, Integer.valueOf(value)));
    }

    public void update (Map<Fields, Integer> fields) throws Exception {
      super.update(fields);
    }
  }

  /**
   * TimeSyncCounterReg is a read-only 32-bit register. This counter is a virtual pre-counter.
   * The Actual register field width is TIME_SYNCT_FUNCTION.counter_size_lut()
   * A using entity stores a value which enables both the counter and its precounter portion. That value
   * can be tuned to decrease precounter's size and, in turn, increase the counter portion's
   * resolution. The actual value will be precounter width + counter width up to 32.
   */
  public static final class TimeSyncCounterReg {
    int getAddr() {
      return TIME_SYNC_COUNTER_REG_ADDR;
    }
    public static long read (ITraceCaptureChannel channel, int counterWidth) throws Exception {
      checkCounterWidth (counterWidth);
      // Reads one word from register 10 and waits up to 10 seconds for it. A timeout throws.
      Future<List<Integer>> future = channel.readConfig(null, TIME_SYNC_COUNTER_REG_ADDR, maxNumWords);
      List<Integer> value = future.get(10, TimeUnit.SECONDS);
      // Computed in long so that a width of 32 works: (1L << 32) - 1 cast to int keeps all 32
      // bits. A width of 8 gives 0xFF, and a width of 0 gives 0.
      int mask = (int)((1L << counterWidth) - 1);
      return value.get(0) & 0xFFFFFFFFL & mask;
    }
    public static void write (ITraceCaptureChannel channel, int counterWidth, long val) throws Exception {
      checkCounterWidth (counterWidth);
      // The cast drops bits of val above bit 31 before masking.
      int intVal = (int)val;
      int mask = (int)((1L << counterWidth) - 1);
      channel.writeConfig(null, TIME_SYNC_COUNTER_REG_ADDR, Collections.singletonList(intVal & mask));
    }
    private static void checkCounterWidth(int counterWidth) throws IllegalArgumentException {
      // Only widths above 32 are rejected.
      if (counterWidth > maxCounterWidth) throw new IllegalArgumentException ("Time Sync Counter Width should be 32 or fewer.");
    }
    /**
     * The counter is a single 32-bit word.
     */
    private static final int maxNumWords = 1;
    @SuppressWarnings("unused")
    private static final int maxNumBytes = maxNumWords * 4;

    // Constrains from the RTL which is not adhered to here are:
    // If precounter > 0 both counter and precounter width are 32
    // else if precounter == 0 counter width is 32
    // else if precounter == count width then counter width is 31
    // else if precounter == unused, counter width is unused
    // else
    // If counter_width >= _agent_width -> counter_width=32
    // else                             -> c_adapter_width=8
    // counterWidth is the sum of what entity returns for counter and precounter width.
    private static final int maxCounterWidth = 32;
  }

  /* ////////////////////////////////////////////////////////////////////////
   * Base Register Implementation
   */

  abstract static class BaseTraceReg<FIELDS extends Enum<FIELDS>> {
    /**
     * fieldMap is shared by every instance of the subclass and is only read here. value holds this
     * object's own copy of the register.
     */
    BaseTraceReg(final Map<FIELDS, FieldInfo> fieldMap, int regVal) {
      this.fieldMap = fieldMap;
      this.value.set(regVal);
    }

    abstract int getAddr();

    // ////////////////// read
    void read (int regVal) {
      this.value.set(regVal);
    }

    /**
     * Replaces the local copy with the register's current contents and returns this for chaining.
     */
    public @SuppressWarnings("unchecked") BaseTraceReg<FIELDS> read(ITraceCaptureChannel channel) throws Exception {
      this.read(read(channel, getAddr()));
      return this;
    }

    private static int read(ITraceCaptureChannel channel, int addr) throws Exception{
      Future<List<Integer>> future = channel.readConfig(null, addr, 1);
      // Waits up to 10 seconds and takes the first returned word. A timeout or failed read throws.
      return future.get(10, TimeUnit.SECONDS).get(0);
    }

    public int getValue (final FIELDS f) {
      int data = this.value.get();
      // A field without an entry in fieldMap makes this throw.
      FieldInfo info = this.fieldMap.get(f);
      return info.extract(data);
    }

    // ////////////////// format
    void formatAll (StringBuffer sb) {
      int data = this.value.get();
      for (Map.Entry<FIELDS, FieldInfo> entry: this.fieldMap.entrySet()) {
        FieldInfo info = entry.getValue();
        // Write-only fields are skipped. Their bits in the local copy are cleared after each
        // encoded value anyway.
        if (info.getAccessKind() == Access.WRITE_ONLY) continue;
        sb.append(formatField("\t", entry.getKey().toString(), info.extract(data), "\n"));
      }
      sb.append("\n");
    }

    // ////////////////// write
    private void update (final Map<FIELDS, Integer> fields) throws Exception
    {
      int old, data;
      // All fields are applied to one snapshot. The loop retries if another thread changed the
      // value in the meantime, so concurrent updates are not lost.
      do {
        old = this.value.get();
        data = old;
        for (Map.Entry<FIELDS, Integer> entry: fields.entrySet())
        {
          FieldInfo info = this.fieldMap.get(entry.getKey());
          data = info.insert (data, entry.getValue());
        }
      } while (!this.value.compareAndSet(old, data));
    }

    public void write(ITraceCaptureChannel channel) throws Exception {
      // Sends the value with its pulse bits as they were set, and clears those bits locally
      // through getEncodedValue.
      channel.writeConfig(null, getAddr(), Collections.singletonList(getEncodedValue()));
    }

    public int getEncodedValue () {
      // The value is taken before the pulse bits are cleared, so the caller sees them once. A
      // later call returns them as 0 unless update sets them again.
      int data = this.value.get();
      resetTriggerBits();
      return data;
    }

    private void resetTriggerBits () {
      int old, data;
      // Uses the same retry loop as update, writing 0 into every WRITE_ONLY field.
      do {
        old = this.value.get();
        data = old;
        for (FieldInfo info: this.fieldMap.values()) {
          if (info.getAccessKind() == Access.WRITE_ONLY) {
            data = info.insert (data, 0);
          }
        }
      } while (!this.value.compareAndSet(old, data));
    }

    private final Map<FIELDS, FieldInfo> fieldMap;
    private final AtomicInteger value = new AtomicInteger ();
  }
}
