package com.melsaro.diagnostics.common.util.collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PairTest {

    @Test
    public void equalsEitherWayAcceptsSwappedSidesOnly() {
        Pair<String, String> ab = new Pair<String, String>("a", "b");
        assertTrue(Pair.equalsEitherWay(ab, new Pair<String, String>("b", "a")));
        assertTrue(Pair.equalsEitherWay(ab, new Pair<String, String>("a", "b")));
        assertFalse(Pair.equalsEitherWay(ab, new Pair<String, String>("a", "a")));
        assertFalse(ab.equals(new Pair<String, String>("b", "a")));
    }
}
