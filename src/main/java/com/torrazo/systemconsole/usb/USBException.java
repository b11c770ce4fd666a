/*
 * Runtime exception for USB failures; its message gets the error code appended when that code is
 * zero or more, so "open failed" with 5 becomes "open failed (5)".
 */
package com.torrazo.systemconsole.usb;

@SuppressWarnings("serial")
public class USBException extends RuntimeException {

  @SuppressWarnings("unused")
  private USBException(String message, int error) {
    super(appendError(message, error));
  }

  private static String appendError(String message, int error) {
    if (error >= 0)
      message += String.format(" (%d)", error);
    return message;
  }

}
