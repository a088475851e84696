/*
 * Holds merged LWMD data for one time slice, per probe and keyed by the probe's unique id, for
 * either the short-term or the long-term set. addData merges incoming data: the newest report
 * replaces the heap figures and the kept sample list, which is trimmed to the top N by size and
 * the top N by growth. First values from every report are merged so that the earliest per instance
 * wins. The map is locked only for lookup and insert, and each probe's entry is then locked for
 * the merge. reaggregate and forEachValue hand the stored entries on, to a queue or to a caller's
 * procedure.
 */
package com.melsaro.diagnostics.ec.aggregation;

import cern.colt.function.IntObjectProcedure;
import cern.colt.function.ObjectProcedure;
import cern.colt.map.OpenIntObjectHashMap;

import com.melsaro.diagnostics.common.data.bucket.Bucket;
import com.melsaro.diagnostics.common.data.bucket.BucketSet;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.ec.lwmd.LWMDData;
import com.melsaro.diagnostics.ec.lwmd.LWMDException;
import com.melsaro.diagnostics.ec.lwmd.LWMDFirstValue;
import com.melsaro.diagnostics.ec.lwmd.LWMDSampleData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LWMDBucket extends Bucket
{
   public static final int BUCKET_SHORT_TERM = 0;
   public static final int BUCKET_LONG_TERM = 1;

   /**
    * Maps a probe's unique id to the accumulated LWMDData for that probe; it is also the lock for
    * the get-then-put in addData.
    */
   private OpenIntObjectHashMap lwmdDataPerProbe = new OpenIntObjectHashMap();
   /**
    * Maximum number of samples kept from each ranking, read from bucket.lwmd.topN with a default
    * of 10.
    */
   private int topN;
   private int type;
   /**
    * Indexed by type, so type must be 0 or 1; any other value makes getTypeString throw
    * ArrayIndexOutOfBoundsException.
    */
   private static String[] typeToString = { "Short", "Long" };

   /**
    * LWMDBucket constructor.
    */
   public LWMDBucket(BucketSet bucketSet,
                  OpalTimestamp startTime,
                  long duration,
                  long timeoutDuration,
                  PropertiesUtil params,
                  int type)
   {
      super(bucketSet, startTime, duration, timeoutDuration);
      this.type = type;
      configure(params);
   }

   /**
    * Configure settings based on the given values.
    */
   private void configure(PropertiesUtil params)
   {
      topN = params.getProperty("bucket.lwmd.topN", 10);
   }

   /**
    * Merge the given LWMDData into the per-probe LWMDData of this bucket.
    */
   public void addData(LWMDData data) throws LWMDException
   {
      // Rejects data whose type differs from the bucket's, leaving the bucket unchanged; aggregate
      // catches this and logs it.
      if (data.getType() != type)
      {
         throw new LWMDException("Got wrong type data. BucketType=" + getTypeString() + " DataType=" + data.getTypeString());
      }

      LWMDData lwmdData;
      // Lookup and insert happen together under the map lock, so two threads adding the first data
      // for the same probe share one entry and neither puts its own.
      synchronized(lwmdDataPerProbe)
      {
         int probeId = data.getProbe().getUniqueId();
         lwmdData = (LWMDData)lwmdDataPerProbe.get(probeId);

         if (lwmdData == null)
         {
            // The stored data carries the next type value
            lwmdData = new LWMDData(data.getProbe(), data.getType() + 1);
            lwmdDataPerProbe.put(probeId, lwmdData);
         }
      }

      // All further merging locks only this probe's entry, so merges for other probes are not
      // blocked.
      synchronized(lwmdData)
      {
         // Strictly newer only: data with an equal or older timestamp leaves the heap figures and
         // samples as they are, but still adds to the first values below.
         if (lwmdData.getTimestamp() < data.getTimestamp())
         {
            // This is the latest data. So accept it.
            lwmdData.setJVMHeapData(data.getTimestamp(),
                                    data.getHeapTotal(),
                                    data.getHeapUsed());
            // Copied so that sorting does not reorder the incoming data's own list.
            List sampleDataList = new ArrayList(data.getSampleDataList());
            final OpenIntObjectHashMap sampleDataMap = new OpenIntObjectHashMap();
            // Descending by size, so the largest samples come first for addTopN.
            Collections.sort(sampleDataList, new Comparator()
                                              {
                                                 public int compare(Object a, Object b)
                                                 {
                                                    return ((LWMDSampleData)b).getSize() -
                                                           ((LWMDSampleData)a).getSize();
                                                 }
                                              });
            addTopN(sampleDataList, sampleDataMap);

            // Second pass ranks by growth; since the map is keyed by instance id, a sample in both
            // top lists is stored once. With topN 10 and 4 samples in both lists, 16 samples are
            // kept.
            Collections.sort(sampleDataList, new Comparator()
                                             {
                                                public int compare(Object a, Object b)
                                                {
                                                   return ((LWMDSampleData)b).getGrowth() -
                                                          ((LWMDSampleData)a).getGrowth();
                                                }
                                             });
            addTopN(sampleDataList, sampleDataMap);

            // The previous sample list is replaced as a whole and not merged, so only samples from
            // the newest report remain.
            lwmdData.getSampleDataList().clear();
            lwmdData.getSampleDataList().addAll(sampleDataMap.values().toList());
         }

         lwmdData.updateJVMHeapFirstData(data.getTimestamp(), data.getHeapTotal(), data.getHeapUsed());
         final OpenIntObjectHashMap dataFirstValues = data.getFirstValues();
         final OpenIntObjectHashMap firstValues = lwmdData.getFirstValues();
         // When the incoming data carries first values they are merged entry by entry; otherwise
         // first values are derived from its samples, using each sample's size and the data's
         // timestamp.
         if (dataFirstValues != null && dataFirstValues.values() != null)
         {
            dataFirstValues.forEachPair(new IntObjectProcedure()
            {
               public boolean apply(int first, Object second)
               {
                  LWMDFirstValue dataFirstValue = (LWMDFirstValue)second;
                  LWMDFirstValue firstValue = (LWMDFirstValue)firstValues.get(first);
                  // A stored first value is replaced only by a strictly earlier one; on a tie the
                  // stored value stays.
                  if (firstValue == null || firstValue.getTimestamp() > dataFirstValue.getTimestamp())
                  {
                     firstValues.put(first, second);
                  }
                  return true;
               }
            });

         }
         else
         {
            for (Iterator itr = data.getSampleDataList().iterator(); itr.hasNext();)
            {
               LWMDSampleData sampleData = (LWMDSampleData)itr.next();
               LWMDFirstValue firstValue = (LWMDFirstValue)firstValues.get(sampleData.getInstanceId());
               if (firstValue == null || firstValue.getTimestamp() > data.getTimestamp())
               {
                  firstValues.put(sampleData.getInstanceId(), new LWMDFirstValue(sampleData.getSize(), data.getTimestamp()));
               }
            }
         }
      }
   }

   /**
    * Return the type of this LWMDBucket.
    */
   public String getTypeString()
   {
      return typeToString[type];
   }

   /**
    * Return a String representation of the type as per the specified
    * LWMDBucket type constants.
    */
   public static String getTypeString(int type)
   {
      return typeToString[type];
   }

   /**
    * Add the top N elements in the specific list into the given map.
    */
   private void addTopN(List sampleDataList, OpenIntObjectHashMap sampleDataMap)
   {
      // Expects the list already sorted by the wanted ranking; a topN of zero or an empty list
      // adds nothing.
      int n = Math.min(sampleDataList.size(), topN);
      for (int i = 0; i < n; i++)
      {
         LWMDSampleData sampleData = (LWMDSampleData)sampleDataList.get(i);
         sampleDataMap.put(sampleData.getInstanceId(), sampleData);
      }
   }

   /**
    * Re-aggregate bucket data.
    */
   public void reaggregate(final MonitoredQueue aggregationQueue)
   {
      // Only the LWMD short-term bucket data is reaggregated.
      if (type == LWMDBucket.BUCKET_SHORT_TERM)
      {
         lwmdDataPerProbe.values().forEach(new ObjectProcedure()
         {
            public boolean apply(Object element)
            {
               aggregationQueue.enqueue(element, true, false);
               return true; // indicates to continue iteration
            }
         });
      }
   }

   /**
    * Iterate bucket data to pass data for processing.
    */
   public void forEachValue(final Bucket.IBucketProcedure procedure)
   {
      final Bucket thisBucket = this;
      lwmdDataPerProbe.values().forEach(new ObjectProcedure()
      {
         public boolean apply(Object element)
         {
            procedure.processData(thisBucket, element);
            return true; // indicates to continue iteration
         }
      });
   }

   /**
    * Use the associated BucketSet's clock adjustment
    * information to return the timestamp in local time.
    */
   public OpalTimestamp getLocalAdjustedTime(OpalTimestamp timeStamp)
   {
      // Without an owning set there is no clock adjustment, so the timestamp is returned
      // unchanged.
      if (bucketSet != null)
      {
         return ((LWMDBucketSet)bucketSet).getLocalAdjustedTime(timeStamp);
      }
      return timeStamp;
   }

   /**
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      final StringBuffer buf = new StringBuffer();
      buf.append("BucketType=");
      buf.append(getTypeString());
      buf.append('\n');
      // Each probe's data is appended in map iteration order, with no separator beyond what
      // LWMDData's own text gives.
      lwmdDataPerProbe.values().forEach(new ObjectProcedure()
      {
         public boolean apply(Object element)
         {
            buf.append((LWMDData)element);
            return true; // indicates to continue iteration
         }
      });
      return buf.toString();
   }

   /**
    * @return Returns the type.
    */
   public int getType()
   {
      return type;
   }
}
