/*
 * Provides JTAG debug operations over a channel created from the node's IJtagChannelFactory with
 * claims for 1 and 2. One operation is a loopback test that shifts a framed pattern through
 * overlay 1 and realigns the echoed bits. The others sense clock and reset state, or request a
 * reset, through a 3-bit scan on overlay 2. Each scan locks the channel, selects the overlay,
 * shifts data, and unlocks in a finally block. Failures in loop, sampleClock, sampleReset and
 * resetSystem are logged and reported through fallback return values rather than thrown.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.internal.core.ChannelService;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

@SuppressWarnings("restriction")
public class JTAGDebugService extends ChannelService implements IJTAGDebug {

	/**
	 * Null until openService or getClockDebugData creates it; it is reused while isOpen reports
	 * true.
	 */
	private IJtagChannel sld;
	
	public JTAGDebugService(ISystemNode node) {
		super(node);
		
	}
	
	@Override
	protected void closeService()  {
		
		if (sld != null && sld.isOpen()){
			try {
				sld.close();
			} catch (Exception e) {
				Logger logger = node.getInterface(Logger.class);
				logger.severe(e.getMessage());
			}
		}
		
	}

	@Override
	protected void openService() throws Exception {
		
		if (sld == null || !sld.isOpen()) {

			IJtagChannelFactory factory = node.getInterface(IJtagChannelFactory.class);
			if (factory == null) {
				throw new Exception("Unable to obtain IJtagChannelFactory");
			}

			// The claims for 1 and 2 match the overlays that loop and getClockDebugData select,
			// the same values as LOOPBACK_MODE and CLOCK_DEBUG in JTAGPhy.
			List<IJtagChannelFactory.JtagClaim> claims = Arrays.asList(new IJtagChannelFactory.JtagClaim(1, true), new IJtagChannelFactory.JtagClaim(2, true));
			sld = factory.create(claims);
		}
		
	}

	@Override
	public ByteBuffer loop(ByteBuffer loopPattern){

		// Initialize our buffers. The pattern is framed by a leading idle
		// character and sent through the loopback overlay.
			
		byte[] writeData = new byte[loopPattern.capacity()+2];
		// The frame is the pattern length plus 2. Index 0 holds the idle character used later for
		// bit alignment, the pattern follows, and the last byte is 0. For example, a 3-byte
		// pattern gives a 5-byte frame and a 40-bit scan. The copy uses capacity and absolute
		// gets, so the pattern's position and limit are ignored.
		writeData[0] = JTAGPhy.IDLE_CHARACTER ;
		
		for (int i = 1; i < loopPattern.capacity()+1; i++) {
			writeData[i] = loopPattern.get(i-1);
		}
		
		writeData[writeData.length-1] = 0; //fill end of loop pattern string
		ByteBuffer write = ByteBuffer.wrap(writeData);
		
		try {
			sld.lock(5000);
			sld.accessOverlay(1, false); // loopback mode
			
			ByteBuffer read = null;
			read = ByteBuffer.allocate(writeData.length);

			// The length is given in bits, eight per frame byte.
			sld.accessDr(writeData.length * 8, write, read);
			read.rewind();
			
			// Shift up to 8 times until the leading idle character lines up
			for(int i=0 ; i<8 ; i++) {
				// The buffer is shifted before the first test, so the unshifted capture is never
				// checked; each try moves the data one more bit, for at most 8 tries.
				shiftBufferOneBit(read);
				byte testByte = read.get();
				if(testByte != JTAGPhy.IDLE_CHARACTER) {
					//we do not want this result
					read.rewind(); // sync buffer with the shift back
					continue;
				}
				break;
			}
			// replenish read data
			ByteBuffer result = ByteBuffer.allocate(read.capacity() - 2);
			// Copies capacity minus 2 bytes from the current position. After a match that is byte
			// 1, the first pattern byte; if no shift matched, the last rewind leaves position 0.
			for(int j = 0; j < result.capacity(); j++) {
				result.put(j, read.get());
			}
			return result;
		} catch (Exception e) {
			Logger logger = node.getInterface(Logger.class);
			logger.severe(e.getMessage());
		} finally { 
			try {
				sld.unlock();
			} catch (ChannelException e) {}
		}

		// Reached only after an exception; an empty buffer signals the failure to the caller.
		return ByteBuffer.allocate(0);
	}

	/**
	 * Moves every bit one place toward the start in least-significant-first order: each byte's low
	 * bit becomes the high bit of the byte before it, byte 0's low bit is dropped, and the last
	 * byte gets a 0 on top. For example, {0x01, 0x03} becomes {0x80, 0x01}.
	 */
	private void shiftBufferOneBit(ByteBuffer readData) {
		byte previousLeastSignificantBit = 0x00;
		for(int j = readData.capacity() - 1 ; j >= 0 ; j--){
			
			byte value = readData.get(j);
            byte leastSignificantBit = previousLeastSignificantBit;  //bit carried in from the following byte
            previousLeastSignificantBit = (byte) (value & 0x01);        //grab the next least significant bit
            value = (byte) (value >> 1);                              //shift to the right
            
            if ( leastSignificantBit == 0x01) {                                // then add the carried bit as the most significant bit
            	value = (byte) (value | 0x80);
            } else {
            	// Needed because value >> 1 sign-extends the byte, so 0x80 shifts to 0xC0 and this
            	// mask restores 0x40.
            	value = (byte) (value & 0x7f);                      // otherwise clear the most significant bit
            }

            readData.put(j, value);    
		}
	}

	@Override
	public int sampleClock() {

		try {

			int debugData = getClockDebugData(false);

			// clock

			int isolatedClockBit = debugData & 2;

			// Bit 1 of the captured byte is the sampled clock level; the -1 below marks a failed
			// scan.
			if(isolatedClockBit == 2){
				return 1; //clock is high
			}else{
				return 0;
			}

		} catch(Exception e) {
			Logger logger = node.getInterface(Logger.class);
			logger.severe(e.getMessage());
		}

		return -1;
	}

	private byte getClockDebugData(boolean assertResetRequest) throws Exception {
		
		// Calls open() when the channel is missing or closed, so these helpers can run before
		// openService.
		if (sld == null || !sld.isOpen()) {
			open();
		}
		
		try {
			
			sld.lock(5000);
			sld.accessOverlay(2, false);
			
			int writeData = 0x00;
			if(assertResetRequest) {
				// Bit 2 of the written byte requests a reset; the same scan captures the status
				// bits that callers mask.
				writeData = 0x04;
			}			
			
			ByteBuffer write = ByteBuffer.allocate(1);
			write.put((byte) writeData);
			ByteBuffer read = ByteBuffer.allocate(1);

			sld.accessDr(3, write, read);
			// Only 3 bits are shifted, and callers test bits 0 to 2 of the returned byte.
			return read.get(0);

		} finally { 
			sld.unlock();
		} 		
	}

	@Override
	public int sampleReset() {

		try {

			// Bit 0 of the captured byte is the reset state.
			int debugData = getClockDebugData(false);

			// reset

			int isolatedResetBit = debugData & 1;

			if(isolatedResetBit == 1){
				return 1; //reset bit is set
			}else{
				return 0;
			}

		} catch(Exception e) {
			Logger logger = node.getInterface(Logger.class);
			logger.severe(e.getMessage());
		}

		return -1;
	}

	@Override
	public Class< ? extends IChannelService> getFlavor() {
		return IJTAGDebug.class;
	}

	@Override
	public boolean isClockRunning() throws Exception {

		int debugData = getClockDebugData(false);

		// clock

		int isolatedClockSensorBit = debugData & 4;

		// Bit 2 reports whether the clock is running; unlike the sample methods, scan failures are
		// thrown to the caller.
		return isolatedClockSensorBit == 4;

	}

	@Override
	public void resetSystem() {

		try {

			// Asserts the reset request, holds it for one second, then scans again with the bit
			// clear to release it. An interrupt or a scan error is logged and ends the sequence
			// early.
			getClockDebugData(true);
			Thread.sleep(1000);
			getClockDebugData(false);

		} catch(Exception e) {
			Logger logger = node.getInterface(Logger.class);
			logger.severe(e.getMessage());
		}
	}
}
