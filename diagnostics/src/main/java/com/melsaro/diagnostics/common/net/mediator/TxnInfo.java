package com.melsaro.diagnostics.common.net.mediator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Transaction figures of one group-by (customer, transaction, session, host, location) that the
 * super mediator sends back for a bucket: call count, total, maximum and minimum time, and the
 * sum of the squared times.
 */
public class TxnInfo {
    public GroupBy groupBy;
    public long callCount;
    public long totalTime;
    public long maxTotalTime;
    public long minTotalTime;
    public double sumTimesSquared;

    public TxnInfo() {
    }

    public TxnInfo(GroupBy groupBy, long callCount, long totalTime, long maxTotalTime, long minTotalTime, double sumTimesSquared) {
        this.groupBy = groupBy;
        this.callCount = callCount;
        this.totalTime = totalTime;
        this.maxTotalTime = maxTotalTime;
        this.minTotalTime = minTotalTime;
        this.sumTimesSquared = sumTimesSquared;
    }

    /** Wire order: group-by, call count, total, maximum, minimum time, sum of squares. */
    public void serialize(DataOutput dataOutput) throws IOException {
        groupBy.serialize(dataOutput);
        dataOutput.writeLong(callCount);
        dataOutput.writeLong(totalTime);
        dataOutput.writeLong(maxTotalTime);
        dataOutput.writeLong(minTotalTime);
        dataOutput.writeDouble(sumTimesSquared);
    }

    public void deserialize(DataInput dataInput) throws IOException {
        groupBy = new GroupBy();
        groupBy.deserialize(dataInput);
        callCount = dataInput.readLong();
        totalTime = dataInput.readLong();
        maxTotalTime = dataInput.readLong();
        minTotalTime = dataInput.readLong();
        sumTimesSquared = dataInput.readDouble();
    }

    public String toString() {
        return "TxnInfo(" + groupBy + ",callCount=" + callCount + ",totalTime=" + totalTime
               + ",maxTotalTime=" + maxTotalTime + ",minTotalTime=" + minTotalTime
               + ",sumTimesSquared=" + sumTimesSquared + ")";
    }
}
