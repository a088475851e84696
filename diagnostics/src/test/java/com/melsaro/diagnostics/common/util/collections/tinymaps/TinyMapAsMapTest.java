package com.melsaro.diagnostics.common.util.collections.tinymaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TinyMapAsMapTest {

    @Test
    public void growsPastTheSmallLayoutsAndReplacesExistingKeys() {
        Map<String, Integer> map = new TinyMapAsMap<String, Integer>(2);
        Map<String, Integer> expected = new HashMap<String, Integer>();
        for (int i = 0; i < 8; i++) {
            map.put("k" + i, i);
            expected.put("k" + i, i);
        }
        assertEquals(Integer.valueOf(3), map.put("k3", 30));
        expected.put("k3", 30);
        assertEquals(expected, map);

        assertEquals(Integer.valueOf(5), map.remove("k5"));
        assertNull(map.get("k5"));
        assertEquals(7, map.size());
    }
}
