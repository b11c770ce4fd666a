package com.torrazo.systemconsole.transceivers.internal;

/**
 * Translates a phase step relative to the sweep into an offset phase step.
 */
public interface IPhaseStepOffsetProvider {
	int getOffsetPhaseStep(int phaseStep);
}
