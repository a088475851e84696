/*
 * Presents a zip archive as a read-only FileChannel over one uncompressed byte stream that is
 * split into numbered entries "0", "1", "2" and so on, each holding entrySize bytes. A
 * "FIRST_ENTRY" entry carries the total length (long) and the entry size (int) in its extra field;
 * getCompressedStream writes that header and the constructor reads it back. The logical position
 * is entry number times entrySize plus positionInEntry. Zip input streams only skip forward, so
 * position() either skips ahead in the current entry or reopens the target entry. All reads go
 * through the private read(byte[], int), which never crosses an entry boundary. Write, map and
 * lock calls throw UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This file channel is supposed to replace FileChannel when compressed data need to be read 
 */
public class CompressedFileChannel extends FileChannel {
    /**
     * Open archive; implCloseChannel closes it and reset() opens a new one.
     */
    private ZipFile zfile;
    private File file;
    /**
     * Decompressing stream of currentEntry; getEntry closes the old stream and opens a new one on
     * every entry switch.
     */
    private InputStream zin;
    /**
     * Uncompressed bytes per numbered entry, taken from the header; every logical offset is
     * divided by it.
     */
    private final int entrySize;
    private int currentEntryNum;
    /**
     * Bytes consumed from zin; reaching entrySize marks the entry as used up, so the next read
     * moves on.
     */
    private int positionInEntry;
    private ZipEntry currentEntry;

    /**
     * -1 means unknown, and size() then works the length out.
     */
    private long uncompressedSize = -1;
    
    /**
     * Starts true and becomes false only after the header parses; position() reopens the file
     * while it is true.
     */
    private boolean closed = true;
    
    /**
     * Staging buffer shared by every read and by transferTo, which are all synchronized on the
     * channel.
     */
    private byte[] tmpBuf;
    
    public CompressedFileChannel(File file) throws IOException {
        tmpBuf = new byte[2048];
        this.file = file;
        try{
        	zfile = new ZipFile(this.file);
        } catch (ZipException ze) {
        	// Logs whether the file exists at all, then rethrows the ZipException unchanged.
        	Loggers.ARCHIVE.severe("Unable to open file: "+this.file+" (fileExists="+this.file.exists()+")", ze);
        	throw ze;
        }
        ZipEntry firstEntry = zfile.getEntry("FIRST_ENTRY");
        byte[] extra = firstEntry.getExtra();
        // Twelve bytes hold a long and an int, read in ByteBuffer's default big-endian order,
        // which matches the order getCompressedStream writes.
        if (extra != null && extra.length >= 12) {
        	ByteBuffer lengthBuffer = ByteBuffer.wrap(extra);
            uncompressedSize = lengthBuffer.getLong();
            entrySize = lengthBuffer.getInt();
            // Opens entry "0" so that reading can start at position 0 without a seek.
            getEntry(0, 0);
            closed = false;
        } else {
            entrySize = -1;
            // An extra field that is missing or shorter than 12 bytes makes the constructor fail.
            throw new IllegalArgumentException("Entry size can not be read");
        }
    }
    
    /**
     * Entries are found by their decimal name, so entry 3 is "3"; position is used only in the
     * error message.
     */
    private void getEntry(int entryNum, long position) throws IOException {
        currentEntryNum = entryNum;
        String sCurrentEntryNum = ""+currentEntryNum;
        currentEntry = zfile.getEntry(sCurrentEntryNum);
        if(null == currentEntry) {
        	String message = "error reading from compressed file, requested entry "+entryNum+" for position "+position+" doesn't exist in file "+file+" with size "+file.length();
        	Loggers.ARCHIVE.severe(message);
        	throw new IllegalArgumentException(message);
        }
        positionInEntry = 0;
        // The previous entry's stream is closed before it is replaced, and a failed close is only
        // logged.
        if (zin != null) {
            try {
                zin.close();
            } catch (Exception e) {
                Loggers.ARCHIVE.warning("Can't close zip input stream " + e);
            }
        }
        zin = zfile.getInputStream(currentEntry);
    }
    
    
    private void nextEntry() throws IOException {
        // Passes the start offset of the next entry for error reporting; with entrySize 4096 and
        // current entry 2, that is entry 3 at offset 12288.
        getEntry(currentEntryNum + 1, (currentEntryNum + 1) * entrySize);
    }
    
