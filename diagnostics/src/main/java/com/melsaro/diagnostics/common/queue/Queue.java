package com.melsaro.diagnostics.common.queue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Wrapper class for the java queue that accounts the needed memory through a memory allocator
 */
public class Queue {
    private ConcurrentLinkedQueue<IQueueItem> innerQueue;
    private IQueueMemoryAllocator memoryAllocatior;

    public Queue(IQueueMemoryAllocator memoryAllocatior) {
        this.memoryAllocatior = memoryAllocatior;
        innerQueue = new ConcurrentLinkedQueue<IQueueItem>();
    }

    /**
     * Add item in queue
     * unless there is not enough memory
     * @param item item to add
     * @return true if the item was added; false otherwise
     */
    public boolean add(IQueueItem item){
        // Memory is reserved before enqueueing and given back in poll, so the item's size must
        // stay the same while it is queued.
        if (!memoryAllocatior.allocateMemory(item.getMemoryApproximation())){
            return false;
        }
        // Only an add to an empty queue wakes the dispatcher, which waits on this object;
        // otherwise it is already busy or will poll on its next wait timeout.
        boolean notifyHandler = innerQueue.isEmpty();
        try{
            return innerQueue.add(item);
        } finally {
            if (notifyHandler){
                synchronized (this){
                    this.notify();
                }
            }
        }
    }



    public IQueueItem poll(){
        IQueueItem item = innerQueue.poll();
        if (item != null){
            memoryAllocatior.returnMemory(item.getMemoryApproximation());
        }
        return item;
    }

    public boolean isEmpty(){
        // ConcurrentLinkedQueue.size traverses the queue, so this takes linear time.
        return innerQueue.size() == 0;
    }

}
