package monitor.architecture.nios2.debugger;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;

/**
 * Resolves Nios II register names (r5, sp, pc...) to their values and program symbols to their
 * addresses.
 */
public class NExpressionEvaluator extends ExpressionEvaluator implements NRegisterIDConstants {

	public NExpressionEvaluator(Debugger debugger) {
		super(debugger);
	}

	@Override
	protected BigInteger lookupIdentifier(String name) {
		if (registers != null) {
			for (int i = 0; i < REGISTER_NAMES.length && i < registers.getCount(); i++)
				if (REGISTER_NAMES[i].equals(name) || ("r" + i).equals(name) && i < 32)
					return registers.getValue(i);
		}
		return debugger.getSymbols() != null ? debugger.getSymbols().getAddress(name) : null;
	}
}
