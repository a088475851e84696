package com.melsaro.opal.capture.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class SimplePatchingToolTest {

    /** A class with switches, longs and lambdas to walk through. */
    public static class Sample {
        public long pick(int i, String s) {
            switch (i) {
            case 1: return 10L;
            case 2: return 20L;
            case 3: return 30L;
            default: break;
            }
            switch (s) {
            case "alpha": return 1000000L;
            case "omega": return 2000000L;
            default: break;
            }
            Runnable r = () -> { };
            r.run();
            return Double.doubleToLongBits(1.5);
        }
    }

    private static byte[] bytesOf(Class<?> type) throws Exception {
        InputStream in = type.getResourceAsStream(type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class");
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static Class<?> define(final String name, final byte[] bytes) throws Exception {
        ClassLoader loader = new ClassLoader(SimplePatchingToolTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (n.equals(name)) {
                    Class<?> c = findLoadedClass(n);
                    return c != null ? c : defineClass(n, bytes, 0, bytes.length);
                }
                return super.loadClass(n, resolve);
            }
        };
        return Class.forName(name, true, loader);
    }

    @Test
    public void markedClassStillLoadsAndWorks() throws Exception {
        byte[] patched = SimplePatchingTool.patch(bytesOf(Sample.class), true);
        Class<?> type = define(Sample.class.getName(), patched);
        Set<String> names = new TreeSet<String>();
        for (Method m : type.getDeclaredMethods()) {
            names.add(m.getName());
        }
        assertTrue(names.contains(SimplePatchingTool.DEFINE_CLASS_MARKER));
        assertTrue(names.contains(SimplePatchingTool.LOAD_CLASS_MARKER));
        Object sample = type.getDeclaredConstructor().newInstance();
        Method pick = type.getMethod("pick", int.class, String.class);
        assertEquals(20L, pick.invoke(sample, 2, "x"));
        assertEquals(2000000L, pick.invoke(sample, 9, "omega"));
    }

    @Test
    public void redirectsOnlyTheListedCallInstructions() throws Exception {
        // Code attribute: max stack, max locals, length 9:
        //   aload_0; invokevirtual #7; iconst_0; pop; invokespecial #8; return (10 bytes)
        byte[] code = {0, 2, 0, 1, 0, 0, 0, 9,
                       0x2A, (byte) 0xB6, 0, 7, 0x03, 0x57, (byte) 0xB7, 0, 8, (byte) 0xB1,
                       0, 0, 0, 0};
        code[7] = 10;
        Map<Integer, Integer> redirects = new HashMap<Integer, Integer>();
        redirects.put(Integer.valueOf(8), Integer.valueOf(300));
        SimplePatchingTool.redirectCalls(code, redirects);
        assertEquals((byte) 0xB6, code[9]);
        assertEquals(7, code[11]);
        assertEquals((byte) 0xB8, code[14]);
        assertEquals(1, code[15]);
        assertEquals(44, code[16]);
    }
}
