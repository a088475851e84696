/*
 * Moves queued items to an IDataHandler in chunks on its own thread. Producers call
 * addItemToQueue; run polls the Queue into a list and hands it to sendChunk once the list is old
 * enough, or full and past the minimum delay; stop makes run flush what is left and return. Chunk
 * size and both delays are read per data type from properties, and read again through
 * propertiesChanged when the properties are dynamic. The queue object is the monitor that run
 * waits on and that Queue.add and stop notify.
 */
package com.melsaro.diagnostics.common.queue;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

public class BufferedDispatcher implements Runnable, DynamicPropertiesUtil.Listener {

    private Queue queue;
    IDataHandler handler;
    private boolean stop = false;
    private String type;
    PropertiesUtil properties;

    /**
     * These initial values are replaced in the constructor, whose two branches both assign all
     * three fields, defaulting to 10000 items and 20000 ms.
     */
    private int chunkSize = 4;
    private long maxDelay = 5000;
    private long timeFuse = 1000;


    protected BufferedDispatcher(Queue queue, String type, IDataHandler handler,
                                 PropertiesUtil properties) {
        this.queue = queue;
        this.handler = handler;
        this.type = type;
        if (properties instanceof DynamicPropertiesUtil){
            DynamicPropertiesUtil dProps = (DynamicPropertiesUtil) properties;
            // Registering as a listener covers only later changes, so propertiesChanged is called
            // once here to load the current values.
            dProps.addListener(this, 30);
            propertiesChanged(dProps);
        } else {
            this.chunkSize = properties.getProperty(getTypeForProperties(type) + "." + DataBufferConstants.MEMORY_BUFFER_CHUNK_SIZE_SUFFIX,
                    10000);
            this.maxDelay = properties.getProperty(getTypeForProperties(type) + "." + DataBufferConstants.MEMORY_BUFFER_MAX_TIME_DELAY_MS_SUFFIX, 20000);
            this.timeFuse = properties.getProperty(getTypeForProperties(type) + "." + DataBufferConstants.MEMORY_BUFFER_MIN_TIME_DELAY_MS_SUFFIX, 20000);
            Loggers.DATA_BUFFER.info("BufferedDispatcher: type="+type+" chunk size=" + chunkSize + " max time delay=" + maxDelay + "ms, min time fuse=" + timeFuse + " ms");
        }
    }

    public boolean addItemToQueue(IQueueItem item) {
        boolean isAdded =  queue.add(item);
        if (!isAdded){
            Loggers.DATA_BUFFER.debug("There is not enough memory to add object into buffer for the data type=" + type + " with weight=" + item.getMemoryApproximation());
        }
        return isAdded;
    }

