/*
 * Plugin service registered as "eyeq_auto_sweep" that adds the current phase step to auto-sweep
 * control.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemPlugin;

@ISystemPlugin.Service(name=ITransceiverEyeMonitorSweep.SERVICE_NAME)
public interface ITransceiverEyeMonitorSweep extends ITransceiverAutoSweep {
	final static String SERVICE_NAME = "eyeq_auto_sweep";
	int getCurrentPhaseStep();
}
