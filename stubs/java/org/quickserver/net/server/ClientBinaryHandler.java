/* Stand-in for the QuickServer library (not the real QuickServer): a small plain-socket server
 * with only the members the console's app package calls. */
package org.quickserver.net.server;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** Receives the bytes of each read while the input data mode is BINARY. */
public interface ClientBinaryHandler {
	void handleBinary(ClientHandler handler, byte[] data) throws SocketTimeoutException, IOException;
}
