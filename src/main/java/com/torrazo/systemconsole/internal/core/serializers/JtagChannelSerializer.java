/*
 * Decodes tagged command messages and calls the matching IJtagChannel method on the wrapped
 * channel, then packs each result or a void reply. The constructor registers tags 0 through 11
 * with the Serializer base, and dispatch then reads each command's int arguments from msg in a
 * fixed order. Any bytes left in msg after those arguments are the DR write data. Read buffers are
 * sized by a length the caller sends.
 */
package com.torrazo.systemconsole.internal.core.serializers;

import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.internal.utilities.Serializer;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Send and receive IJtagChannel messages on behalf of some other service.
 *
 */
public class JtagChannelSerializer extends Serializer {
	private IJtagChannel channel;

	/*
	 * The following bytes tag each message sent or received over this interface.
	 */
	static final byte ACCESS_DR = 0;
	static final byte ACCESS_DR_2 = 1;
	static final byte ACCESS_DR_ASYNC = 2;
	static final byte ACCESS_IR = 3;
	static final byte ACCESS_OVERLAY = 4;
	static final byte CLOSE = 5;
	static final byte DELAY = 6;
	static final byte LOCK = 7;
	static final byte RUN_TEST_IDLE = 8;
	static final byte SET_SCAN_FLAGS = 9;
	static final byte UNLOCK = 10;
	static final byte WATCH_DR = 11;

	public JtagChannelSerializer(IJtagChannel channel) {
		this.channel = channel;
		// The bound of 12 covers ACCESS_DR (0) through WATCH_DR (11), so a new tag needs this
		// bound raised.
		for (byte i = 0; i < 12; i++) {
			registerCommandCode(i);
		}
	}

	@Override
	protected ByteBuffer[] dispatch(byte command, ByteBuffer msg) throws Throwable {
		switch (command) {
		case ACCESS_DR: {
			int length = msg.getInt();
			int readLength = msg.getInt();
			// A read length of zero passes null rather than an empty buffer.
			ByteBuffer read = readLength == 0 ? null : ByteBuffer.allocate(readLength);
			// msg is now positioned past the two ints, so its remaining bytes are the write data.
			channel.accessDr(length, msg, read);
			if (read != null) {
				// Flipping sets position to 0 and limit to the bytes written, so the reply holds
				// only the read data.
				read.flip();
			}
			return packReturn(read);
		}
		case ACCESS_DR_2: {
			int length = msg.getInt();
			int writeOffset = msg.getInt();
			int readOffset = msg.getInt();
			int readLength = msg.getInt();
			ByteBuffer read = readLength == 0 ? null : ByteBuffer.allocate(readLength);
			channel.accessDr(length, writeOffset, msg, readOffset, read);
			if (read != null) {
				read.flip();
			}
			return packReturn(read);
		}
		case ACCESS_DR_ASYNC: {
			int length = msg.getInt();
			int readLength = msg.getInt();
			// The reply is built from the future, so this buffer is not flipped here.
			ByteBuffer read = readLength == 0 ? null : ByteBuffer.allocateDirect(readLength);
			Future<ByteBuffer> f = channel.accessDrAsync(length, msg, read);
			return packReturn(f, true);
		}
		case ACCESS_IR: {
			int instruction = msg.getInt();
			channel.accessIr(instruction);
			return packVoid();
		}
		case ACCESS_OVERLAY: {
			int irValue = msg.getInt();
			boolean needCapture = decodeBoolean(msg);
			int overlay = channel.accessOverlay(irValue, needCapture);
			return packReturn(overlay);
		}
		case CLOSE: {
			channel.close();
			return packVoid();
		}
		case DELAY: {
			int microseconds = msg.getInt();
			channel.delay(microseconds);
			return packVoid();
		}
		case LOCK: {
			int timeout = msg.getInt();
			channel.lock(timeout);
			return packVoid();
		}
		case RUN_TEST_IDLE: {
			int clocks = msg.getInt();
			channel.runTestIdle(clocks);
			return packVoid();
		}
		case SET_SCAN_FLAGS: {
			// The wire int is the enum ordinal, and a value outside 0 to values().length-1 throws
			// ArrayIndexOutOfBoundsException.
			IJtagChannel.UnusedBits unusedBits = IJtagChannel.UnusedBits.values()[msg.getInt()];
			boolean exactLength = decodeBoolean(msg);
			channel.setScanFlags(unusedBits, exactLength);
			return packVoid();
		}
		case UNLOCK: {
			channel.unlock();
			return packVoid();
		}
		case WATCH_DR: {
			// TODO: Finish this implementation.
			throw new NotImplementedException();
		}
		default:
			throw new IllegalArgumentException("command not understood");
		}
	}
}
