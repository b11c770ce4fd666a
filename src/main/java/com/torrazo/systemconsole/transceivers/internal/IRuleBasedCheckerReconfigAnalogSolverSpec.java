package com.torrazo.systemconsole.transceivers.internal;

/**
 * Description of available tap settings and intervals used by the solver.
 */
interface IRuleBasedCheckerReconfigAnalogSolverSpec
	extends
	IRuleBasedCheckerReconfigAnalogRXSolverSpec,
	IRuleBasedCheckerReconfigAnalogTXSolverSpec {

}
