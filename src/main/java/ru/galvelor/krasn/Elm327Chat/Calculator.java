package ru.galvelor.krasn.Elm327Chat;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Computes the arithmetic of a widget formula: + - * /, parentheses, decimals and unary minus,
 * by recursive descent. Divisions keep 34 digits; only the result is rounded half up to the given scale.
 */
public class Calculator {
    private String exp;
    private int pos;

    /**
     * The value of the expression at that scale. Malformed input throws NumberFormatException
     * (a missing number) or IllegalStateException (anything else, division by zero too), the
     * two that WidgetProvider catches.
     */
    public BigDecimal calculateExpression(String expression, int scale) {
        exp = expression;
        pos = 0;
        BigDecimal result = sum();
        if (peek() != 0) throw new IllegalStateException("Unexpected '" + exp.charAt(pos) + "' in " + exp);
        return result.setScale(scale, RoundingMode.HALF_UP);
    }

    /** The next character after spaces, or 0 at the end. */
    private char peek() {
        while (pos < exp.length() && exp.charAt(pos) == ' ') pos++;
        return pos < exp.length() ? exp.charAt(pos) : 0;
    }

    /** Terms joined by + and -. */
    private BigDecimal sum() {
        BigDecimal value = product();
        for (char c = peek(); c == '+' || c == '-'; c = peek()) {
            pos++;
            value = c == '+' ? value.add(product()) : value.subtract(product());
        }
        return value;
    }

    /** Factors joined by * and /. */
    private BigDecimal product() {
        BigDecimal value = factor();
        for (char c = peek(); c == '*' || c == '/'; c = peek()) {
            pos++;
            BigDecimal next = factor();
            if (c == '*') value = value.multiply(next);
            else if (next.signum() == 0) throw new IllegalStateException("Division by zero in " + exp);
            else value = value.divide(next, MathContext.DECIMAL128);
        }
        return value;
    }

    /** A number, a negated factor or a bracketed sum. */
    private BigDecimal factor() {
        char c = peek();
        if (c == '-') {
            pos++;
            return factor().negate();
        }
        if (c == '(') {
            pos++;
            BigDecimal value = sum();
            if (peek() != ')') throw new IllegalStateException("')' expected in " + exp);
            pos++;
            return value;
        }
        int start = pos;
        while (pos < exp.length() && (Character.isDigit(exp.charAt(pos)) || exp.charAt(pos) == '.')) pos++;
        return new BigDecimal(exp.substring(start, pos));
    }
}
