package com.torrazo.systemconsole.plugin.pli;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the payloads of the simulator's DATA messages as one byte stream; other messages are
 * skipped.
 */
class PliInputStream extends InputStream
{
  private final DataInputStream in;
  private byte[] payload = new byte[0];
  private int next;

  PliInputStream( InputStream in )
  {
    this.in = new DataInputStream( in );
  }

  /** Reads one message; returns false at the end of the socket stream. */
  private boolean readMessage() throws IOException
  {
    byte[] header = new byte[Pli.HEADER_SIZE];
    if( in.read( header, 0, 1 ) < 0 )
      return false;
    in.readFully( header, 1, header.length - 1 );
    int length = Pli.getInt( header, 0 );
    if( length < Pli.HEADER_SIZE )
      throw new IOException( "Bad PLI message length " + length );
    byte[] body = new byte[length - Pli.HEADER_SIZE];
    in.readFully( body );
    if( Pli.getInt( header, 4 ) == Pli.DATA )
    {
      payload = body;
      next = 0;
    }
    return true;
  }

  private boolean fill() throws IOException
  {
    while( next == payload.length )
      if( !readMessage() )
        return false;
    return true;
  }

  @Override
  public int read() throws IOException
  {
    return fill() ? payload[next++] & 0xFF : -1;
  }

  @Override
  public int read( byte[] b, int off, int len ) throws IOException
  {
    if( len == 0 )
      return 0;
    if( !fill() )
      return -1;
    int n = Math.min( len, payload.length - next );
    System.arraycopy( payload, next, b, off, n );
    next += n;
    return n;
  }

  /** Also takes in the messages whose header has already arrived. */
  @Override
  public int available() throws IOException
  {
    while( next == payload.length && in.available() >= Pli.HEADER_SIZE )
      readMessage();
    return payload.length - next;
  }
}
