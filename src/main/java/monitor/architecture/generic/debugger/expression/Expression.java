package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;

/**
 * An expression over register names, symbols and numbers, with C operators. It is evaluated
 * against the current values known to its evaluator.
 */
public class Expression {

	private final ExpressionEvaluator evaluator;
	private final String text;
	private BigInteger value;
	private String error;

	public Expression(ExpressionEvaluator evaluator, String text) {
		this.evaluator = evaluator;
		this.text = text != null ? text : "";
	}

	public String getSingleLineExpressionString() {
		return text.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
	}

	public BigInteger evaluate() {
		return evaluator.evaluate(getSingleLineExpressionString());
	}

	/** An empty expression counts as true. */
	public boolean evaluateCondition() {
		return getSingleLineExpressionString().length() == 0 || evaluate().signum() != 0;
	}

	/** Re-evaluates and keeps the result or the error for display. */
	public void refresh() {
		try {
			value = evaluate();
			error = null;
		} catch (RuntimeException e) {
			value = null;
			error = e.getMessage();
		}
	}

	public BigInteger getValue() {
		return value;
	}

	public String getError() {
		return error;
	}
}
