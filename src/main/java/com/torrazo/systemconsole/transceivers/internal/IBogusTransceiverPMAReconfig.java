/*
 * Declares no methods, so implementing it only adds this type to a class.
 */
package com.torrazo.systemconsole.transceivers.internal;

public interface IBogusTransceiverPMAReconfig {
	
}
