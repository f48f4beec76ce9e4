/*
 * Evaluates a rule by recursive descent over one shared cursor, pos: or() calls and(), and() calls
 * not(), not() calls comparison(), which calls primary(), and primary() goes back to or() for
 * parentheses. That makes || bind loosest and comparisons tightest, and compute() makes a fresh
 * instance per call, so pos starts at 0 each time.
 */
package com.dalranix.core.utils;

/**
 * Works out a rule such as "25>=20&&(25<30||25==40)": numbers, parentheses, the comparisons
 * > >= < <= == != and the logical ! && ||.
 */
public class ComputeExpUtil {

	private final String exp;
	private int pos;

	private ComputeExpUtil(String exp) {
		this.exp = exp.replaceAll("\\s+", "");
	}

	/** The rule's value, a Boolean (or a Double for a lone number); null if it is not well formed. */
	public static Object compute(String exp) {
		if (exp == null) {
			return null;
		}
		ComputeExpUtil c = new ComputeExpUtil(exp);
		try {
			Object value = c.or();
			// Text left over after a full parse, such as the ')' in "1<2)", makes the rule ill
			// formed.
			return c.pos == c.exp.length() ? value : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private boolean eat(String token) {
		if (exp.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private Object or() {
		Object value = and();
		while (eat("||")) {
			boolean right = (Boolean) and();
			value = (Boolean) value || right;
		}
		return value;
	}

	private Object and() {
		Object value = not();
		while (eat("&&")) {
			boolean right = (Boolean) not();
			value = (Boolean) value && right;
		}
		return value;
	}

	private Object not() {
		// A '!' followed by '=' is left for comparison() as the != operator.
		if (exp.startsWith("!", pos) && !exp.startsWith("!=", pos)) {
			pos++;
			return !(Boolean) not();
		}
		return comparison();
	}

	private Object comparison() {
		Object left = primary();
		// The two-character operators are tried first, so ">=" is not read as ">" followed by a
		// stray "=".
		for (String op : new String[] { ">=", "<=", "==", "!=", ">", "<" }) {
			if (eat(op)) {
				Object right = primary();
				if (op.equals("==")) {
					return left.equals(right);
				} else if (op.equals("!=")) {
					return !left.equals(right);
				}
				int cmp = Double.compare((Double) left, (Double) right);
				return op.equals(">=") ? cmp >= 0 : op.equals("<=") ? cmp <= 0 : op.equals(">") ? cmp > 0 : cmp < 0;
			}
		}
		return left;
	}

	private Object primary() {
		if (eat("(")) {
			Object value = or();
			if (!eat(")")) {
				throw new IllegalArgumentException("missing )");
			}
			return value;
		}
		int start = pos;
		// A '-' counts only as the first character, so "-3" is one number; an empty match makes
		// Double.valueOf throw.
		while (pos < exp.length() && (Character.isDigit(exp.charAt(pos)) || exp.charAt(pos) == '.' || (pos == start && exp.charAt(pos) == '-'))) {
			pos++;
		}
		return Double.valueOf(exp.substring(start, pos));
	}
}
