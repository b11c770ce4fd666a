/*
 * Declares the calls a scripting layer can make: JTAG debug actions addressed by a service path
 * string, and enabling, disabling or querying plugins by path.
 */
package com.torrazo.systemconsole.scripting;

import java.util.List;

public interface ICommandSet {
	List<String> jtagDebugLoop(String servicePath, List<String> values);

	int jtagDebugSampleClock(String servicePath);

	int jtagDebugSampleReset(String servicePath);

	boolean jtagDebugSenseClock(String servicePath);

	void jtagDebugResetSystem(String servicePath);




	void pluginEnable(String pluginPath);

	void pluginDisable(String pluginPath);

	boolean isPluginEnabled(String pluginPath);
}
