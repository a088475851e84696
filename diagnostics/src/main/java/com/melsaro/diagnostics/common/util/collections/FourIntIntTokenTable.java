package com.melsaro.diagnostics.common.util.collections;

import cern.colt.map.OpenIntObjectHashMap;
import cern.colt.map.OpenLongObjectHashMap;

import com.melsaro.diagnostics.common.util.BitTwiddling;

/**
 * Specialized map that maps 4 int values to an id.  It's interface is geared towards
 * locating the id for a particular set of keys and keeping ids as small as possible.
 */
public abstract class FourIntIntTokenTable
{
    private final OpenLongObjectHashMap primaryMap;
    private final OpenIntObjectHashMap idToDataMap;
    private int nextId = 0;

    public FourIntIntTokenTable()
    {
        primaryMap = new OpenLongObjectHashMap();
        idToDataMap = new OpenIntObjectHashMap();
    }

    /**
     * Creates the data object.  This method should be overridden to create the appropriate Data
     * object.  However you should be careful not to attach refs to large containers in the created
     * Data object as this is a long lived table.
     *
     * @param key1 they 4 key values associated with the Data being created
     * @return newly created Data object
     */
    public abstract Data createData(int key1, int key2, int key3, int key4);

    /**
     * Returns the Data object for the requested token id.
     *
     * @param id the id of the Data being looked up.
     * @return Data object for requested token id, or null if none is assigned.
     */
    public synchronized Data getData(int id)
    {
        return (Data) idToDataMap.get(id);
    }

    /**
     * Specifically sets the key association for a given token id.
     * This method will throw illegalargument if this value is already assigned.
     * @param id token id
     * @param k1 key 1
     * @param k2 key 2
     * @param k3 key 3
     * @param k4 key 4
     * @return data object for requested token id, the data object will NOT be re-used
     * by the table, so it can be saved if desired
     *
     * @throws IllegalArgumentException if id is already assigned
     */
    public Data set(int id, int k1, int k2, int k3, int k4)
    {
        long longKey1 = BitTwiddling.getLongFromHighLowInts(k1, k2);
        long longKey2 = BitTwiddling.getLongFromHighLowInts(k3, k4);
        OpenLongObjectHashMap secondaryMap = getSecondaryMap(longKey1);

        synchronized (secondaryMap)
        {
            synchronized (this)
            {
                if (idToDataMap.containsKey(id))
                {
                    throw new IllegalArgumentException("Table already contains value for id " + id);
                }

                // Ids stored here advance nextId, so getData does not hand out the same id again.
                Data data = createData(k1, k2, k3, k4);
                data.id = id;
                idToDataMap.put(id, data);
                if (nextId >= 0 && id >= nextId)
                {
                    nextId = id + 1;
                }
                secondaryMap.put(longKey2, data);
                return data;
            }
        }
    }


    /** The secondary map of the first key pair, made on first use under the primary lock. */
    private OpenLongObjectHashMap getSecondaryMap(long longKey1)
    {
        synchronized (primaryMap)
        {
            OpenLongObjectHashMap secondaryMap = (OpenLongObjectHashMap) primaryMap.get(longKey1);
            if (null == secondaryMap)
            {
                secondaryMap = new OpenLongObjectHashMap();
                primaryMap.put(longKey1, secondaryMap);
            }
            return secondaryMap;
        }
    }

    public int getId(int key1, int key2, int key3, int key4) throws TableOverflowException
    {
        return getData(key1, key2, key3, key4).id;
    }

    /**
     * Keys are split into two longs: (key1,key2) selects the secondary map and (key3,key4) the
     * entry. The primary lock is released before the secondary lock is taken, so lookups on
     * different first pairs do not block one another.
     */
    public Data getData(int key1, int key2, int key3, int key4) throws TableOverflowException
    {
        long longKey1 = BitTwiddling.getLongFromHighLowInts(key1, key2);
        long longKey2 = BitTwiddling.getLongFromHighLowInts(key3, key4);

        Data data = null;
        OpenLongObjectHashMap secondaryMap = getSecondaryMap(longKey1);

        synchronized (secondaryMap)
        {
            data = (Data) secondaryMap.get(longKey2);
            if (null == data)
            {
                data = createData(key1, key2, key3, key4);
                // The entry is published before its id is assigned; if overflow is thrown, a Data
                // with id 0 stays in the map.
                secondaryMap.put(longKey2, data);

                synchronized (this)
                {
                    // nextId reaches -1 only after wrapping past Integer.MAX_VALUE, so ids run
                    // from 0 to MAX_VALUE before the table is treated as full.
                    if (nextId == -1)
                    {
                        throw new TableOverflowException();
                    }

                    data.id = nextId++;
                    this.idToDataMap.put(data.id, data);
                }
            }
        }

        return data;
    }

    public static class Data
    {
        public int id;

        protected Data()
        {
        }
    }

    public static class TableOverflowException extends Exception
    {
    }

    public static class StandardFourIntIntTokenTable extends FourIntIntTokenTable
    {
        @Override
        public Data createData(int key1, int key2, int key3, int key4)
        {
            return new StandardData(key1, key2, key3, key4);
        }

        public static class StandardData extends Data
        {
            public int key1;
            public int key2;
            public int key3;
            public int key4;

            public StandardData(int key1, int key2, int key3, int key4)
            {
                this.key1 = key1;
                this.key2 = key2;
                this.key3 = key3;
                this.key4 = key4;
            }
        }
    }
}
