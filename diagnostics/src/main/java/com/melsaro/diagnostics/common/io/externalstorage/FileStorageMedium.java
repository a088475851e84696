package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.io.ByteBufferManager;
import com.melsaro.diagnostics.common.io.ResizableOutputBuffer;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * File-backed medium whose first HEADER_SIZE (256) bytes hold a magic number, version and
 * byte-order tag, with blocks stored after them, each prefixed by a 4-byte length in native order.
 */
public class FileStorageMedium extends StorageMedium
{
    protected final File file;
    protected FileChannel channel;
    ////
    // The following buffers are only safe to use if
    //   1) the client of the storage medium handles thread-safety
    //   2) we're not trying to transfer data (transferData())
    ////
    private ByteBuffer intBuffer = null;

    private ByteBuffer blockBuffer = null;

    private ByteBuffer writeBuffer = null;
    public static final int HEADER_SIZE = 256;
    
    // file stuff
    private static final int MAGIC_POSITION = 0; 
    /**
     * The header is always written big-endian, so the magic number reads the same on any platform;
     * only the block data uses BYTE_ORDER.
     */
    private static final long MAGIC_NUMBER = 1591938858L; 

    private static final int MAGIC_SIZE = 8;

    private static final int VERSION_POSITION = MAGIC_POSITION + MAGIC_SIZE;

    private static final int VERSION_SIZE = 4;

    private static final int BYTE_ORDER_POSITION = VERSION_POSITION + VERSION_SIZE;

    /**
     * Native order is recorded in the header, and readHeader rejects a file written on a machine
     * of the other order.
     */
    private static final ByteOrder BYTE_ORDER = ByteOrder.nativeOrder();

    private static final int CURRENT_VERSION = 1;

    /**
     * -1 means "unknown", and the next getSize or incrementCachedSize reads channel.size().
     * Appends buffered in writeBuffer are not counted until flushAppends.
     */
    private transient long cachedSize = -1;
    
    public FileStorageMedium(File file, boolean temporary) throws IOException {
        this(file, temporary, IBlockManager.DEFAULT);
    }

    /**
     * Read-only open with no block manager; the superclass then falls back to
     * IBlockManager.DEFAULT.
     */
    public FileStorageMedium(File file) throws IOException {
        super(false ,null);
        this.file = file;
        this.channel = openChannel("r");
    }
    
    public FileStorageMedium(File file, boolean temporary, IBlockManager blockManager) throws IOException {
        super(temporary, blockManager);
        this.file = file;
        this.channel = openChannel("rw");
    }

    /**
     * Opens no channel; subclasses open one per call with openChannel.
     */
    protected FileStorageMedium(File file, StorageMediumMetrics metrics) {
        super(false, IBlockManager.DEFAULT, metrics);
        this.file = file;
    }

    /**
     * An empty file gets a fresh header, and a non-empty one must pass readHeader, so opening a
     * foreign file fails with IllegalStateException. Opening an empty file in "r" mode fails when
     * the header is written.
     */
    protected FileChannel openChannel(String mode) throws IOException {
        FileChannel channel = null;
        channel = new RandomAccessFile(file, mode).getChannel();
        cachedSize = channel.size();
        if (cachedSize > 0) {
            readHeader(channel);
        } else {
            writeHeader(channel);
        }
        return channel;
    }

    protected void readHeader(FileChannel channel) throws IOException {
        // Reads the full 256-byte header, so a file shorter than that cannot pass.
        ByteBuffer buffer = ByteBufferManager.allocateBuffer(HEADER_SIZE, 0);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ByteBufferManager.readFully(channel, buffer);
        long magic = buffer.getLong(MAGIC_POSITION);
        if (magic != MAGIC_NUMBER) {
            String msg = "The file [" + file.getAbsolutePath() + "] is not a file storage medium "
              + "(" + magic + " is not a valid magic number)";
            throw new IllegalStateException(msg);
        }
        int version = buffer.getInt(VERSION_POSITION);
        if (version != CURRENT_VERSION) {
            throw new IllegalStateException("Wrong file storage medium version " + version);
        }
        byte byteorder = buffer.get(BYTE_ORDER_POSITION);
        if (byteorder != orderToByte(BYTE_ORDER)) {
            throw new IllegalStateException("Expected Byte Order of the file storage medium is incompatible with existing file " + file.getPath());
        }
    }

