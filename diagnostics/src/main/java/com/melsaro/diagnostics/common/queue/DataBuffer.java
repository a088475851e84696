package com.melsaro.diagnostics.common.queue;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.HashMap;

/**
 * Process-wide buffer that holds one dispatcher thread per data type, with all queues sharing one
 * memory allocator.
 */
public class DataBuffer {
    private static DataBuffer ourInstance = null;

    private final IQueueMemoryAllocator memoryAllocatior;
    private PropertiesUtil properties;

    private HashMap<String, BufferedDispatcher> dispatchers = new HashMap<>();


    public static DataBuffer getInstanceForTestsOnly(PropertiesUtil properties){
        return new DataBuffer(properties);
    }

    /**
     * Returns instance of DataBuffer object
     * @return instance of DataBuffer
     */
    public static DataBuffer getInstance(PropertiesUtil properties){
        // ourInstance is not volatile. The properties passed in apply only to the first call;
        // later calls get the same instance.
        if (ourInstance == null){
            synchronized(DataBuffer.class){
                if (ourInstance == null){
                    ourInstance = new DataBuffer(properties);
                }
            }
        }
        return ourInstance;
    }

    public void stop(){
        for (BufferedDispatcher dispatcher : dispatchers.values()) {
            dispatcher.stop();
        }
    }

    private DataBuffer(PropertiesUtil properties) {
        this.properties = properties;
        this.memoryAllocatior = new MemoryAllocator(properties);
    }

    /**
     * Add item to the buffer
     *
     * @param dataType type of data the item belongs to
     * @param item item to add
     * @return true if the item was added; false otherwise
     */
    public boolean addItem( String dataType, IQueueItem item){
        // Throws NullPointerException when no handler is registered for dataType.
        return dispatchers.get(dataType).addItemToQueue(item);
    }



    /**
     * All data in the buffer are going to send to the DataHandler in the chunks.
     * Each type of data should be associated with unique string namespace
     *
     * Warning! It's prohibited to use multi threading to send the same type of data!
     *
     * @param dataType type of data handled
     * @param dataHander handler receiving the chunks
     */
    public void registerDataHandler(String dataType, IDataHandler dataHander){
        BufferedDispatcher bd = new BufferedDispatcher(new Queue(memoryAllocatior), dataType, dataHander, properties);
        // Registering the same type again stops the old dispatcher, which sends what it holds, and
        // replaces it with the new one.
        BufferedDispatcher prev = dispatchers.remove(dataType);
        if (prev != null){
            prev.stop();
        }
        dispatchers.put(dataType, bd);
        // Each registration starts a new thread that runs until stop().
        new Thread(bd).start();
    }



}
