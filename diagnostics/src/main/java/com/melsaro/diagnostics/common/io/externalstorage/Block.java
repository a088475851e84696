package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.ResizableOutputBuffer;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Abstraction for id and lazy retrieval of a stored object.
 */
public abstract class Block implements Comparable {

    protected StorageMedium storageMedium;
    /**
     * the index of this blocks storage in it's storage medium
     * (such as a file) by the index medium is processed in
     * oldest to newest order (index may or may not have an
     * actual relationship to size since it depends on the
     * actual storage medium)
     */
    protected long storageIndex;

    /**
     * size of this blocks storage (may be zero if an error occured storing it)
     */
    protected int blockLength;

    /**
     * Constructs a block without being assigned to a storage medium
     */
    public Block() {
        this(null);
    }

    /**
     * Constructs a new block, this block is not yet stored or loaded.
     * <p/>
     * It should be flagged as loaded after the block is created if the object
     * it represents is currently alive.
     */
    public Block(StorageMedium medium) {
        this.storageMedium = medium;
        this.blockLength = 0;
        this.storageIndex = 0;
    }

    /**
     * Store an object's data
     *
     * @param obj    the object to store its data
     * @param dataOut output to store with
     * @throws IOException from underlying io
     */
    public void storeObject(Object obj, IWritable.DataOut dataOut) throws IOException {
        // DataOut must be backed by a ResizableOutputBuffer; any other type gives
        // ClassCastException.
        ResizableOutputBuffer buffer = (ResizableOutputBuffer) dataOut.getDataOutput();
        buffer.clear();
        // Stored data uses the native byte order, and the length header is written in the same
        // order.
        buffer.switchByteOrder(ByteOrder.nativeOrder());
        // placeholder, overwritten below with the total length
        buffer.writeInt(getBlockLength());
        serialize(obj, dataOut);
        // The header holds the total byte count, including its own four bytes.
        buffer.hackWriteBlockLength(buffer.getBufferedByteCount());
        // The reference is taken before writeBlock, so it is held even if the write throws.
        storageMedium.addReference(); // paired with removeReference
        blockLength = storageMedium.writeBlock(this, buffer);
    }

    /**
     * Unconditionally loads this block into and returns memory
     *
     * @throws IOException on load failure
     * @param in
     * @param factory
     */
    public synchronized Object getObject(InputBuffer in, NodeDataFactory factory) throws IOException {
        storageMedium.bufferData(storageIndex, in);
        Object ret = null;
        // A zero length marks a failed store; null is returned without reading the payload.
        if (blockLength != 0) {
            // Skips the length header written by storeObject.
            in.readInt();
            IWritable.DataIn dataIn = new IWritable.DataIn.Impl(in, factory, 0L);
            ret = deserialize(dataIn);
        }
        return ret;
    }

    /**
     * Callback used to store object data elements
     *
     * @param obj the object to store
     * @param dataOut output to store with
     * @throws IOException from underlying io
     */
    protected abstract void serialize(Object obj, IWritable.DataOut dataOut) throws IOException;

    /**
     * Callback used to serialize and return an object
     *
     * @param dataIn input to load object from
     * @return the object deserialized
     * @throws IOException from underlying io
     */
    protected abstract Object deserialize(IWritable.DataIn dataIn) throws IOException;


    /**
     * Blocks are ordered by their storage index in ascending order
     */
    public int compareTo(Object o) {
        Block other = (Block) o;  // this will throw if o is not a Block
        if (storageIndex < other.storageIndex)
            return -1;
        else if (storageIndex == other.storageIndex)
            return 0;
        else
            return 1;
    }

    /**
     * @return the block length.
     */
    public int getBlockLength() {
        return blockLength;
    }

    /**
     * This create a new block that represents an object stored in the memory or disk.
     * <p/>
     * This method must be overridden to perform a deep clone of sorts, otherwise you will not be able to properly
     * free up resources mapping ids to objects for on demand loading.
     *
     * @return a block that represents the object currently
     */
    public abstract Block createOnDemandBlock();

    /**
     * Reuses a block, storing it's data and old allocated storage in the block
     * that's returned.
     *
     * @param toReuse the block to reuse, all information will be lost
     */
    public void reuse(Block toReuse) {
        // Reusing a block with itself would swap its fields with themselves and release its own
        // reference.
        if (toReuse == this) return;
        if (toReuse.storageMedium != this.storageMedium)
            throw new IllegalArgumentException("blocks may not be reused accross mediums");
        // move information to the block to reuse
        long oldIndex = this.storageIndex;
        int oldLength = this.blockLength;
        // The fields are swapped so toReuse takes this block's old storage, which removeReference
        // then releases.
        this.storageIndex = toReuse.storageIndex;
        this.blockLength = toReuse.blockLength;
        toReuse.storageIndex = oldIndex;
        toReuse.blockLength = oldLength;
        storageMedium.removeReference(toReuse);
    }

    public long storageIndex() {
        return storageIndex;
    }

    public String toString() {
        return "medium: " + storageMedium + " index: " + storageIndex + " length: " + blockLength;
    }

    /**
     * Clears references this block has, so it can be removed or reused
     */
    public void clearReferences() {
        storageMedium.removeReference(this);
    }

    public StorageMedium getMedium() {
        return storageMedium;
    }
}
