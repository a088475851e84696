package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.bucket.Bucket;
import com.melsaro.diagnostics.common.data.bucket.TxnType;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StateRunnable;
import com.melsaro.diagnostics.ec.api.IAggregator;
import com.melsaro.diagnostics.ec.api.ISuperMediatorSynch;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An object that looks at a sorted list of buckets trying to timeout (based on
 * time) and pushes them out onto the aggregator's distribution queue.
 */
public class BucketTimeoutThread extends StateRunnable {
    /* Fields */
    @PicoReference
    private final ISuperMediatorSynch smSynch;

    /**
     * The aggregator's sorted list, shared and used as the monitor; every access here happens
     * inside synchronized on it.
     */
    private final List bucketTimeoutList;

    private final long superMediatorVUTimeout;

    private final Logger logger;

    private final MonitoredQueue distributionQueue;

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * Creates an instance of a runnable bucket timeout object.
     */
    public BucketTimeoutThread(final PropertiesUtil properties, final IAggregator aggregator,
            final ISuperMediatorSynch smSynch) {
        this.smSynch = smSynch;

        bucketTimeoutList = aggregator.getBucketTimeoutList();
        distributionQueue = aggregator.getDistributionQueue();
        logger = LoggerManager.getLogger("Aggregator");
        // How long a first-level VU bucket is held for super mediator data after requesting it;
        // default 30 seconds.
        superMediatorVUTimeout = properties.getTimeDurationProperty("aggregation.supermediator.vu.timeout", 30 * 1000L);
    }

    // =========================================================================
    // Public Methods
    // =========================================================================

    public boolean implRun() {
        synchronized (bucketTimeoutList) {
            long timeToWait;

            // look at if there is a bucket to monitor any more

            timeToWait = 0;

            if (bucketTimeoutList.size() > 0) {
                List vuBuckets;
                Iterator iter;

                // create list to add vu buckets to once they will be processed.

                vuBuckets = new LinkedList();

                // look at topmost bucket and wait till its timeout period has passed.
                // when we get to a bucket that has time to wait, exit the loop.

                iter = bucketTimeoutList.iterator();

                // The scan stops at the first bucket that is not yet due; later entries close no
                // earlier, because the list is sorted.
                while (iter.hasNext() && timeToWait == 0) {
                    Bucket bucket;
                    TxnBucket vuBucket;

                    bucket = (Bucket) iter.next();

                    // make sure we didn't get a null bucket somehow. Error out infrequently if we do.
                    if (null == bucket) {
                        InfrequentLogger.getInfrequentLogger(logger, "null bucket in timeout thread", null, 60 * 1000L).severe(
                                "skipping non-existent bucket in timeout list");
                        iter.remove();
                        continue;
                    }

                    // if there is super mediator information, determine our bucket status w.r.t. the super mediator
                    vuBucket = null;
                    // Only first-level VU transaction buckets take the super mediator detour, and
                    // only when a synch object was supplied.
                    if ((smSynch != null) && (bucket instanceof TxnBucket) && TxnType.isFirstLevelVUType(((TxnBucket) bucket).txnType)) {
                        vuBucket = (TxnBucket) bucket;
                    }

                    // check the timeout time for the bucket we are looking at
                    // if we have to wait for it we will break out of this iterator
                    // and wait on the queue

                    timeToWait = (bucket.timeoutTime - System.currentTimeMillis());

                    // Buckets due within 10 ms are treated as already timed out, avoiding a very
                    // short wait followed by another pass.
                    if (timeToWait < 10) {
                        // bucket has timed out, shut it

                        boolean removeBucket;

                        removeBucket = false;

                        if (vuBucket!=null) {
                            // state 0: super mediator info not yet requested
                            if (vuBucket.pendingSMState == TxnBucket.NOTIFY_SM) {
                                // State 0 to 1: asks for VU data and pushes the deadline out by
                                // the VU timeout; applyBucketTraceInfo later moves it to 2 or the
                                // bucket times out again in state 1.
                                smSynch.notifyBucketFinished((TxnBucket) bucket);
                                // state 1: super mediator info requested
                                vuBucket.pendingSMState = TxnBucket.WAITING_FOR_SM;
                                vuBucket.timeoutTime = System.currentTimeMillis() + superMediatorVUTimeout;
                                // Setting this ends the scan unless a later bucket closes it;
                                // re-added VU buckets are then waited on with at most this delay.
                                timeToWait = superMediatorVUTimeout;

                                // move bucket into vu wait list
                                vuBuckets.add(vuBucket);
                                // Removed through the iterator and re-added after the loop,
                                // because adding to the sorted list during iteration would break
                                // the iterator.
                                iter.remove();
                            } else {
                                removeBucket = true;
                            }
                        } else {
                            removeBucket = true;
                        }

                        if (removeBucket) {
                            if ((vuBucket!=null) && (vuBucket.pendingSMState == TxnBucket.WAITING_FOR_SM)) {
                                logger.warning("The Super Mediator did not send Server it's VU information for time bucket ("
                                        + bucket + ")" + ".  This will result in data missing VU information in HP AppPulse Trace for that time period.");
                            }
                            iter.remove();
                            // Taken out of its set first, so no new data can reach the bucket,
                            // then the thread waits for current users to finish before
                            // distribution.
                            bucket.removeFromBucketSet();

                            if (logger.isEnabledFor(5)) {
                                logger.debug("Completed bucket: " + bucket);
                            }

                            // Interrupts are logged and the wait repeated; a bucket still in use
                            // is never enqueued. This wait holds the list lock.
                            while (true) {
                                try {
                                    bucket.waitForNotInUse();
                                    break;
                                } catch (InterruptedException ie) {
                                    logger.warning("interrupted waiting for busy bucket", ie);
                                }
                            }

                            distributionQueue.enqueue(bucket);

                            // look to see if any more can be processed

                            timeToWait = 0L;
                        }
                    }
                }

                // add all vu wait buckets back in to allow the rest of the code to spin on it
                for (iter = vuBuckets.iterator(); iter.hasNext();) {
                    bucketTimeoutList.add(iter.next());
                }
            }

            // try to wait here if we have something to wait for so that time can
            // trigger the next call to kick off another merge

            try {
                // Waits at most timeToWait ms, or until applyBucketTraceInfo notifies; a negative
                // value is not possible here because due buckets reset it to 0 or the VU timeout.
                bucketTimeoutList.wait(timeToWait);
            } catch (InterruptedException ie) {
            }
        }

        // Always true, so the run loop keeps calling implRun until stopped.
        return true;
    }
}
