package com.melsaro.diagnostics.common.io.externalstorage;

/**
 * Interface for optional block manager that may be supplied to storage medium constructor.
 * Decides when free blocks are reused and how large newly allocated blocks are.
 */
public interface IBlockManager {
    /**
     * DEFAULT never reuses free blocks and allocates exactly the requested size, so every write
     * appends.
     */
    public static final IBlockManager DEFAULT = new IBlockManager() {
        @Override
        public boolean shouldReuse(Block candidate, int size) {
            return false;  // default to appending always
        }

        @Override
        public int getSizeOfNewlyAllocated(int size) {
            return size;
        }
    };
    /**
     * Consulted only for free blocks already at least size bytes long.
     */
    public boolean shouldReuse(Block candidate, int size);
    public int getSizeOfNewlyAllocated(int size);
}
