package com.torrazo.systemconsole.plugin.pli;

/**
 * Messages on the PLI socket: an 8-byte header (total message length, then message type, both
 * 32-bit big-endian) and the payload.
 */
final class Pli
{
  static final int HEADER_SIZE = 8;
  /** Payload is byte-stream data, in either direction. */
  static final int DATA = 1;
  /** Payload is the 16-bit time the simulator waits for data; PliService sends it as 10. */
  static final int SET_TIMEOUT = 10;

  private Pli()
  {
  }

  static void addHeader( byte[] message, int length, int type )
  {
    putInt( message, 0, length );
    putInt( message, 4, type );
  }

  static int getInt( byte[] b, int off )
  {
    return ( ( b[off] & 0xFF ) << 24 ) | ( ( b[off + 1] & 0xFF ) << 16 ) | ( ( b[off + 2] & 0xFF ) << 8 ) | ( b[off + 3] & 0xFF );
  }

  private static void putInt( byte[] b, int off, int v )
  {
    b[off] = (byte) ( v >>> 24 );
    b[off + 1] = (byte) ( v >>> 16 );
    b[off + 2] = (byte) ( v >>> 8 );
    b[off + 3] = (byte) v;
  }
}
