/*
 * Wraps a DataInput so that every typed read first consumes an int tag from the underlying stream,
 * compares it with a constant specific to that method, and only then reads the value; a mismatch
 * throws IOException("Bad type!"). The writer must therefore put the matching tag before each
 * value, with values in the same order as the reader's calls.
 */
package com.melsaro.diagnostics.common.util;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads values that are each preceded by an int type tag, rejecting mismatched tags.
 */
public class TypedDataInputAdapter implements DataInput {

    /**
     * Set only by the constructor; every read goes through it.
     */
    DataInput delegate;

    public TypedDataInputAdapter(DataInput dataInput)
    {
        delegate = dataInput;
    }

    public byte readByte() throws IOException {
        // The tag is consumed even when it does not match, so after this exception the stream is
        // four bytes further on and no longer positioned at a tag.
        if (delegate.readInt() != 743289) {
            throw new IOException("Bad type!");
        }
        return delegate.readByte();
    }

    public char readChar() throws IOException {
        if (delegate.readInt() != 743288) {
            throw new IOException("Bad type!");
        }
        return delegate.readChar();
    }

    public double readDouble() throws IOException {
        if (delegate.readInt() != 743287) {
            throw new IOException("Bad type!");
        }
        return delegate.readDouble();
    }

    public float readFloat() throws IOException {
        if (delegate.readInt() != 743286) {
            throw new IOException("Bad type!");
        }
        return delegate.readFloat();
    }

    public int readInt() throws IOException {
        if (delegate.readInt() != 743285) {
            throw new IOException("Bad type!");
        }
        // Two ints are read here: first the tag, then the value.
        return delegate.readInt();
    }

    public int readUnsignedByte() throws IOException {
        if (delegate.readInt() != 743284) {
            throw new IOException("Bad type!");
        }
        return delegate.readUnsignedByte();
    }

    public int readUnsignedShort() throws IOException {
        if (delegate.readInt() != 743283) {
            throw new IOException("Bad type!");
        }
        return delegate.readUnsignedShort();
    }

    public long readLong() throws IOException {
        if (delegate.readInt() != 743282) {
            throw new IOException("Bad type!");
        }
        return delegate.readLong();
    }

    public short readShort() throws IOException {
        if (delegate.readInt() != 743281) {
            throw new IOException("Bad type!");
        }
        return delegate.readShort();
    }

    public boolean readBoolean() throws IOException {
        if (delegate.readInt() != 743280) {
            throw new IOException("Bad type!");
        }
        return delegate.readBoolean();
    }

    /**
     * Skipping has no tag to check, so this always throws and never advances the stream.
     */
    public int skipBytes(int n) throws IOException {
        throw new IOException("Untyped!");
    }

    /**
     * The two readFully forms expect different tags, so the reader must use the same form the
     * writer tagged.
     */
    public void readFully(byte[] b) throws IOException {
        if (delegate.readInt() != 743279) {
            throw new IOException("Bad type!");
        }
        delegate.readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        if (delegate.readInt() != 743278) {
            throw new IOException("Bad type!");
        }
        delegate.readFully(b, off, len);
    }

    public String readLine() throws IOException {
        if (delegate.readInt() != 743277) {
            throw new IOException("Bad type!");
        }
        return delegate.readLine();
    }

    public String readUTF() throws IOException {
        if (delegate.readInt() != 743276) {
            throw new IOException("Bad type!");
        }
        return delegate.readUTF();
    }
}
