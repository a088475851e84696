/*
 * Block policy that never reuses an existing block and sizes each new block to exactly the data
 * size.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

class IBlockManagerClosure2 implements IBlockManager {
    public IBlockManagerClosure2() {}

    public boolean shouldReuse(Block candidate, int dataSize){
        return false;
    }

    public int getSizeOfNewlyAllocated(int dataSize){
        return dataSize;
    }
}
