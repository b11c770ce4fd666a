package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.expression.Expression;

/**
 * A breakpoint of a debugger-defined type at an address, with an optional condition that must
 * hold for a hit to halt the program.
 */
public abstract class Breakpoint {

	public enum TestResult {
		NO_HIT,
		HIT_AND_CONTINUE,
		HIT_AND_HALT
	}

	protected final Breakpoints breakpoints;
	private final BigInteger address;
	private final int type;
	private Expression condition;
	private boolean enabled = true;

	public Breakpoint(Breakpoints breakpoints, int type, BigInteger address) {
		this.breakpoints = breakpoints;
		this.type = type;
		this.address = address;
		this.condition = breakpoints.getDebugger().getExpressionEvaluator() != null
				? new Expression(breakpoints.getDebugger().getExpressionEvaluator(), "") : null;
	}

	public BigInteger getAddress() {
		return address;
	}

	public int getType() {
		return type;
	}

	public Expression getCondition() {
		return condition;
	}

	public void setCondition(Expression condition) {
		this.condition = condition;
	}

	public boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Tests the breakpoint against a stop at the program counter value. */
	public TestResult test(BigInteger pc) {
		if (!enabled || !address.equals(pc))
			return TestResult.NO_HIT;
		return condition == null || condition.evaluateCondition() ? TestResult.HIT_AND_HALT : TestResult.HIT_AND_CONTINUE;
	}
}
