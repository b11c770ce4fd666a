/*
 * Reads and writes the analog settings of one transceiver channel: TX output swing (VOD), pre-tap
 * and first post-tap preemphasis, RX DC gain and RX equalizer control. Each accessor turns a user
 * setting number into a register bit field and back, through a MIF writer looked up when the
 * service opens. openService walks from this node up two parents and down to mifwriter/driver; if
 * any step fails the writer is left null, and accessors that call throwIfNoMifWriter then throw a
 * user message. The VOD, pre-tap and post-tap setters also compute extra switch bits from rule
 * tables keyed by device family and the current TX common mode. Public accessors require the
 * service to be open, and setLogicChannelAddr chooses which channel later reads and writes reach.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigMifWriter;

public class TransceiverReconfigAnalogSVGT extends ChannelServiceWithSimpleWriteLock implements
        ITransceiverReconfigAnalog {

    /**
     * Node this service is attached to; openService starts its writer lookup from this node's
     * parent.
     */
    private ISystemNode m_system_node;

    /**
     * Register access object used by every read and write here; set by the first constructor and
     * replaced, or set to null, by openService.
     */
    private ITransceiverReconfigMifWriter m_mifwriter;
    
    /**
     * Highest user setting per control, checked by the setters and reported by the get...Max
     * methods; 0x1F is 31, 0xF is 15, 0x13 is 19 and 0x8 is 8.
     */
    private final int MAX_VOD_VALUE = 5;
    private final int MAX_POST_TAP_VALUE = 0x1F;
    private final int MAX_PRE_TAP_VALUE = 0xF;
    private final int MAX_DC_GAIN_VALUE = 0x13;
    private final int MAX_EQ_CTRL_VALUE = 0x8;
    /**
     * Reported as the second post-tap maximum, matching getTxPreemph2t, which always returns -1.
     */
    private final int MAX_TAP2_VALUE = -1;

    /**
     * Copy of the last logical channel address set here or read back from the writer.
     */
    private int channelAddr;

    /**
     * openService reassigns m_mifwriter, so the writer passed here is used only until the service
     * opens, and a failed lookup there sets it to null.
     */
    public TransceiverReconfigAnalogSVGT(ISystemNode node,
            ITransceiverReconfigMifWriter mifWriter) {
        super(node);
        m_system_node = node;
        m_mifwriter = mifWriter;
    }

    public TransceiverReconfigAnalogSVGT(ISystemNode node) {
        super(node);
        m_system_node = node;
    }

    /**
     * Closes the writer if one exists; the field keeps its reference afterwards.
     */
    @Override
    protected synchronized void closeService() {
        if (m_mifwriter != null) {
            m_mifwriter.close();
        }
    }

    /**
     * Expects the node tree parent, parent of that, then children "mifwriter" and "driver"; any
     * exception on that path, or from open(), leaves m_mifwriter null instead of failing the open.
     */
    @Override
    protected synchronized void openService() throws Exception {
        try {
            ISystemNode analog = m_system_node.getParent();
            ISystemNode reconfig = analog.getParent();
            ISystemNode mifwriter = reconfig.getChildByName("mifwriter");
            ISystemNode mifdriver = mifwriter.getChildByName("driver");
            m_mifwriter = mifdriver
                    .getInterface(ITransceiverReconfigMifWriter.class);
            m_mifwriter.open();
        } catch (Exception e) {
            m_mifwriter = null;
        }
    }

    /**
     * Stores the address locally and forwards it to the writer, which directs later register
     * accesses to that channel.
     */
    @Override
    public synchronized void setLogicChannelAddr(int addr) throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        channelAddr = addr;
        m_mifwriter.setLogicalChannelAddress(channelAddr);
    }

    /**
     * Refreshes the cached address from the writer, so the result reflects the writer rather than
     * the last local set.
     */
    @Override
    public synchronized int getLogicChannelAddr() throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        channelAddr = m_mifwriter.getLogicalChannelAddress();
        return channelAddr;
    }
    
    /**
     * Reads the 3-bit field starting at bit 4 of register 651. It has no writer check because its
     * callers run only after the public setters have already checked for a writer.
     */
    private int getCommonModeTX() throws Exception {
        check_service_state();
        int value = 0;
        value = m_mifwriter.read(651,3,4,true);
        return value;
    }
    
    //Step:SV GT -> RX DC Gain
    @Override
    public int getRxDCGain() throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int value = -1;
        value=m_mifwriter.read(52,0,8,true);
        // Keeps register bit 0 and shifts bits 2..7 down into bits 1..6. For example, raw 0x1D
        // gives 0x01 | 0x0E = 15, which the switch below maps to setting 14.
        value=((value&0x01) | ((value>>1)&0x7e));
        
        //bit 1 of the register is not part of the gain code and is dropped here
        //the even codes 0,2,4,6,14,22,30,62,94,126 map to settings 0..9
        //the odd  codes 1,3,5,7,15,23,31,63,95,127 map to settings 10..19
        switch(value){
        case 0:              value=0; break;
        case 1:              value=10; break;
        case 2:              value=1; break;
        case 3:              value=11; break;
        case 4:              value=2; break;
        case 5:              value=12; break;
        case 6:              value=3; break;
        case 7:              value=13; break;
        case 14:             value=4; break;
        case 15:             value=14; break;
        case 22:             value=5; break;
        case 23:             value=15; break;
        case 30:             value=6; break;
        case 31:             value=16; break;
        case 62:             value=7; break;
        case 63:             value=17; break;
        case 94:             value=8; break;
        case 95:             value=18; break;
        case 126:            value=9; break;
        case 127:             value=19; break;
        default:             throw new IllegalArgumentException("DC Gain translation error");
        }
        return value;
    }

    //Step:SV GT -> RX DC Gain
    @Override
    public void setRxDCGain(int rxDCGain) throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int value = rxDCGain;
        // Accepts settings 0..19; the switch then gives the inverse of the decode table in
        // getRxDCGain.
        if((value<0)||(value>MAX_DC_GAIN_VALUE)) {throw new IllegalArgumentException("invalid DC Gain value:" + value);}
        switch(value){
        case 0:             value=0; break;
        case 1:             value=2; break;
        case 2:             value=4; break;
        case 3:             value=6; break;
        case 4:             value=14; break;
        case 5:             value=22; break;
        case 6:             value=30; break;
        case 7:             value=62; break;
        case 8:             value=94; break;
        case 9:             value=126; break;
        case 10:            value=1; break;
        case 11:            value=3; break;
        case 12:            value=5; break;
        case 13:            value=7; break;
        case 14:            value=15; break;
        case 15:            value=23; break;
        case 16:            value=31; break;
        case 17:            value=63; break;
        case 18:            value=95; break;
        case 19:            value=127; break;
        default:            throw new IllegalArgumentException("DC Gain setting error");
        }
        int old;
        // Reads the current bit 1 so the write below leaves it unchanged.
        old=m_mifwriter.read(52,1,1,true);
        // Moves code bits 1..6 up to register bits 2..7, keeps the old bit 1 and puts code bit 0
        // in bit 0. For example, setting 14 gives code 15, so 28 | 0 | 1 = 0x1D, which getRxDCGain
        // decodes back to 14.
        value=((value<<1)&0xfc)|((old<<1)&0x02)|(value&0x01);
        m_mifwriter.write(52,0,8,value,true);
    }

    //Step:SV GT -> RX EQ Ctrl
    @Override
    public int getRxEqctrl() throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int value = 0;
        int first = 0;
        int second = 0;
        
        // The setting is recognized only from the exact pair of the upper byte of register 52 and
        // all of register 53 that setRxEqctrl writes; any other combination throws.
        first=m_mifwriter.read(52,8,8,true);
        second=m_mifwriter.read(53,0,16,true);
               
        if (first==0x00)
        {
            if(second==0x0000) value=0;
            else if(second==0x00F0) value=2;
            else if(second==0x0FF0) value=5;
            else if(second==0xFFF0) value=8;
            else throw new IllegalArgumentException("read back EQ ctrl translation error");
        }
        else if(first==0x0F)
        {
            if(second==0x00F0) value=1;
            else if(second==0x0FF0) value=4;
            else throw new IllegalArgumentException("read back EQ ctrl translation error");
        }
        else if(first==0xFF)
        {
            if(second==0x0FF0) value=3;
            else if(second==0xFFFF) value=6;
            else if(second==0xFFF0) value=7;
            else throw new IllegalArgumentException("read back EQ ctrl translation error");
        }
        else throw new IllegalArgumentException("read back EQ ctrl translation error");
        
        return value;
    }

    
    //Step:SV GT -> RX EQ Ctrl
    @Override
    public void setRxEqctrl(int rxEqctrl) throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int value = rxEqctrl;
        // Accepts settings 0..8; each case writes a fixed byte to register 52 and then a fixed
        // 16-bit word to register 53.
        if ((value<0) || (value > MAX_EQ_CTRL_VALUE)) { throw new IllegalArgumentException("Illegal value EQ Ctrl: " + value); }
        switch(value){
        case 0: 
            m_mifwriter.write(52,8,8,0x00,true);
            m_mifwriter.write(53,0,16,0x0000,true);
            break;
        case 1:
            m_mifwriter.write(52,8,8,0x0F,true);
            m_mifwriter.write(53,0,16,0x00F0,true);
            break;
        case 2:
            m_mifwriter.write(52,8,8,0x00,true);
            m_mifwriter.write(53,0,16,0x00F0,true);
            break;
        case 3:
            m_mifwriter.write(52,8,8,0xFF,true);
            m_mifwriter.write(53,0,16,0x0FF0,true);
            break;
        case 4:
            m_mifwriter.write(52,8,8,0x0F,true);
            m_mifwriter.write(53,0,16,0x0FF0,true);
            break;
        case 5:
            m_mifwriter.write(52,8,8,0x00,true);
            m_mifwriter.write(53,0,16,0x0FF0,true);
            break;
        case 6:
            m_mifwriter.write(52,8,8,0xFF,true);
            m_mifwriter.write(53,0,16,0xFFFF,true);
            break;
        case 7:
            m_mifwriter.write(52,8,8,0xFF,true);
            m_mifwriter.write(53,0,16,0xFFF0,true);
            break;
        case 8:
            m_mifwriter.write(52,8,8,0x00,true);
            m_mifwriter.write(53,0,16,0xFFF0,true);
            break;
        default:
            throw new IllegalArgumentException("invalid value passed");
        } 
    }

    //Step:SV GT -> VOD Ctrl
    @Override
    public int getTxVodctrl() throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int ret = 0;
        // A 5-bit field at bit 2 of register 652 holding a thermometer code: setting n sets the
        // lowest n bits, so 3 reads as 0x7. Any other pattern throws.
        ret=m_mifwriter.read(652,2,5,true);
        switch(ret){
        case 0x0 : ret = 0; break;
        case 0x1 : ret = 1; break;
        case 0x3 : ret = 2; break;
        case 0x7 : ret = 3; break;
        case 0xF : ret = 4; break;
        case 0x1F : ret = 5; break;
        default: throw new IllegalArgumentException("readback invalid VOD value");
        }
        return ret;
    }

    //Step:SV GT -> VOD Ctrl
    @Override
    public void setTxVodctrl(int txVodctrl) throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int value=0;
        // Accepts settings 0..5; the switch gives the same thermometer code that getTxVodctrl
        // decodes.
        if ((txVodctrl<0) || (txVodctrl > MAX_VOD_VALUE)) { throw new IllegalArgumentException("Illegal value VOD Ctrl: " + txVodctrl); }

        switch(txVodctrl){
        case 0: value=0x0; break;
        case 1: value=0x1; break;
        case 2: value=0x3; break;
        case 3: value=0x7; break;
        case 4: value=0xF; break;
        case 5: value=0x1F; break;
        default: throw new IllegalArgumentException("invalid VOD value");
        }

        m_mifwriter.write(652,2,5,value,true);
        // The switch bits are derived from the setting number, not from the code just written.
        setVodSwitch(txVodctrl);
    }
    
    /**
     * Builds 4 switch bits for bits 6..9 of register 654: rule i is evaluated with the VOD setting
     * and TX common mode, and its output is shifted left by i and ORed in. If the rules give
     * 1,0,1,1 the write value is 13. An output of -1 throws before this write, so the VOD code
     * written by the caller stays in place while the switch bits are unchanged.
     */
    private void setVodSwitch(int vodCtrl) throws Exception {
        int commonMode = getCommonModeTX();

        int writeValue = 0;
        int output;
        
        TransmitterDeviceFamily transmitterFamily = new TransmitterDeviceFamily(getFamilyType());
        String configuration = RuleBasedCheckerUtil.getConfiguration(transmitterFamily);
        String[] paramValues = RuleBasedCheckerUtil.getVodSwitchParam(transmitterFamily, Integer.toString(vodCtrl), Integer.toString(commonMode));

        for(int i = 0; i < 4; i ++){
	        String rule = RuleBasedCheckerUtil.getRuleVodSwitch(transmitterFamily, i);
	        output = RuleBasedCheckerUtil.getRBCSwitchValues(rule, configuration, paramValues);
	        if( output == -1) {
	        	throw new RuntimeException("Internal Error: RBC not active for SV GT Switch settings");
	        }
	        writeValue |= (output << i);
        }
        m_mifwriter.write(654,6,4,writeValue,true);
    }
    
    /**
     * Same scheme as setVodSwitch with two rules, writing bits 2..3 of register 1257 from the
     * post-tap setting and common mode.
     */
    private void setPostTapSwitch(int postTap) throws Exception {
        int commonMode = getCommonModeTX();

        int writeValue = 0;
        int output;
        
        TransmitterDeviceFamily transmitterFamily = new TransmitterDeviceFamily(getFamilyType());
        String configuration = RuleBasedCheckerUtil.getConfiguration(transmitterFamily);
        String[] paramValues = RuleBasedCheckerUtil.getPostTapSwitchParam(transmitterFamily, Integer.toString(postTap), Integer.toString(commonMode));

        for(int i = 0; i < 2; i ++){
	        String rule = RuleBasedCheckerUtil.getRulePostTapSwitch(transmitterFamily, i);
	        output = RuleBasedCheckerUtil.getRBCSwitchValues(rule, configuration, paramValues);

	        if( output == -1) {
	        	throw new RuntimeException("Internal Error: RBC not active for SV GT Switch settings");
	        }
	        writeValue |= (output << i);
        }
        m_mifwriter.write(1257,2,2,writeValue,true);
    }
    
    /**
     * Same scheme with two pre-tap rules, writing bits 0..1 of register 1257; the caller passes
     * the magnitude, without its sign.
     */
    private void setPreTapSwitch(int preTap) throws Exception {
        int commonMode = getCommonModeTX();

        int writeValue = 0;
        int output;
        
        TransmitterDeviceFamily transmitterFamily = new TransmitterDeviceFamily(getFamilyType());
        String configuration = RuleBasedCheckerUtil.getConfiguration(transmitterFamily);
        String[] paramValues = RuleBasedCheckerUtil.getPreTapSwitchParam(transmitterFamily, Integer.toString(preTap), Integer.toString(commonMode));

        for(int i = 0; i < 2; i ++){
	        String rule = RuleBasedCheckerUtil.getRulePreTapSwitch(transmitterFamily, i);
	        output = RuleBasedCheckerUtil.getRBCSwitchValues(rule, configuration, paramValues);

	        if( output == -1) {
	        	throw new RuntimeException("Internal Error: RBC not active for SV GT Switch settings");
	        }
	        writeValue |= (output << i);
        }
        m_mifwriter.write(1257,0,2,writeValue,true);
    }

    /**
     * Passes the service and writer checks, then reports -1 in place of a value.
     */
    @Override
    public int getTxPreemph2t() throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        return -1;
    }

    /**
     * Sign-magnitude: the magnitude is 4 bits at bit 10 of register 654 and the sign flag is bit 6
     * of register 655, so magnitude 5 with the flag set returns -5.
     */
    @Override
    public int getTxPreemphPreTap() throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int value;
        value=m_mifwriter.read(654,10,4,true);
        
        int invert;
        invert=m_mifwriter.read(655,6,1,true);
        
        if(invert == 1){
            value = -value;
        }
        return value;
    }

    /**
     * Unsigned 5-bit post-tap at bits 0..4 of register 655, shared with the pre-tap sign flag at
     * bit 6.
     */
    @Override
    public int getTxPreemph1t() throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int value;
        value=m_mifwriter.read(655,0,5,true);
        return value;
    }

    @Override
    public void setTxPreemph1t(int txPreemph1t) throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int value = txPreemph1t;
        // Accepts 0..31; after the field write, the switch bits are recomputed from the same
        // value.
        if((value<0)||(value > MAX_POST_TAP_VALUE)){throw new IllegalArgumentException("invalid post-tap value");}
        m_mifwriter.write(655,0,5,value,true);
        
        setPostTapSwitch(txPreemph1t);
    }

    /**
     * Unlike the other setters, it neither checks for a writer nor uses its argument.
     */
    @Override
    public void setTxPreemph2t(int txPreemph2t) throws Exception {
        // the second post-tap is not written on this device
        check_service_state();
    }

    @Override
    public void setTxPreemphPreTap(int txPreemphPreTap) throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int value = txPreemphPreTap;
        int invert = 0;
        // Accepts -15..15 and splits it into a sign flag and a magnitude, so -7 becomes flag 1
        // with magnitude 7.
        if((value < -MAX_PRE_TAP_VALUE) || (value > MAX_PRE_TAP_VALUE)) {throw new IllegalArgumentException("invalid pre-tap value");}
        if(value < 0) { value = -value; invert = 1; } else invert = 0;
        // The sign flag is written before the magnitude, and only the magnitude goes to the switch
        // rules.
        m_mifwriter.write(655,6,1,invert,true);
        m_mifwriter.write(654,10,4,value,true);
        
        setPreTapSwitch(value);
    }

    /**
     * Uses the base class open state; the message text comes from the TransceiverMessages key.
     */
    private void check_service_state() throws Exception {
        if (!isOpen()) {
            throw new TCLCommand.UserMsgLogException(
                    TransceiverMessages
                            .getString("TransceiverReconfigAnalogSV.ServiceNotOpen"));
        }
    }

    /**
     * Identifies this object as the ITransceiverReconfigAnalog service type.
     */
    @Override
    public Class<? extends IChannelService> getFlavor() {
        return ITransceiverReconfigAnalog.class;
    }

    /**
     * Accepts the flag and does nothing with it.
     */
    @Override
    public void setEnableSkipWriteStatus(boolean skipped) {
    }

    @Override
    public int getTxVodctrlMax() {
        return MAX_VOD_VALUE;
    }

    /**
     * Raw register access: position, length and data go to the writer unchanged, with no range
     * check, translation or switch update.
     */
    @Override
    public void setRegister(int regNumber, int shiftAmount, int length, int data)
            throws Exception {
        check_service_state();
        m_mifwriter.write(regNumber,shiftAmount,length,data,true);
    }

    /**
     * Raw read of any field, returned without decoding.
     */
    @Override
    public int getRegister(int regNumber, int shiftAmount, int length)
            throws Exception {
        check_service_state();
        int ret;
        ret = m_mifwriter.read(regNumber, shiftAmount, length,true);
        return ret;
    }

    /**
     * Turns a missing writer, for example after a failed openService lookup, into a user-facing
     * message.
     */
    private void throwIfNoMifWriter() throws Exception {
        if (m_mifwriter == null) {
            throw new TCLCommand.UserMsgLogException("No MIF writer detected.");
        }
    }

    @Override
    public int getRxEqctrlMax() {
        return MAX_EQ_CTRL_VALUE;
    }

    @Override
    public int getRxDCGainMax() {
        return MAX_DC_GAIN_VALUE;
    }

    /**
     * This is a magnitude; setTxPreemphPreTap accepts values from its negative up to this value.
     */
    @Override
    public int getTxPreemphPreTapMax() {
        return MAX_PRE_TAP_VALUE;
    }

    @Override
    public int getTxPreemph1tMax() {
        return MAX_POST_TAP_VALUE;
    }

    @Override
    public int getTxPreemph2tMax() {
        return MAX_TAP2_VALUE;
    }

    /**
     * Fixed family, used to build the TransmitterDeviceFamily that selects the switch rules.
     */
    @Override
    public DeviceFamily.EDeviceFamily getFamilyType() {
        return DeviceFamily.EDeviceFamily.STRATIX_V_GT;
    }
}
