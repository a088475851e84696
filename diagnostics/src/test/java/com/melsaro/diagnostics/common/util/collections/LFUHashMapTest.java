package com.melsaro.diagnostics.common.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LFUHashMapTest {

    @Test
    public void evictsTheLeastFrequentlyUsedEntry() {
        LFUHashMap<String, String> map = new LFUHashMap<String, String>(2);
        map.put("a", "1");
        map.put("b", "2");
        map.get("a");
        map.get("a");
        map.put("c", "3");
        assertFalse(map.containsKey("b"));
        assertTrue(map.containsKey("a"));

        // "c" has one use against three for "a", so it goes next
        map.put("d", "4");
        assertFalse(map.containsKey("c"));
        assertTrue(map.containsKey("a"));
        assertTrue(map.containsKey("d"));
        assertEquals(2, map.size());
    }

    @Test
    public void entryOvertakingAnotherKeepsItInTheMap() {
        LFUHashMap<String, String> map = new LFUHashMap<String, String>(3);
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        map.get("a");
        map.get("c");
        map.get("c");
        map.get("b");
        map.get("b");
        map.get("b");
        // counts: a 2, b 4, c 3; the new entry evicts "a"
        map.put("d", "4");
        assertFalse(map.containsKey("a"));
        assertTrue(map.containsKey("b"));
        assertTrue(map.containsKey("c"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAMaximumBelowOne() {
        new LFUHashMap<String, String>(0);
    }
}
