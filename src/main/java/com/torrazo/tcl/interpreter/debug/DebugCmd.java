/*
 * Reads the option and context name, finds or creates the context in the shared DebugInterface,
 * and applies the option to that context.
 */
package com.torrazo.tcl.interpreter.debug;

import tcl.lang.AlteraInterp;
import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

/**
 * The Tcl "debug" command: debug attach name | debug trace name on|off | debug stop name |
 * debug step name | debug run name.
 */
public class DebugCmd implements Command {

	public void cmdProc(Interp interp, TclObject[] objv) throws TclException {
		if (objv.length < 3) {
			throw new TclNumArgsException(interp, 1, objv, "option context ?on|off?");
		}
		String option = objv[1].toString();
		String name = objv[2].toString();
		// Only attach creates a missing context; other options on an unknown name fail.
		DebugContext context = DebugInterface.create().findContext(name, option.equals("attach"));
		if (context == null) {
			throw new TclException(interp, "no debug context \"" + name + "\"");
		}
		if (option.equals("attach")) {
			((AlteraInterp) interp).setContextName(name);
		} else if (option.equals("trace") && objv.length == 4) {
			// Any word but on turns tracing off; trace without a fourth word falls to the
			// bad-option error.
			context.setLogOrTraceEnabled(objv[3].toString().equals("on"));
		} else if (option.equals("stop")) {
			context.stop();
		} else if (option.equals("step") || option.equals("run")) {
			context.resume(option.equals("step"));
		} else {
			throw new TclException(interp, "bad option \"" + option + "\": must be attach, trace, stop, step or run");
		}
	}
}
