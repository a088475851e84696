package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FNVHashTest {

    @Test
    public void nullHashesAsEmptyAndValueBoundariesCount() {
        assertEquals(FNVHash.fnv1_64(new String[] {"a", null}), FNVHash.fnv1_64(new String[] {"a", ""}));
        assertFalse(FNVHash.fnv1_64(new String[] {"ab", "c"}) == FNVHash.fnv1_64(new String[] {"a", "bc"}));
        assertFalse(FNVHash.fnv1_64(new String[] {"\u0100"}) == FNVHash.fnv1_64(new String[] {"\u0001"}));
    }
}
