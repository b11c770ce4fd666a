package com.torrazo.systemconsole.core.services;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte stream service that is opened and closed as a whole.
 */
public interface IByteStreamService
   extends IChannelService
{
   public InputStream getInput() throws Exception;

   public OutputStream getOutput() throws Exception;
}
