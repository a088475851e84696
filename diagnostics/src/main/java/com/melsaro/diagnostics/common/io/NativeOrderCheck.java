package com.melsaro.diagnostics.common.io;

import java.nio.ByteOrder;

/**
 * Determines the native byte order of the system at runtime and
 * stores it in {@link #order}.
 */
public class NativeOrderCheck {
    
    public OurByteOrder order = null;
    
    /**
     * Picks the matching OurByteOrder for the running JVM. Any order other than the two known ones
     * falls back to big endian.
     */
    public NativeOrderCheck() {
        ByteOrder nativeOrder = java.nio.ByteOrder.nativeOrder();
        if (ByteOrder.BIG_ENDIAN == nativeOrder)
            order = OurByteOrder.BIG_ENDIAN;
        else if (ByteOrder.LITTLE_ENDIAN == nativeOrder)
            order = OurByteOrder.LITTLE_ENDIAN;
        else
        	order = OurByteOrder.BIG_ENDIAN; // unknown order --- default to BIG
    }
    
}
