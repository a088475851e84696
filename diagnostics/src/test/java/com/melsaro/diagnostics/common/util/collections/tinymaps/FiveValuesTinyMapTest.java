package com.melsaro.diagnostics.common.util.collections.tinymaps;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class FiveValuesTinyMapTest {

    /** Query replies are sent with Java serialization; a map with empty slots must come back the same size. */
    @Test
    public void aMapWithEmptySlotsSurvivesSerialization() throws Exception {
        TinyMap<String, Integer> map = new FiveValuesTinyMap<String, Integer>("a", 1).recreateMapAdding("b", 2);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(map);
        out.close();
        TinyMap<String, Integer> read = (TinyMap<String, Integer>)
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(2, read.size());
        assertEquals(Integer.valueOf(2), read.get("b"));
        assertEquals(3, read.recreateMapAdding("c", 3).size());
    }
}
