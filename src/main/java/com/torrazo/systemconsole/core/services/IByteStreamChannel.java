package com.torrazo.systemconsole.core.services;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A claimed byte stream: bytes written to the output go to the far end, its bytes come from the
 * input.
 */
public interface IByteStreamChannel
   extends IChannel
{
   public InputStream getInput() throws Exception;

   public OutputStream getOutput() throws Exception;
}
