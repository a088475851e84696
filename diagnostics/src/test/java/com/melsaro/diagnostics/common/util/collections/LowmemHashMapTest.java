package com.melsaro.diagnostics.common.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class LowmemHashMapTest {

    /** Keys that all fall into one bucket. */
    private static final class SameHash {
        private final String name;

        SameHash(String name) {
            this.name = name;
        }

        public int hashCode() {
            return 7;
        }

        public boolean equals(Object o) {
            return o instanceof SameHash && ((SameHash) o).name.equals(name);
        }
    }

    @Test
    public void removingOneEntryOfAChainKeepsTheOthersAndRecyclesTheEntry() {
        LowmemHashMap.EntryCache<SameHash, String> cache = new LowmemHashMap.EntryCache<SameHash, String>();
        LowmemHashMap<SameHash, String> map = new LowmemHashMap<SameHash, String>(cache);
        map.put(new SameHash("a"), "1");
        map.put(new SameHash("b"), "2");
        map.put(new SameHash("c"), "3");

        assertEquals("2", map.remove(new SameHash("b")));
        assertEquals(1, cache.size());
        assertEquals("1", map.get(new SameHash("a")));
        assertEquals("3", map.get(new SameHash("c")));
        assertEquals(2, map.size());

        map.put(new SameHash("d"), "4");
        assertEquals(0, cache.size());
        assertEquals("4", map.get(new SameHash("d")));
    }

    @Test
    public void iteratorRemoveAndClearReturnEntriesToTheCache() {
        LowmemHashMap.EntryCache<String, Integer> cache = new LowmemHashMap.EntryCache<String, Integer>();
        LowmemHashMap<String, Integer> map = new LowmemHashMap<String, Integer>(cache);
        for (int i = 0; i < 40; i++) {
            map.put("k" + i, i);
        }
        int removed = 0;
        for (Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator(); it.hasNext();) {
            if (it.next().getValue() % 2 == 0) {
                it.remove();
                removed++;
            }
        }
        assertEquals(20, removed);
        assertEquals(20, map.size());
        assertNull(map.get("k2"));
        assertEquals(Integer.valueOf(3), map.get("k3"));

        map.clear();
        assertEquals(40, cache.size());
        assertFalse(map.entrySet().iterator().hasNext());
    }

    @Test
    public void identityMapTellsEqualKeysApart() {
        IdentityHashMap<String, String> map = new IdentityHashMap<String, String>();
        String key = new String("k");
        map.put(key, "v");
        assertEquals("v", map.get(key));
        assertNull(map.get(new String("k")));
    }

    @Test
    public void mruSetDropsTheOldestElementAndCountsContainsAsAUse() {
        MRUHashSet<String> set = new MRUHashSet<String>(2);
        set.add("a");
        set.add("b");
        set.contains("a");
        set.add("c");
        assertEquals(2, set.size());
        assertFalse(set.contains("b"));
    }

    @Test
    public void caseInsensitiveMapFindsHeadersInAnyCase() {
        CIHashMap map = new CIHashMap();
        map.put("Content-Type", "text/html");
        assertEquals("text/html", map.get("content-TYPE"));
        assertEquals("Content-Type", map.keySet().iterator().next().toString());
    }
}
