package com.melsaro.diagnostics.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of regular expressions, separated by commas, that a string is tested against. Each
 * expression must match the whole string; a leading '!' (the Regex marker) is allowed and dropped.
 * An expression that does not compile is logged by Regex and left out.
 */
public class ExpressionList {

    private static final String DELIMITER = ",";

    private final List<Pattern> patterns = new ArrayList<Pattern>();

    public ExpressionList(String expressions) {
        for (String expression : expressions.split(DELIMITER)) {
            expression = expression.trim();
            if (expression.length() == 0) {
                continue;
            }
            Pattern pattern = Regex.createPattern(expression);
            if (pattern != null) {
                patterns.add(pattern);
            }
        }
    }

    /**
     * True when any expression matches the whole of the text.
     */
    public boolean containsMatch(String text) {
        for (Pattern pattern : patterns) {
            if (Regex.match(text, pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests text against an expression list, for setup tools that check what a user typed.
     */
    public static boolean testExpressionList(String expressions, String text) {
        return new ExpressionList(expressions).containsMatch(text);
    }
}
