package com.torrazo.systemconsole.app;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IResponseHandler
{
  /**
   * Send binary data to the client.
   * @throws IOException if there is a communication error
   */
  void handleBinary(ByteBuffer data) throws IOException;
}
