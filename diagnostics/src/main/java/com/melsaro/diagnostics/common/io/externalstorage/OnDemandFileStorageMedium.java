package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.io.ResizableOutputBuffer;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * StorageMedium that opens, closes, and does IO outside of synchronization. Intended to be used
 * for read operations and non-recommended for anything else.
 */
public class OnDemandFileStorageMedium extends FileStorageMedium {
    /**
     * Shares the base medium's file and metrics. The channel stays null, so operations that need a
     * persistent channel are refused.
     */
    public OnDemandFileStorageMedium(FileStorageMedium baseMedium) {
        super(baseMedium.file, baseMedium.getMetrics());
    }
    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void outputDone() throws IOException {
        throw new UnsupportedOperationException("not yet implemented, but feel free to");
    }

    @Override
    public boolean close() throws IOException {
        throw new IllegalStateException("can't close on demand mediums");
    }

    @Override
    public long getSize() throws IOException {
        throw new UnsupportedOperationException("not yet implemented, but feel free to");
    }

    @Override
    public int writeBlock(Block block, ResizableOutputBuffer buffer) throws IOException {
        throw new UnsupportedOperationException("not yet implemented, but feel free to");
    }

    /**
     * See {@link FileStorageMedium#bufferData}
     * Opens channel, buffers data, and closes channel.
     */
    @Override
    public void bufferData(long index, InputBuffer in) throws IOException {
        // Each call opens and header-checks the file read-only, and closes it only if the read
        // succeeds.
        FileChannel channel = openChannel("r");
        bufferDataFromChannel(channel, index, in);
        channel.close();
    }
}