    @Override
    public void run() {
        IQueueItem item = null;
        List<IQueueItem> chunkToSend = null;
        long startChunk = System.currentTimeMillis();
        while (true) {
            try {
                while (true) {
                    // On stop the rest of the queue is appended to any partly filled chunk and
                    // sent in one call; a failed send is only logged before the thread ends.
                    if (stop) {
                        //send data that store up to current moment
                        if (chunkToSend == null) {
                            chunkToSend = new ArrayList<>(chunkSize);
                        }
                        while (!queue.isEmpty()) {
                            item = queue.poll();
                            chunkToSend.add(item);
                        }
                        if (!chunkToSend.isEmpty()){
                            if (!sendChunk(chunkToSend)){
                                Loggers.DATA_BUFFER.severe("Unable to send last chunk of data for Buffered Dispatcher of data type=" + type +
                                        " with chunk size=" + chunkSize + "(stop mode)");
                            }
                        }
                        return;
                    }

                    // While the chunk is full no more items are polled; they stay in the queue,
                    // still counted by the memory allocator, and the loop checks again after
                    // waiting timeFuse/5, e.g. 4000 ms for a 20000 ms fuse.
                    if (chunkToSend != null && chunkToSend.size() >= chunkSize) {
                        // chunk is full: wait until it may be sent
                        try {
                            synchronized (queue) {
                                queue.wait(timeFuse / 5);
                            }
                        } catch (InterruptedException e) {
                        }
                    } else {
                        item = queue.poll();
                        if (item == null) {
                            try {
                                synchronized (queue) {
                                    // Queue.add notifies this monitor when it adds to an empty
                                    // queue, so a new item ends the wait early.
                                    queue.wait(timeFuse / 5);
                                }
                            } catch (InterruptedException e) {
                                continue;
                            }
                        } else {
                            if (chunkToSend == null) {
                                chunkToSend = new ArrayList<>(chunkSize);
                                // A chunk's age is measured from its first item, not from the last
                                // send.
                                startChunk = System.currentTimeMillis();
                                if (Loggers.DATA_BUFFER.isEnabledFor(5)) {
                                    Loggers.DATA_BUFFER.debug("Start new chunk at " + startChunk
                                            + " for data type=" + type + " with chunk size=" + chunkSize);
                                }
                            }
                            chunkToSend.add(item);
                        }
                    }

                    if (chunkToSend != null) {
                        long timeFromPrevSend = System.currentTimeMillis() - startChunk;
                        int currentSize = chunkToSend.size();

                        // Example with chunkSize 10000, maxDelay 20000 and timeFuse 20000: a chunk
                        // started at t=0 is sent once t exceeds 20000 ms at any size, or once it
                        // holds 10000 items and t is at least 20000 ms. A failed send keeps the
                        // chunk and its start time, so it is tried again on each later pass.
                        if ((currentSize > 0 && timeFromPrevSend > maxDelay)
                                || (currentSize == chunkSize && timeFromPrevSend >= timeFuse)){
                            if (sendChunk(chunkToSend)){
                                chunkToSend = null;
                           }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any error is logged and the outer loop resumes; the current chunk survives
                // because it is declared outside the try.
                Loggers.DATA_BUFFER.debug(e.getMessage(), e);
            }
        }
    }

    private boolean sendChunk(List<IQueueItem> chunkToSend) {
        boolean result =  handler.transferData(chunkToSend);
        Loggers.DATA_BUFFER.info("Transfer " + chunkToSend.size() + " objects of type="+type+" from buffer to DataHandler "+(result?"finished successful.":"failed !!!"));
        return result;
    }


    public void stop() {
        // notify wakes run if it is waiting, so the stop flag is seen without sitting out the full
        // timeFuse/5 wait.
        this.stop = true; //it's possible that buffered dispatcher works without queue.wait
        synchronized (queue) {
            queue.notify();
        }
        Loggers.DATA_BUFFER.info("Data type="+type+" dispatcher was stopped.");
    }


    @Override
    public void propertiesChanged(DynamicPropertiesUtil properties) {
        this.chunkSize = properties.getProperty(getTypeForProperties(type) + "." + DataBufferConstants.MEMORY_BUFFER_CHUNK_SIZE_SUFFIX,
                10000);
        this.maxDelay = properties.getProperty(getTypeForProperties(type) + "." + DataBufferConstants.MEMORY_BUFFER_MAX_TIME_DELAY_MS_SUFFIX, 20000);
        this.timeFuse = properties.getProperty(getTypeForProperties(type) + "." + DataBufferConstants.MEMORY_BUFFER_MIN_TIME_DELAY_MS_SUFFIX, 20000);
        Loggers.DATA_BUFFER.info("BufferedDispatcher: type="+type+" chunk size=" + chunkSize + " max time delay=" + maxDelay + "ms, min time fuse=" + timeFuse + " ms");

    }

    @Override
    public void propertiesScanned(DynamicPropertiesUtil properties) {
    }


    /**
     * Only the part before the first underscore selects the properties, e.g. a type of "log_7"
     * reads the "log.buffer.memory.chunk.size" key.
     */
    private String getTypeForProperties(String type) {
        int tenantStartIndex = type.indexOf("_");
        return (tenantStartIndex > -1 ? type.substring(0, tenantStartIndex) : type);
    }

}
