/* Stand-in for the QuickServer library (not the real QuickServer): a small plain-socket server
 * with only the members the console's app package calls. */
package org.quickserver.net.server;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** Connection events. lostConnection: the client went away; closingConnection: the server closes. */
public interface ClientEventHandler {
	void gotConnected(ClientHandler handler) throws SocketTimeoutException, IOException;

	void lostConnection(ClientHandler handler) throws IOException;

	void closingConnection(ClientHandler handler) throws IOException;
}
