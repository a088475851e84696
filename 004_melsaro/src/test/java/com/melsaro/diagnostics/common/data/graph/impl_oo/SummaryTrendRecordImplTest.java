package com.melsaro.diagnostics.common.data.graph.impl_oo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SummaryTrendRecordImplTest {

    @Test
    public void aTrendRecordReadsBackWhatWasWritten() throws IOException {
        int fields = (int) (IAggregateTimedRecord.FIELD_COUNT | IAggregateTimedRecord.FIELD_MINIMUM_TIME);
        SummaryTrendRecordImpl record = new SummaryTrendRecordImpl(3, null, fields);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        record.write(new IWritable.DataOut.Impl(new DataOutputStream(bytes), null, new WritableTokenizer.Writer()));
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        SummaryTrendRecordImpl read = new SummaryTrendRecordImpl(new IWritable.DataIn.Impl(data, null, 0L), null);

        assertEquals(fields, read.getTrendedPersistedFields());
        assertEquals(3, read.getNumTrendDataPoints());
        assertArrayEquals(record.getPersistedTrend((int) IAggregateTimedRecord.FIELD_MINIMUM_TIME),
                read.getPersistedTrend((int) IAggregateTimedRecord.FIELD_MINIMUM_TIME), 0.0);
        assertEquals(-1, data.read());
    }
}
