/*
 * Creates LWMD buckets of one type and gives them the durations chosen for that type from
 * configuration. The constructor reads the duration and timeout for the short-term or long-term
 * kind into fields that createBucket passes on. The shared OpalTime is kept so this set's buckets
 * can convert timestamps to local time.
 */
package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.data.bucket.Bucket;
import com.melsaro.diagnostics.common.data.bucket.BucketSet;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTime;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.List;

public class LWMDBucketSet extends BucketSet 
{
   private int type;
	private OpalTime opalTime;

   /**
    * LWMDBucketSet constructor.
    */
   public LWMDBucketSet(PropertiesUtil params, List<Bucket> bucketTimeoutList, int type, OpalTime opalTime)
   {
      // The set's name includes the type text, for example "LWMD Short Term Buckets" for type 0.
      super(params, bucketTimeoutList, "LWMD " + LWMDBucket.getTypeString(type) + " Term Buckets");
      this.type = type;
      this.opalTime = opalTime;
      // Short-term defaults are 5000 for both duration and timeout, and long-term defaults are
      // 600000 and 10000; each can be overridden by its property.
      switch (type)
      {
         case LWMDBucket.BUCKET_SHORT_TERM:
         {
            duration = params.getTimeDurationProperty("bucket.lwmd.short.duration", 5000L);
            timeoutDuration = params.getTimeDurationProperty("bucket.lwmd.short.timeout.duration", 5000L);

            break;
         }
         
         case LWMDBucket.BUCKET_LONG_TERM:
         {
            duration = params.getTimeDurationProperty("bucket.lwmd.long.duration", 600000L);
            timeoutDuration = params.getTimeDurationProperty("bucket.lwmd.long.timeout.duration", 10000L);

            break;
         }
            
         default:
         {
            throw new IllegalArgumentException("unknown bucket type");
         }
      }
   }
   
   /**
    * Use the BucketSet's clock adjustment information
    * to return the timestamp in local time.
    */
   public OpalTimestamp getLocalAdjustedTime(OpalTimestamp timeStamp)
   {
      return opalTime.adjustToLocalTime(timeStamp);
   }

   /**
    * Create a new bucket.
    */
   protected Bucket createBucket(OpalTimestamp bucketStartTime)
   {
      // Every bucket gets this set as owner plus the same properties and type, so all buckets of a
      // set share one topN setting and the set's clock adjustment.
      return new LWMDBucket( this,
                             bucketStartTime,
                             duration,
                             timeoutDuration,
                             properties,
                             type);
   }
}
