/*
 * Checks Calculator.calculateExpression for precedence, unary minus, rounding to the requested
 * scale and the two exception types it throws on bad input. calc() renders each result with
 * toPlainString, so the zeros of the scale show, as in 7 at scale 2 giving 7.00.
 */
package ru.galvelor.krasn.Elm327Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Calculator's rules and errors; it is plain Java, so no Robolectric runner. */
public class CalculatorTest {
    private final Calculator calc = new Calculator();

    private String calc(String expression, int scale) {
        return calc.calculateExpression(expression, scale).toPlainString();
    }

    @Test
    public void precedenceAndParentheses() {
        assertEquals("14", calc("2+3*4", 0));
        assertEquals("20", calc("(2 + 3) * 4", 0));
        assertEquals("5", calc("10-2-3", 0));
        assertEquals("-1", calc("2-3", 0));
        assertEquals("4.5", calc("1.5*3", 1));
    }

    @Test
    public void unaryMinus() {
        assertEquals("105", calc("100--5", 0));
        assertEquals("-10", calc("-(2+3)*2", 0));
        assertEquals("-6", calc("3*-2", 0));
    }

    @Test
    public void divisionAndResultAtScale() {
        assertEquals("3.33", calc("10/3", 2));
        assertEquals("1", calc("2/3", 0));
        assertEquals("0.13", calc("1/8", 2));
        // 1/3*3 gives 1.00, not 0.99, so division keeps more digits than the scale until the final
        // rounding.
        assertEquals("1.00", calc("1/3*3", 2));
        assertEquals("51", calc("130/255*100", 0));
        assertEquals("1", calc("8/4/2", 0));
        assertEquals("7.00", calc("7", 2));
        assertEquals("1.01", calc("1.005", 2));
    }

    @Test
    public void malformedInputThrowsWhatCallersCatch() {
        // Empty or incomplete operands, a second decimal point, a byte reference with no reply and
        // empty parentheses give NumberFormatException. Unbalanced parentheses, adjacent numbers
        // and division by zero give IllegalStateException.
        for (String bad : new String[] {"", "2+", "1.2.3", "$[2]", "2*()"})
            assertThrows(bad, NumberFormatException.class, () -> calc.calculateExpression(bad, 0));
        for (String bad : new String[] {"2*(3", "2)", "2 3", "5/(2-2)"})
            assertThrows(bad, IllegalStateException.class, () -> calc.calculateExpression(bad, 0));
    }
}
