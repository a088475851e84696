package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Regex tool in both of its modes: match, and replace with back references.
 */
public class RegexTest {

    private static String run(final String... args) throws Throwable {
        return ToolOutput.of(() -> Regex.main(args)).out;
    }

    @Test
    public void matchModeTellsWhetherTheWholeStringMatches() throws Throwable {
        assertEquals("Comparing string 'abbbc' to pattern [!ab+c]\n  they match!\n", run("!ab+c", "abbbc"));
        assertEquals("Comparing string 'abbbcd' to pattern [ab+c]\n  no match!\n", run("ab+c", "abbbcd"));
    }

    @Test
    public void replaceModeSubstitutesCaptureGroups() throws Throwable {
        assertEquals("Input string 'joe@host'\nPattern [(\\w+)@(\\w+)]\nSubstitution [$2:$1]\nResult [host:joe]\n",
                run("(\\w+)@(\\w+)", "joe@host", "$2:$1"));
    }
}
