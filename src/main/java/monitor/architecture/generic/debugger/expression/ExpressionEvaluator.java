/*
 * Parses expression text by precedence climbing over regex tokens, resolves names through
 * lookupIdentifier and masks the result to the register width. The parser's state (matcher, text,
 * position and current token) lives in fields, so evaluate is synchronized and runs one evaluation
 * at a time per evaluator. The class also owns the watch list. Adding a watch evaluates it once,
 * refreshValues evaluates all of them again after the debugger updates the registers, and each
 * change notifies the runnable listeners.
 */
package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;

/**
 * Evaluates expressions and keeps the watched ones up to date. Identifiers are resolved by the
 * architecture's subclass; values are taken modulo the register width.
 */
public abstract class ExpressionEvaluator {

	protected final Debugger debugger;
	protected Registers registers;
	private final List<Expression> watches = new CopyOnWriteArrayList<Expression>();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

	public ExpressionEvaluator(Debugger debugger) {
		this.debugger = debugger;
	}

	/** The value of a register or symbol, or null if the name is unknown. */
	protected abstract BigInteger lookupIdentifier(String name);

	public void updateRegisterValues(Registers registers) {
		this.registers = registers;
	}

	public List<Expression> getWatches() {
		return watches;
	}

	public Expression addWatch(String text) {
		Expression expression = new Expression(this, text);
		// The watch is evaluated before it is listed, so listeners never see one without a value
		// or an error.
		expression.refresh();
		watches.add(expression);
		fireChanged();
		return expression;
	}

	public void removeWatch(Expression expression) {
		watches.remove(expression);
		fireChanged();
	}

	public void refreshValues() {
		for (Expression expression : watches)
			expression.refresh();
		fireChanged();
	}

	/** The runnable is called whenever the watched values may have changed. */
	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(Runnable listener) {
		listeners.remove(listener);
	}

	private void fireChanged() {
		for (Runnable listener : listeners)
			listener.run();
	}

	synchronized BigInteger evaluate(String text) {
		// All parser state is reset on each call, and next() loads the first token before parsing
		// starts.
		tokens = TOKEN.matcher(text);
		pos = 0;
		this.text = text;
		next();
		BigInteger result = parse(0);
		// A token left over means the text was not one expression; e.g. "1 2" stops after 1 with
		// "2" still pending.
		if (token != null)
			throw new IllegalArgumentException("Unexpected '" + token + "'");
		int bits = debugger.getArchitecture().getRegisterSize() * 8;
		// The mask keeps the low bits, so with 4-byte registers ~0, which not() makes negative,
		// becomes 0xffffffff.
		return result.and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
	}

	private BigInteger parse(int minLevel) {
		BigInteger left = unary();
		while (token != null) {
			// Each operator's level is its index in LEVELS, from || at 0 to * / % at 9; any other
			// token, such as ')', gets -1 and ends the loop.
			int level = level(token);
			if (level < minLevel || level < 0)
				break;
			String op = token;
			next();
			// Parsing the right side at level+1 makes operators of the same level group to the
			// left: 10-3-2 gives (10-3)-2 = 5.
			BigInteger right = parse(level + 1);
			left = apply(op, left, right);
		}
		return left;
	}

	private BigInteger unary() {
		if (token == null)
			throw new IllegalArgumentException("Incomplete expression");
		String t = token;
		next();
		if (t.equals("-"))
			return toRegisterWidth(unary().negate());
		if (t.equals("~"))
			return unary().not();
		if (t.equals("!"))
			return unary().signum() == 0 ? BigInteger.ONE : BigInteger.ZERO;
		if (t.equals("(")) {
			BigInteger value = parse(0);
			if (!")".equals(token))
				throw new IllegalArgumentException("Missing ')'");
			next();
			return value;
		}
		if (Character.isDigit(t.charAt(0)))
			return t.startsWith("0x") || t.startsWith("0X") ? new BigInteger(t.substring(2), 16) : new BigInteger(t);
		if (Character.isJavaIdentifierStart(t.charAt(0)) || t.charAt(0) == '.') {
			BigInteger value = lookupIdentifier(t);
			if (value == null)
				throw new IllegalArgumentException("Unknown name '" + t + "'");
			return value;
		}
		throw new IllegalArgumentException("Unexpected '" + t + "'");
	}

	private static int level(String op) {
		for (int i = 0; i < LEVELS.length; i++)
			for (String o : LEVELS[i])
				if (o.equals(op))
					return i;
		return -1;
	}

	private static BigInteger apply(String op, BigInteger a, BigInteger b) {
		switch (op) {
		// Both operands are already evaluated, so || and && do not short-circuit; they only reduce
		// the result to 0 or 1.
		case "||": return bool(a.signum() != 0 || b.signum() != 0);
		case "&&": return bool(a.signum() != 0 && b.signum() != 0);
		case "|": return a.or(b);
		case "^": return a.xor(b);
		case "&": return a.and(b);
		case "==": return bool(a.equals(b));
		case "!=": return bool(!a.equals(b));
		case "<": return bool(a.compareTo(b) < 0);
		case "<=": return bool(a.compareTo(b) <= 0);
		case ">": return bool(a.compareTo(b) > 0);
		case ">=": return bool(a.compareTo(b) >= 0);
		// Shift counts go through intValue, so only the low 32 bits of the right operand count.
		case "<<": return a.shiftLeft(b.intValue());
		case ">>": return a.shiftRight(b.intValue());
		case "+": return a.add(b);
		case "-": return a.subtract(b);
		case "*": return a.multiply(b);
		// Division by zero throws ArithmeticException, which refresh catches as a RuntimeException
		// and keeps as the error text.
		case "/": return a.divide(b);
		// Only % reaches this case, since level() admits no other operator; taking mod of the
		// absolute divisor gives a non-negative result, e.g. 7 % -3 = 1.
		default: return a.mod(b.abs());
		}
	}

	private static BigInteger bool(boolean b) {
		return b ? BigInteger.ONE : BigInteger.ZERO;
	}

	private BigInteger toRegisterWidth(BigInteger value) {
		int bits = debugger.getArchitecture().getRegisterSize() * 8;
		return value.and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
	}

	private void next() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		if (pos >= text.length()) {
			token = null;
			return;
		}
		// The match must start exactly at pos; otherwise find could skip an invalid character and
		// match a later token.
		if (!tokens.find(pos) || tokens.start() != pos)
			throw new IllegalArgumentException("Invalid character '" + text.charAt(pos) + "'");
		token = tokens.group();
		pos = tokens.end();
	}

	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "|" }, { "^" }, { "&" }, { "==", "!=" },
		{ "<", "<=", ">", ">=" }, { "<<", ">>" }, { "+", "-" }, { "*", "/", "%" } };
	/**
	 * Alternatives are tried in order, so hex comes before decimal and two-character operators
	 * come before their one-character prefixes: "<=" is one token, not "<" then "=".
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"0[xX][0-9a-fA-F]+|\\d+|[A-Za-z_.$][\\w.$]*|\\|\\||&&|==|!=|<=|>=|<<|>>|[-+*/%&|^~!<>()]");
	private Matcher tokens;
	private String text;
	private int pos;
	private String token;
}
