package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PatternReplacementTest {

    @Test
    public void theIOptionMatchesWithoutRegardToCase() {
        PatternReplacement replacement = new PatternReplacement(new String[] {"s/^alpha$/beta/gi"});
        assertEquals("beta", replacement.replace("ALPHA"));
    }
}
