/*
 * Defines the common header shared by every event tied to a thread: thread id, call depth, elapsed
 * time in microseconds and CPU time. Subclass formats call super.readInto and super.write first,
 * so these fields always come before their own. The version constants here are the thresholds that
 * those subclasses test against the sender's version. StandardImpl holds the header values plus a
 * protected event-instance field that subclasses may fill; it stores CPU time in nanoseconds and
 * converts it when it is read back.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IThreadedEvent extends ICaptureEvent {

    /**
     * Protocol version numbers at which stream layouts changed, compared with the remoteVersion
     * passed to readInto here and in subclass formats.
     */
    int URI_AND_CPU_TIME_VERSION = 13;
    int REMOTE_ADDR_VERSION = 16;
    int HURRICATE_EVENTS_UPDATES_VERSION = 17;
    int BLUESTREAK_EVENTS_UPDATES_VERSION = 19;
    int MATTERHORN_EVENTS_UPDATES_VERSION = 20;
    int V_9_1_EVENTS_UPDATES_VERSION = 21;

    int getThreadId();

    int getDepth();

    /**
     * actually this is dispatch time
     *
     * @return time elapsed since the dispatch was started.
     */
    long getTimeInMicroseconds();

    /**
     * @return  The CPU Time in microseconds, or <code>-1</code> if the CPU
     * Time stamp isn't set, ie, not available.
     */
    long getCpuTimeInMicroseconds();

    void initIThreadedEvent(int threadId, int depth, long timeInMicros, long cpuTimeInNanos);

    public static abstract class StreamFormat extends ICaptureEvent.StreamFormat {
            protected void readInto(Streamable streamable, DataInput in, int remoteVersion) throws IOException {
               super.readInto(streamable, in, remoteVersion);
               IThreadedEvent te = (IThreadedEvent)streamable;
               // Senders from version 13 onward carry a CPU-time long after the elapsed time.
               // Older senders do not, and the value is then set to 0, not -1, so
               // getCpuTimeInMicroseconds reports 0 rather than unavailable.
               if (remoteVersion>=IThreadedEvent.URI_AND_CPU_TIME_VERSION) {
                       te.initIThreadedEvent(
                                   in.readInt(),    //threadId
                                   in.readInt(),    //depth
                                   in.readLong(),    //timeInMicros
                                   in.readLong());    //cpuTimeInNanos
               }
               else {
               te.initIThreadedEvent(
                                           in.readInt(),    //threadId
                                           in.readInt(),    //depth
                                           in.readLong(),    //timeInMicros
                                   0);    //cpuTimeInNanos
               }
            }

            protected void write(Streamable streamable, DataOutput out) throws IOException {
               super.write(streamable, out);
               IThreadedEvent te = (IThreadedEvent)streamable;
               out.writeInt(te.getThreadId());
               out.writeInt(te.getDepth());
               out.writeLong(te.getTimeInMicroseconds());
               // readInto takes nanoseconds, so the microsecond value goes back out in nanoseconds;
               // -1 (unavailable) goes out as is.
               long cpuTime = te.getCpuTimeInMicroseconds();
               out.writeLong(cpuTime == -1 ? cpuTime : cpuTime * 1000);
            }
       }

    public static abstract class StandardImpl extends ICaptureEvent.StandardImpl implements IThreadedEvent {
        private int threadId;
        private int depth;
        private long timeInMicros;
        private long cpuTimeInNanos;
        /**
         * Not set by initIThreadedEvent; subclasses such as the RMI before event assign it in
         * their own init method.
         */
        protected int eventInstance;

        public final int getEventInstance() {
            return eventInstance;
        }

        public final int getThreadId() {
            return threadId;
        }

        public final int getDepth() {
            return depth;
        }

        public final long getTimeInMicroseconds() {
            return timeInMicros;
        }

        public final long getCpuTimeInMicroseconds() {
            // -1 marks an unavailable value and is passed through unchanged. Any other value is
            // integer-divided, which truncates: 2,500,999 ns returns 2500 µs, which write then
            // sends as 2,500,000 ns.
            if (cpuTimeInNanos ==-1)
                return cpuTimeInNanos;
            return cpuTimeInNanos/1000;
        }

        public final void initIThreadedEvent(int threadId, int depth, long timeInMicros, long cpuTimeInNanos) {
            this.threadId = threadId;
            this.depth = depth;
            this.timeInMicros = timeInMicros;
            this.cpuTimeInNanos = cpuTimeInNanos;
        }


        public String toString() {
            return super.toString() +
                   ", threadId=" + threadId +
                   ", eventInstance=" + eventInstance +
                   ", depth=" + depth +
                   ", timeInMicros=" + timeInMicros +
                   ", cpuTimeInNanos=" + cpuTimeInNanos;
        }
    }
}
