/* Stand-in for the QuickServer library (not the real QuickServer): a small plain-socket server
 * with only the members the console's app package calls. */
package org.quickserver.net.server;

/** Marker for the per-client state object the server creates for each connection. */
public interface ClientData {
}
