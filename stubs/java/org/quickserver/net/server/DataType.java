/* Stand-in for the QuickServer library (not the real QuickServer): a small plain-socket server
 * with only the members the console's app package calls. */
package org.quickserver.net.server;

/** Direction a data mode applies to. */
public enum DataType {
	IN, OUT
}