    /**
     * Byte 1 marks little-endian and byte 2 anything else.
     */
    private byte orderToByte(ByteOrder byteOrder) {
        if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            return 1;
        }
        return 2;
    }

    private void writeHeader(FileChannel channel) throws IOException {
        ByteBuffer buffer = ByteBufferManager.allocateBuffer(HEADER_SIZE, 0);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(MAGIC_POSITION, MAGIC_NUMBER);
        buffer.putInt(VERSION_POSITION, CURRENT_VERSION);
        buffer.put(BYTE_ORDER_POSITION, orderToByte(BYTE_ORDER));
        buffer.position(MAGIC_POSITION);
        // Counts the header bytes, so the first block starts at offset 256 when the file began
        // empty.
        incrementCachedSize(ByteBufferManager.writeData(channel, buffer, 0));
        // Forces the header to disk before any block data follows it.
        channel.force(false);
    }


    @Override
    public synchronized void outputDone() throws IOException {
        flushAppends();
        channel.close();
        channel = openChannel("r");
    }

    @Override
    public synchronized boolean close() throws IOException{
        return close(true);
    }

    /**
     * Flushes buffered appends first; closing twice throws IllegalStateException. Returns false
     * only when delete was requested and the file could not be removed yet.
     */
    public synchronized boolean close(boolean delete) throws IOException {
        flushAppends();
        if (channel != null) {
            channel.force(true);
            channel.close();
            channel = null;

            if (delete && !file.delete()) {
            /*
             * if the file can't be deleted yet, have the jvm delete it on shutdown.
             */
                file.deleteOnExit();
                return false;
            } else {
                return true;
            }
        } else {
            throw new IllegalStateException("already closed");
        }
    }
    
    @Override
    public synchronized boolean isClosed() {
        return channel == null;
    }
    
    @Override
    public synchronized long getSize() throws IOException {
        if (cachedSize == -1) {
            cachedSize = channel.size();
        } 
        return cachedSize;
    }

    /**
     *
     * Thread safe way to increment cached size
     *
     * @param bytesAdded number of bytes to add to file size
     * @throws IOException if filesystem errors are encountered
     */
    public synchronized void incrementCachedSize(int bytesAdded) throws IOException {
        if (cachedSize == -1) {
            cachedSize = channel.size();
        } else {
            cachedSize += bytesAdded;
        }
    }

    /**
     * Method to compare file media.
     * @return true if they are pointing to the same file
     * @param other object to compare to.
     */
    public boolean filesEqual(Object other) {
        if (!(other instanceof FileStorageMedium)) {
            return false;
        }
        FileStorageMedium otherStorageMedium = ((FileStorageMedium)other);
        return file.getAbsolutePath().equals(otherStorageMedium.file.getAbsolutePath());
    }

    @Override
    public int writeBlock(Block block, ResizableOutputBuffer buffer) throws IOException {
        List<ByteBuffer> buffers = buffer.getBufferedData();
        Block toReuse = null;
        if (block.getBlockLength() >= buffer.getBufferedByteCount()) {
            // Try place in this block.
            toReuse = block;
        } else {
            // Get some block from free blocks.
            toReuse = getBlockToReuse(buffer.getBufferedByteCount());
        }
        if (null != toReuse) {
            // Found some block free, reuse it.
            block.reuse(toReuse);
            // Positional writes leave the channel position untouched, so an in-place rewrite never
            // moves the append point.
            long position = block.storageIndex;
            for (ByteBuffer bufferToWrite : buffers) {
                long remaining = bufferToWrite.remaining();
                ByteBufferManager.writeData(channel, bufferToWrite, position);
                position += remaining;
            }
        } else {
            // Locks on the channel object, which flushAppends also locks, so the seek and the
            // writes stay together.
            synchronized (channel) {
                flushAppends();
                channel.position(getSize());
                block.storageIndex = channel.position();
                block.blockLength = blockManager.getSizeOfNewlyAllocated(buffer.getBufferedByteCount());
                for (ByteBuffer bufferToWrite : buffers) {
                    incrementCachedSize(ByteBufferManager.writeData(channel, bufferToWrite));
                }
                // Moves past any extra space the block manager reserved beyond the bytes written.
                // The cached size also counts that reserved space.
                incrementCachedSize((int) (block.storageIndex + block.blockLength - getSize()));
                channel.position(block.storageIndex + block.blockLength);
            }
        }
        getMetrics().incrementBytesStored(block.blockLength);
        return block.blockLength;
    }

    @Override
    public int appendBlock(Block block, ResizableOutputBuffer buffer) throws IOException {
        // The stored prefix is the allocated length, not the buffered byte count, and
        // bufferDataFromChannel reads back that many bytes.
        block.blockLength = blockManager.getSizeOfNewlyAllocated(buffer.getBufferedByteCount());
        List<ByteBuffer> buffers = buffer.getBufferedData();
        if (intBuffer == null) {
            intBuffer = ByteBufferManager.allocateBuffer(4, 0);
            intBuffer.order(BYTE_ORDER);
        }
        intBuffer.position(0);
        intBuffer.limit(intBuffer.capacity());
        intBuffer.putInt(block.blockLength);
        intBuffer.flip();
        // Data only reaches the file on flushAppends; the returned index is where it will land.
        block.storageIndex = append(intBuffer, buffers);
        return block.blockLength;
    }

    @Override
    public void bufferData(long index, InputBuffer in) throws IOException {
        bufferDataFromChannel(channel, index, in);
    }
  
    protected int bufferDataFromChannel(FileChannel channel, long index, InputBuffer in) throws IOException {
        // First reads the 4-byte length prefix at index, then rereads from the same index for that
        // length.
        in.bufferData(channel, index, 4);
        int blockLength = in.readInt();
        in.bufferData(channel, index, blockLength);
        getMetrics().incrementBytesRead(blockLength);
        return blockLength;
    }
    
    /**
     *
     * This method will transfer bytes from one file to another.  This method is complicated for safety reasons.
     * It uses a couple class level buffers to reduce the frequency of memory allocation.  This method assumes
     * that it is only called from synchronized code.
     *
     * @param offset position to start transferring from
     * @param destination file to transfer bytes to
     * @return the position in destination file where bytes were transfered to, or -1 on failure.
     */
    public long transferData(long offset, FileStorageMedium destination) {
        try {
            // get the byte buffers we'll need
            if (intBuffer == null) {
              intBuffer = ByteBufferManager.allocateBuffer(4, 0);
              intBuffer.order(BYTE_ORDER);
            }
            intBuffer.position(0);

            // do a bunch of sanity checks
            if (channel == null || intBuffer == null) {
                Loggers.ARCHIVE.severe("Channel or buffer are null while trying to transfer data. " +
                  "Channel is " + channel + " intBuffer is " + intBuffer + " original file is " +
                  file.getPath());
                return -1;
            } else if (getSize() <= (offset + 4)) {
                // The file is too small to hold data at this offset; nothing is transferred.
                InfrequentLogger.getInfrequentLogger(Loggers.ARCHIVE,
                  "Tree file too small for transfer",
                  "Tree file size ok for transfer",
                  60000)
                  .warning("Attempt to transfer instance tree for channel " + channel +
                  " at offset " + offset + " failed. File size is smaller than " + "offset. An instance tree has been lost");
                return -1;
            }
            // reset this logger so that it prints a message the next time this block shows up
            InfrequentLogger.getInfrequentLoggerIfResetExists(Loggers.ARCHIVE,
              "Tree file size ok for transfer",
              "Tree file too small for transfer",
              60000);

            // read size of info tree
            ByteBufferManager.readFully(channel, intBuffer, offset);
            // The stored length includes its own 4-byte prefix. For example, size 100 means 96
            // bytes of data follow at offset + 4.
            int size  = intBuffer.getInt(0);
            if (blockBuffer == null || blockBuffer.capacity() < size - 4) {
              blockBuffer = ByteBufferManager.allocateBuffer(size - 4, 0);
              blockBuffer.order(BYTE_ORDER);
            }

            // Size 0 -> no blocks were created.
            if (size == 0) {
                return -1;
            }
            blockBuffer.position(0);
            blockBuffer.limit(size - 4);

            // read the actual tree into the buffer
            ByteBufferManager.readFully(channel, blockBuffer, offset + 4);
            blockBuffer.flip();
            // Flipping the 4-byte length buffer lets the same prefix be copied unchanged to the
            // destination.
            intBuffer.flip();

            // The destination buffers the record; it is written only when the destination flushes.
            return destination.append(intBuffer, blockBuffer);
        } catch (Exception e) {
            Loggers.ARCHIVE.severe("Transfering media failed, file " + file + ",  offset - " + offset + e, e);
            return -1;
        }
    }

    /**
     * Packs records into one reusable buffer. The returned offset is the file size plus the bytes
     * already queued, which is where flushAppends will place this record.
     */
    private long append(ByteBuffer sizeBuffer, ByteBuffer treeBuffer) throws IOException {
        if (writeBuffer == null) {
            // Create with buffer that can definitely hold first
            writeBuffer = ByteBufferManager.allocateBuffer(1048576, 0); // Allocate 1mb
            writeBuffer.order(BYTE_ORDER);
        }
        int writeSize = sizeBuffer.remaining() + treeBuffer.remaining();
        // A record larger than the buffer forces a flush and a buffer of exactly that size. For
        // example, a 2 MB record replaces the 1 MB buffer.
        if (writeBuffer.capacity() < writeSize) {
            // Force buffer to output and then reset.
            flushAppends();
            writeBuffer = ByteBufferManager.allocateBuffer(writeSize, 0);
            writeBuffer.order(BYTE_ORDER);
        }
        // If the record does not fit in what is left, queued data is flushed first, so a record is
        // never split between flushes.
        if (writeBuffer.remaining() < writeSize) {
            // Flush buffer to file and reset.
            flushAppends();
            writeBuffer.position(0);
            writeBuffer.limit(writeBuffer.capacity());
        }
        // Must be computed before the puts, since position is the record's offset within the
        // pending data.
        long newOffset = getSize() + writeBuffer.position();
        writeBuffer.put(sizeBuffer);
        writeBuffer.put(treeBuffer);
        return newOffset;
    }

    private long append(ByteBuffer sizeBuffer, List<ByteBuffer> buffers) throws IOException {
        if (writeBuffer == null) {
            // Create with buffer that can definitely hold first
            writeBuffer = ByteBufferManager.allocateBuffer(1048576, 0); // Allocate 1mb
            writeBuffer.order(BYTE_ORDER);
        }
        int total = 0;
        for (ByteBuffer buffer : buffers) {
            total += buffer.remaining();
        }
        int writeSize = sizeBuffer.remaining() + total;
        if (writeBuffer.capacity() < writeSize) {
            // Force buffer to output and then reset.
            flushAppends();
            writeBuffer = ByteBufferManager.allocateBuffer(writeSize, 0);
            writeBuffer.order(BYTE_ORDER);
        }
        if (writeBuffer.remaining() < writeSize) {
            // Flush buffer to file and reset.
            flushAppends();
            writeBuffer.position(0);
            writeBuffer.limit(writeBuffer.capacity());
        }
        long newOffset = getSize() + writeBuffer.position();
        writeBuffer.put(sizeBuffer);
        for (ByteBuffer buffer : buffers) {
            writeBuffer.put(buffer);
        }
        return newOffset;
    }

    /**
     * Writes the queued bytes at the cached end of file and adds them to the size. It throws
     * NullPointerException once the channel is null.
     */
    public void flushAppends() throws IOException {
        synchronized (channel) {
            if (writeBuffer != null && writeBuffer.position() > 0) {
                writeBuffer.limit(writeBuffer.position());
                writeBuffer.position(0);
                // currently the buffer is isolated to each storage medium
                // file. if at any point the channel is shared among multiple instances of
                // file storage mediums, either the buffer or channel should be synchronized.
                incrementCachedSize(ByteBufferManager.writeData(channel, writeBuffer, getSize()));
                writeBuffer.clear();
            }
        }
    }
    
    @Override
    public String toString() {
        return "FileStorageMedium: " + file.getAbsolutePath();
    }

    /**
     * Creates a FileStorageMedium object which wraps this object for purpose of interactions with it
     * but defers open and close of files to interaction call. Recommended hint is to use for each
     * interaction instead of storing the object, or explicitly opening the file.
     * @return created FileStorageMedium
     */
    public FileStorageMedium createOnDemandMedium() {
        return new OnDemandFileStorageMedium(this);
    }
}
