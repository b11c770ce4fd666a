/*
 * Thin package-level wrappers that send monitor log messages to SystemConsole, prefixing
 * fine-level messages with "GX: " and mapping user-message exceptions to a matching log level.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.scripting.TCLCommand;

import java.util.logging.Level;

final class LogUtilities
{
	static void logFine(String msg)
	{
		SystemConsole.logFine("GX: "+msg);
	}

	static void logInfo(String msg)
	{
		SystemConsole.logInfo(msg);
	}

	static void logWarning(String msg)
	{
		SystemConsole.logWarning(msg);
	}

	static void logSevere(String msg, Throwable t)
	{
		SystemConsole.logSevere(msg, t);
	}

	/**
	 * Only INFO, WARNING and SEVERE are mapped; an exception with any other level logs nothing.
	 */
	static void logMsg(TCLCommand.UserMsgLogException e)
	{
		if (e.getLevel() == Level.INFO) {
			logInfo(e.getMessage());
		} else if (e.getLevel() == Level.WARNING) {
			logWarning(e.getMessage());
		} else if (e.getLevel() == Level.SEVERE) {
			logSevere(e.getMessage(), null);
		}
	}

	static void logMsg(Exception e)
	{
		logFine(e.toString());
	}
}