    /**
     * Reads at most maxRead bytes without crossing an entry boundary, moving to the next entry
     * first when the current one is used up. End of stream returns 0 and marks the entry as used
     * up, so the next call advances, or returns 0 again after the last entry.
     */
    private synchronized int read(byte[] buffer, int maxRead) throws IOException {
        if (positionInEntry == entrySize) {
            // Probes for the next entry first, so the end of the last entry yields 0 instead of
            // getEntry's exception.
            if (zfile.getEntry("" + (currentEntryNum + 1)) == null) return 0;
            nextEntry();
        }
        // Example: with entrySize 4096, positionInEntry 0 and maxRead 500, the minimum of 4096,
        // 2048 and 500 gives 500; at positionInEntry 4000 it gives 96.
        int willRead = entrySize - positionInEntry;
        willRead = Math.min(willRead, buffer.length);
        willRead = Math.min(willRead, maxRead);
        int read = zin.read(buffer, 0, willRead);
        // End of stream before entrySize bytes means a short final entry, so it is marked used up.
        if (read == -1) {
            read = 0;
            positionInEntry = entrySize;
        } else {
            positionInEntry += read;
        }
        return read;
    }

    @Override
    protected synchronized void implCloseChannel() throws IOException {
        // Setting closed lets a later position() call reopen the file through reset().
        closed = true;
        if (zin != null) {
            zin.close();
        }
        if (zfile != null) {
            zfile.close();
        }
    }
    
    /**
     * Rewinds to the start by reopening the archive and entry 0; position() uses it after a close
     * and size() uses it to count entries.
     */
    private void reset() throws IOException {
        zfile = new ZipFile(file);
        getEntry(0, 0);
        closed = false;
    }

    /**
     * Position may not be more then size of file.
     * Also we can't skip backward in zip entry, so if we need to go back, we need to close zip file
     * and open it again
     */
    @Override
    public synchronized FileChannel position(long position) throws IOException {
        if (position < 0) throw new IllegalArgumentException("Position in file can not be negative");
        if (closed) {
            reset();
        }
        // Example with entrySize 4096: position 10000 gives entry 2 at offset 1808. At offset 500
        // in entry 2 it skips 1308 forward; at offset 2000 it reopens entry 2 and skips 1808.
        int entryNeeded = (int) (position / entrySize);
        int positionInEntryNeeded = (int) (position % entrySize);
        if (entryNeeded != currentEntryNum || positionInEntryNeeded < positionInEntry) {
            getEntry(entryNeeded, position);
        }
        zin.skip(positionInEntryNeeded - positionInEntry);
        positionInEntry = positionInEntryNeeded;
        return this;
    }

    /**
     * Returns the header length when that is known; otherwise it counts the full entries and adds
     * the length of the last one.
     */
    public synchronized long size() throws IOException {
        if (uncompressedSize == -1) {
            // The scan moves the stream, so the caller's position is saved here and restored at
            // the end.
            long position = position();
            if (uncompressedSize == -1) {
                reset();
                ZipEntry lastEntry = currentEntry;
                while (currentEntry != null) {
                    lastEntry = currentEntry;
                    nextEntry();
                }
                uncompressedSize = (currentEntryNum - 1) * entrySize;
                // The last entry's length comes from its zip header when that is recorded;
                // otherwise it is found by reading the entry.
                if (lastEntry.getSize() > -1) {
                    uncompressedSize += lastEntry.getSize();
                } else {
                    position(uncompressedSize);
                    byte[] sizeCheckBuf = new byte[entrySize];
                    // read returns at most the bytes left in the entry it is positioned on, which
                    // is the last entry's real length.
                    int inLast = read(sizeCheckBuf, entrySize);
                    uncompressedSize += inLast;
                }
            }
            position(position);
        }
        return uncompressedSize;
    }

