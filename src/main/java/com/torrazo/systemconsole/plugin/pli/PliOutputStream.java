/*
 * Sends each non-empty write as one DATA message: an 8-byte header followed by the bytes.
 */
package com.torrazo.systemconsole.plugin.pli;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends each write to the simulator as one DATA message.
 */
class PliOutputStream extends OutputStream
{
  private final OutputStream out;

  PliOutputStream( OutputStream out )
  {
    this.out = out;
  }

  @Override
  public void write( int b ) throws IOException
  {
    write( new byte[] { (byte) b }, 0, 1 );
  }

  @Override
  public void write( byte[] b, int off, int len ) throws IOException
  {
    if( len == 0 )
      return;
    byte[] message = new byte[Pli.HEADER_SIZE + len];
    // The length counts header plus payload, so a 3-byte write sends length 11.
    Pli.addHeader( message, message.length, Pli.DATA );
    System.arraycopy( b, off, message, Pli.HEADER_SIZE, len );
    out.write( message );
  }

  @Override
  public void flush() throws IOException
  {
    out.flush();
  }
}
