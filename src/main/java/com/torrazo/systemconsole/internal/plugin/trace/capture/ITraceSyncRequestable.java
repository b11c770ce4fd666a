package com.torrazo.systemconsole.internal.plugin.trace.capture;

/**
 * A small interface for a TraceCaptureService to be able to request syncs with drivers.
 */
public interface ITraceSyncRequestable {
  /**
   * Call to request the time sync agent sync our time with that of the driver. This call
   * is asynchronous meaning the actual update of the driver will happen at a later time.
   */
  public void requestSync ();
}
