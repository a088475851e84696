package com.melsaro.diagnostics.common.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.ListIterator;

import org.junit.Test;

public class LowmemLinkedListTest {

    @Test
    public void reusedEntriesKeepTheOrder() {
        LowmemLinkedList<String> list = new LowmemLinkedList<String>();
        list.addLast("a");
        list.addLast("b");
        list.addLast("c");
        assertEquals("a", list.remove(0));
        assertEquals("b", list.remove(0));
        list.add("d");
        list.addFirst("e");
        assertEquals(Arrays.asList("e", "c", "d"), list);
        assertEquals(1, list.indexOf("c"));
    }

    @Test
    public void iteratorRemovesInBothDirections() {
        LowmemLinkedList<String> list = new LowmemLinkedList<String>();
        list.addAll(Arrays.asList("a", "b", "c", "d"));
        ListIterator<String> it = list.listIterator(0);
        it.next();
        it.next();
        it.remove();
        assertEquals("c", it.next());
        it.previous();
        it.remove();
        assertEquals("d", it.next());
        assertEquals(Arrays.asList("a", "d"), list);
    }

    @Test
    public void byteArrayListComparesContents() {
        ByteArrayLinkedList list = new ByteArrayLinkedList();
        list.add(new byte[] {1, 2});
        list.add(new byte[] {3});
        assertTrue(list.contains(new byte[] {3}));
        assertTrue(list.remove(new byte[] {1, 2}));
        assertEquals(1, list.size());
    }
}
