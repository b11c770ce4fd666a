/*
 * Reads and writes bit fields of transceiver registers through a command window: the register
 * number goes to the offset register, a logical or physical read or write command goes to the
 * control and status register, the code polls until busy clears and checks the error bit. read
 * extracts a field from the returned word, and write replaces a field by reading the register
 * first and merging the new bits. The logical channel address is written straight to its window
 * register. The constructor registers this object on the node.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigMifWriter;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;

/*! \ingroup transceivers_internal
 * \internal
 * \brief Transceiver Reconfig Mif Writer implementation.
 */
public class TransceiverReconfigMifWriter extends ChannelServiceWithSlaveHandler implements ITransceiverReconfigMifWriter
{
   //~ Instance fields --------------------------------------------------------
   private boolean m_skip_write_status_check = false;
   private int channelAddr; // Channel address
   private static final int LOGICAL_CHANNEL_REG_OFFSET = 0x0;
   private static final int PHYSICAL_INTERFACE_REG_OFFSET = 0x4;
   private static final int CONTROL_STATUS_REG_OFFSET = 0x8;
   private static final int OFFSET_REG_OFFSET = 0xC;
   private static final int DATA_REG_OFFSET = 0x10;
   private static final int COMMAND_WRITE_LOGICAL = 0x9;
   /**
    * Each physical command differs from its logical one only by bit 0x4, chosen by
    * usePhysicalAddress.
    */
   private static final int COMMAND_WRITE_PHYSICAL = 0xD;
   private static final int COMMAND_READ_LOGICAL = 0xA;
   private static final int COMMAND_READ_PHYSICAL = 0xE;
   private static final int STATUS_BUSY = 0x100;
   private static final int STATUS_ERROR = 0x200;
   public TransceiverReconfigMifWriter( ISystemNode node )
   {
      super(node);
      node.putInterface(ITransceiverReconfigMifWriter.class, (ITransceiverReconfigMifWriter)this);
   }

   private void check_service_state() throws Exception
   {
      if (!isOpen()) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.ServiceNotOpen"));
      }
   }

   @Override
   public void setLogicalChannelAddress( int channel ) throws Exception
   {
      check_service_state();
      channelAddr=channel;
      // The address goes to hardware at once and is also cached.
      writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
   }

   @Override
   public int getLogicalChannelAddress() throws Exception
   {
      check_service_state();
      // Refreshes the cached address from hardware.
      channelAddr = readMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET);
      return channelAddr;
   }

   @Override
   public void write(int regNumber, int offset, int length, int data, boolean usePhysicalAddress) throws Exception
   {
      check_service_state();
      execute_write_task(regNumber,data,offset,length,usePhysicalAddress,true);
   }

   @Override
   public int read(int regNumber, int offset, int length, boolean usePhysicalAddress) throws Exception
   {
      check_service_state();
      int mask = 0;
      // Builds length ones shifted to offset; for offset 4 and length 3 the mask is 0x70, so a
      // register value 0xA5 yields 0x20 shifted down to 2.
      for(int i=0;i<length; ++i){
         mask=((mask<<1)|0x1);
      }
      mask=(mask<<offset);
      // unsigned shift so that a field containing bit 31 is not sign-extended
      int ret = (((execute_read_task(regNumber,usePhysicalAddress)&(mask)))>>>offset);
      return ret;
   }

   @Override
   public Class<? extends IChannelService> getFlavor()
   {
      return ITransceiverReconfigMifWriter.class;
   }

   private synchronized int execute_read_task(int registerNumber,boolean usePhysicalAddress) throws Exception
   {
      int status = readMemoryAndWait(CONTROL_STATUS_REG_OFFSET);
      int value;
      if ((status & STATUS_BUSY) != 0) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.ErrorRead"));
      }
      writeMemoryAndWait(OFFSET_REG_OFFSET, registerNumber);
      writeMemoryAndWait(CONTROL_STATUS_REG_OFFSET, usePhysicalAddress ? COMMAND_READ_PHYSICAL : COMMAND_READ_LOGICAL);
      do {
         status = readMemoryAndWait(CONTROL_STATUS_REG_OFFSET);
      } while ((status & STATUS_BUSY) != 0);

      if ((status & STATUS_ERROR) != 0) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigMifWriter.ErrorReadAddr"));
      }

      value = readMemoryAndWait(DATA_REG_OFFSET);
      return value;

   }

   private synchronized void execute_write_task(int registerNumber,int data,int offset,int length, boolean usePhysicalAddress,boolean readFirst) throws Exception
   {
      // Data wider than the field is rejected, for example data 8 with length 3 gives 8>>3 = 1.
      if((data>>length)>0 || offset<0 || offset>32 || length<0 || length > 32){
         throw new TransceiverGeneralException("invalid input parameter");
      }
      ensureWritable();
      int writeValue=0;
      // With readFirst false, bits outside the field are written as 0; write always passes true.
      if(readFirst){
         writeValue = execute_read_task(registerNumber,usePhysicalAddress);
      }
      int clearMask = 0;
      // Shifts in length ones, then offset zeros; offset 4 and length 3 give 0x70.
      for(int i=0; i< offset+length; ++i){
         if(i<length){
            clearMask=clearMask<<1;
            clearMask=clearMask|0x1;
         }
         if(i>=length){
            clearMask=clearMask<<1;
         }
      }
      int valueMask = data;
      for(int i=0;i<offset; ++i){
         valueMask=(valueMask<<1);
      }
      writeValue &=~clearMask;
      // Masking the shifted data keeps the change inside the field: register 0xA5 with data 5
      // becomes 0x85, then 0xD5.
      writeValue |=valueMask & clearMask;
      int status = readMemoryAndWait(CONTROL_STATUS_REG_OFFSET);
      if ((status & STATUS_BUSY) != 0) {
         throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.ErrorWrite"));
      }
      writeMemoryAndWait(OFFSET_REG_OFFSET, registerNumber, writeValue);
      writeMemoryAndWait(CONTROL_STATUS_REG_OFFSET, usePhysicalAddress ? COMMAND_WRITE_PHYSICAL :COMMAND_WRITE_LOGICAL );
      // The skip flag applies to one write only and is cleared after use.
      if (!m_skip_write_status_check) {
         do {
            status = readMemoryAndWait(CONTROL_STATUS_REG_OFFSET);
         } while ((status & STATUS_BUSY) != 0);
         if ((status & STATUS_ERROR) != 0) {
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigMifWriter.ErrorWriteAddr"));
         }
      } else {
         m_skip_write_status_check = false;
      }

   }

   @Override
   public int getPhysicalInterface() throws Exception {
      check_service_state();
      int physicalInterface = readMemoryAndWait(PHYSICAL_INTERFACE_REG_OFFSET);
      return physicalInterface;
   }

}
