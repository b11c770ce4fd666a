/* Stand-in for the QuickServer library (not the real QuickServer): a small plain-socket server
 * with only the members the console's app package calls. */
package org.quickserver.net.server;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** Receives each line a client sends while the input data mode is STRING. */
public interface ClientCommandHandler {
	void handleCommand(ClientHandler handler, String command) throws SocketTimeoutException, IOException;
}
