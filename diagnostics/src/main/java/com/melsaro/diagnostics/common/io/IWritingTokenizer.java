package com.melsaro.diagnostics.common.io;

import java.io.IOException;

/**
 * Capable of writing an IWritable to an {@link IWritable.DataOut}.
 */
public interface IWritingTokenizer {

    /**
     * The secret is passed along with every write. The same value goes to writeStructure.
     */
    void write(final IWritable.DataOut dataOut, final IWritable writable, final String secret) throws IOException;

    void writeStructure(final IWritable.DataOut dataOut, final IWritable writable, final String secret) throws IOException;

}
