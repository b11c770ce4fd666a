/*
 * Checked exception whose toString puts a fixed label before the standard Throwable text.
 */
package com.torrazo.systemconsole.transceivers;

/**
 * A custom exception for transceiver errors
 */
public class TransceiverGeneralException extends Exception {
	String msg= "";

	public TransceiverGeneralException() {
		super();
	} 

	public TransceiverGeneralException (String message) {
		super(message);
	} 

	public String toString(){
		// msg is rebuilt on each call, so it holds the last text returned.
		msg = "Transceiver General Exception: " + super.toString();
		return msg;
	}
}
