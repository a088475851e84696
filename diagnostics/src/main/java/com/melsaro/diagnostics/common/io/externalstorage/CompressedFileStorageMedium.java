/*
 * Read-only FileStorageMedium whose channel is a CompressedFileChannel. The base instance is built
 * from a file. createOnDemandMedium makes a copy that opens its channel only for each bufferData
 * call and closes it afterwards. Write modes and writeBlock are rejected.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.io.ResizableOutputBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
* Read-only storage medium backed by a compressed file.
*/
public class CompressedFileStorageMedium extends FileStorageMedium {

	/**
	 * True only for the copies made by createOnDemandMedium.
	 */
	private final boolean isOnDemand;
	
    public CompressedFileStorageMedium(File file) throws IOException {
        super(file);
        isOnDemand = false;
    }
    
    private CompressedFileStorageMedium(CompressedFileStorageMedium baseMedium) {
    	super(baseMedium.file, null);
    	isOnDemand = true;
    }

    protected FileChannel openChannel(String mode) throws IOException {
        // Any mode that contains 'w', such as "rw", is refused.
        if (mode.indexOf('w')>-1) throw new IllegalArgumentException("Write mode is unsupported for compressed storage mediums");
        channel = new CompressedFileChannel(file);
        // The medium header is read through the decompressing channel before the channel is
        // returned.
        readHeader(channel);
        return channel;
    }
    
    public int writeBlock(Block block, ResizableOutputBuffer buffer) throws IOException {
        throw new UnsupportedOperationException("Compressed storage mediums do not support writing");
    }

    public synchronized boolean isClosed() {
        return false;
    }
    
    /**
     * Returns false whatever delete is.
     */
    public synchronized boolean close(boolean delete) throws IOException {
        if (channel != null) channel.close();
        return false;
    }
    
    public FileStorageMedium createOnDemandMedium() {
    	return new CompressedFileStorageMedium(this);
    }

    public void bufferData(long index, InputBuffer in) throws IOException {
    	if(isOnDemand) {
    		// An on-demand copy opens a fresh channel for this call and closes it again below.
    		openChannel("r");
    	}
    	super.bufferData(index, in);
        if(isOnDemand) {
        	close();
        }
    }
}
