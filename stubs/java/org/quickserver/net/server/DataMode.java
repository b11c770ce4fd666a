/* Stand-in for the QuickServer library (not the real QuickServer): a small plain-socket server
 * with only the members the console's app package calls. */
package org.quickserver.net.server;

/** How client data is read: lines (STRING, the default) or raw bytes (BINARY). */
public enum DataMode {
	STRING, BINARY
}