    /**
     * Moves the channel to position and leaves it after the copied bytes, unlike read(dst,
     * position). It copies at most 2048 bytes per pass through tmpBuf.
     */
    public synchronized long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        position(position);
        int read = 0;
        int written = 0;
        ByteBuffer wrapper = ByteBuffer.wrap(tmpBuf);
        int chunkLength;
        // A read of 0 at end of data ends the loop early, and the check below then reports it.
        while(read < count) {
            chunkLength = read(tmpBuf, (int) Math.min(tmpBuf.length, count - read));
            if (chunkLength == 0) break;
            // target.write advances the wrapper, so its window is reset to the new chunk on every
            // pass.
            wrapper.position(0);
            wrapper.limit(chunkLength);
            written += target.write(wrapper);
            read += chunkLength;
        }
        if (read != count) throw new EOFException("EOF before all bytes were read");
        // Returns the byte count that target reported, which can differ from the bytes read.
        return written;
    }

    /**
     * Positional read: the previous position is restored afterwards, so the channel position is
     * unchanged.
     */
    public synchronized int read(ByteBuffer dst, long position) throws IOException {
        long prevPosition = position();
        position(position);
        int read = read(dst);
        position(prevPosition);
        return read;
    }

    /**
     * Fills dst until it is full or the data ends; returns -1 only when dst had room and nothing
     * was read, and 0 when dst was already full.
     */
    public synchronized int read(ByteBuffer dst) throws IOException {
        int read = 0;
        int length = dst.remaining();
        int thisRead;
        int actualRead;
        while (read < length) {
            thisRead = read(tmpBuf, length - read);
            if (thisRead == 0) break;
            // thisRead is already capped by maxRead, so this minimum only guards the put.
            actualRead = Math.min(thisRead, length - read);
            dst.put(tmpBuf, 0, actualRead);
            read += actualRead;
        }
        return (read == 0 && length > 0) ? -1 : read;
    }

    /**
     * Scatter read that stops at the first buffer returning 0 or -1, and returns -1 only when the
     * first buffer hits end of data.
     */
    public synchronized long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        int read = 0;
        int thisRead;
        for (int i = offset;i < offset + length; i++) {
            thisRead = read(dsts[i]);
            if (thisRead < 0 && read == 0) return -1;
            if (thisRead <= 0) break;
            read += thisRead;
        }
        return read;
    }

    public synchronized long position() throws IOException {
        // Widening to long before multiplying keeps large offsets exact, for example entry 600000
        // times 4096.
        return (long) currentEntryNum * entrySize + positionInEntry;
    }
    
    public synchronized void force(boolean metaData) throws IOException {
        // We can ignore this call, zip file is readonly
    }

    public int write(ByteBuffer src) throws IOException {
        throw new UnsupportedOperationException("CompressedFileChannel is a readonly channel, write operation is unsupported");
    }

    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        throw new UnsupportedOperationException("CompressedFileChannel is a readonly channel, write operation is unsupported");
    }

    public FileChannel truncate(long size) throws IOException {
        throw new UnsupportedOperationException("CompressedFileChannel is a readonly channel, truncate operation is unsupported");
    }

    public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
        throw new UnsupportedOperationException("CompressedFileChannel is a readonly channel, transferFrom operation is unsupported");
    }

    public int write(ByteBuffer src, long position) throws IOException {
        throw new UnsupportedOperationException("CompressedFileChannel is a readonly channel, write operation is unsupported");
    }

    public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
        throw new UnsupportedOperationException("CompressedFileChannel is a readonly channel, mapping operation is unsupported");
    }

    public FileLock lock(long position, long size, boolean shared) throws IOException {
        throw new UnsupportedOperationException("positioned locking is not supported for compressed file");
    }

    public FileLock tryLock(long position, long size, boolean shared) throws IOException {
        throw new UnsupportedOperationException("positioned locking is not supported for compressed file");
    }

    /**
     * Opens compressTo and truncates it, writes the FIRST_ENTRY header and returns the stream with
     * that entry still open. Data written next therefore goes into it until putNextEntry is called
     * again.
     */
    public static ZipOutputStream getCompressedStream(File compressTo, long length, int compressedEntrySize) throws IOException {
        FileOutputStream fout = new FileOutputStream(compressTo, false);
        ZipOutputStream gout = new ZipOutputStream(new BufferedOutputStream(fout));
        ZipEntry firstEntry = new ZipEntry("FIRST_ENTRY");
        // uncompressed length (long) followed by the entry size (int)
        byte[] extra = new byte[12];
        ByteBuffer lengthBuffer = ByteBuffer.wrap(extra);
        lengthBuffer.putLong(length);
        lengthBuffer.putInt(compressedEntrySize);
        firstEntry.setExtra(extra);
        gout.putNextEntry(firstEntry);
        return gout;
    }

}
