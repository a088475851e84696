package com.melsaro.diagnostics.common.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MRUHashMapTest {

    @Test
    public void evictsTheLeastRecentlyUsedEntryAndTellsTheListener() {
        final List<String> evicted = new ArrayList<String>();
        MRUHashMap<String, Integer> map = new MRUHashMap<String, Integer>(2, new MRUHashMap.IMRUMessage<String, Integer>() {
            public boolean maxSizeReached(String key, Integer value) {
                evicted.add(key + "=" + value);
                return true;
            }
        });
        map.put("a", 1);
        map.put("b", 2);
        assertEquals(Integer.valueOf(1), map.get("a"));
        map.put("c", 3);

        assertEquals(2, map.size());
        assertFalse(map.containsKey("b"));
        assertTrue(map.containsKey("a"));
        assertTrue(map.containsKey("c"));
        assertEquals("[b=2]", evicted.toString());
        assertEquals("a", map.peekAtOldestEntry().getKey());
    }

    @Test
    public void listenerThatDeclinesIsNotCalledAgain() {
        final int[] calls = new int[1];
        MRUHashMap<String, String> map = new MRUHashMap<String, String>(1, new MRUHashMap.IMRUMessage<String, String>() {
            public boolean maxSizeReached(String key, String value) {
                calls[0]++;
                return false;
            }
        });
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        assertEquals(1, calls[0]);
        assertEquals(1, map.size());
        assertEquals("3", map.get("c"));
    }

    @Test
    public void clearLeavesAWorkingRecencyList() {
        MRUHashMap<String, String> map = new MRUHashMap<String, String>(2);
        map.put("a", "1");
        map.put("b", "2");
        map.clear();
        assertNull(map.peekAtOldestEntry());

        map.put("c", "3");
        map.put("d", "4");
        map.put("e", "5");
        assertEquals(2, map.size());
        assertFalse(map.containsKey("c"));
        assertEquals("d", map.peekAtOldestEntry().getKey());
    }

    @Test
    public void byteArrayKeysMatchByContentAndAgeOff() throws Exception {
        ByteArrayMRUHashMap<String> map = new ByteArrayMRUHashMap<String>(10, null);
        map.put(new byte[] {1, 2, 3}, "x");
        map.put(new byte[] {4}, "y");
        assertEquals("x", map.get(new byte[] {1, 2, 3}));

        // the first pass only stamps the entries, a later pass past the limit removes them
        assertEquals(0, map.ageOffTail(1, null, false));
        Thread.sleep(20);
        assertEquals(2, map.ageOffTail(1, null, false));
        assertTrue(map.isEmpty());
    }
}
