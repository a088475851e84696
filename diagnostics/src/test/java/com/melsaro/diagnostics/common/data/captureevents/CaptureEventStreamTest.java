package com.melsaro.diagnostics.common.data.captureevents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The binary capture event formats: what CaptureEventStream writes it reads back.
 */
public class CaptureEventStreamTest {

    private static final int VERSION = IThreadedEvent.V_9_1_EVENTS_UPDATES_VERSION;

    private final CaptureEventStream stream = StandardImplCaptureEventStream.INSTANCE;

    private DataInputStream written(ICaptureEvent... events) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (ICaptureEvent event : events) {
            stream.writeEvent(event, out);
        }
        stream.writeEndOfStream(out);
        out.flush();
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void fragmentStartRoundTrips() throws IOException {
        IHttpFragmentStartEvent start = stream.newIHttpFragmentStartEvent();
        start.initICaptureEvent(7);
        start.initIThreadedEvent(3, 2, 123456789L, 5000000L);
        start.initIFragmentStartEvent(11, 12, 13, 14, 15, 16, 17, 18, 19, 20, "consumer", "DIAG_ARG:type=ws");
        start.initIFragmentEvent(99L);

        DataInputStream in = written(start);
        IHttpFragmentStartEvent read = (IHttpFragmentStartEvent) stream.readEvent(in, VERSION);

        assertEquals(7, read.getLocationId());
        assertEquals(3, read.getThreadId());
        assertEquals(2, read.getDepth());
        assertEquals(123456789L, read.getTimeInMicroseconds());
        assertEquals(5000L, read.getCpuTimeInMicroseconds());
        assertEquals(11, read.getTxnNameToken());
        assertEquals(12, read.getTxnIdToken());
        assertEquals(13, read.getTxnExecUniqueId());
        assertEquals(14, read.getHostNameToken());
        assertEquals(15, read.getSessionNameToken());
        assertEquals(16, read.getLocationNameToken());
        assertEquals(17, read.getLocationIdToken());
        assertEquals(18, read.getTransactionType());
        assertEquals(19, read.getURIToken());
        // the binary format carries no service name
        assertEquals(-1, read.getServiceNameToken());
        assertEquals("consumer", read.getRemoteConsumerId());
        assertEquals("DIAG_ARG:type=ws", read.getDiagArg());
        assertEquals(99L, read.getTransactionInstanceId());
        assertNull(stream.readEvent(in, VERSION));
    }

    @Test
    public void methodEndKeepsItsExceptionOnlyWhenFlagged() throws IOException {
        IMethodEndEvent thrown = stream.newIMethodEndEvent();
        thrown.initIThreadedEvent(1, 4, 10L, -1L);
        thrown.initIMethodEndEvent(5, IMethodEndEvent.FLAGS_EXCEPTION_THROWN, "java.io.IOException", "at a.b()", "gone");
        IMethodEndEvent plain = stream.newIMethodEndEvent();
        plain.initIThreadedEvent(1, 4, 11L, -1L);
        plain.initIMethodEndEvent(6, (byte) 0);

        DataInputStream in = written(thrown, plain);
        IMethodEndEvent readThrown = (IMethodEndEvent) stream.readEvent(in, VERSION);
        IMethodEndEvent readPlain = (IMethodEndEvent) stream.readEvent(in, VERSION);

        assertEquals(5, readThrown.getStartEventInstanceId());
        assertEquals("java.io.IOException", readThrown.getExceptionType());
        assertEquals("at a.b()", readThrown.getExceptionStackTrace());
        assertEquals("gone", readThrown.getExceptionMessage());
        assertEquals(-1L, readThrown.getCpuTimeInMicroseconds());
        assertEquals(6, readPlain.getStartEventInstanceId());
        assertNull(readPlain.getExceptionType());
        assertEquals(11L, readPlain.getTimeInMicroseconds());
    }

    @Test
    public void remoteFragmentStartFromOlderProbeHasNoConsumer() throws IOException {
        IRemoteFragmentStartEvent start = stream.newIRemoteFragmentStartEvent();
        start.initIThreadedEvent(2, 1, 20L, 0L);
        start.initIRemoteFragmentStartEvent(new byte[] {1, 2, 3}, 44, -1, "caller", "arg");

        IRemoteFragmentStartEvent current = (IRemoteFragmentStartEvent) stream.readEvent(written(start), VERSION);
        assertArrayEquals(new byte[] {1, 2, 3}, current.getCorrelationData());
        assertEquals(44, current.getUriToken());
        assertEquals("caller", current.getRemoteConsumerId());
        assertEquals("arg", current.getDiagArg());

        // a version 16 reader stops after the consumer id
        IRemoteFragmentStartEvent v16 = (IRemoteFragmentStartEvent) stream.readEvent(written(start), IThreadedEvent.REMOTE_ADDR_VERSION);
        assertEquals("caller", v16.getRemoteConsumerId());
        assertNull(v16.getDiagArg());
    }

    @Test
    public void monitorObjectWithoutIdentityLeavesTheNextEventInPlace() throws IOException {
        IObjectData monitor = stream.newIObjectData();
        monitor.initIObjectData(IObjectData.ID.objectId(null), 8, true);
        IMonitorReleasingEvent releasing = stream.newIMonitorReleasingEvent();
        releasing.initIThreadedEvent(1, 2, 30L, -1L);
        releasing.initIMonitorEvent(monitor, 9, false);
        releasing.initIMonitorReleasingEvent(4);
        IMethodEndEvent end = stream.newIMethodEndEvent();
        end.initIThreadedEvent(1, 2, 31L, -1L);
        end.initIMethodEndEvent(6, (byte) 0);

        DataInputStream in = written(releasing, end);
        IMonitorReleasingEvent read = (IMonitorReleasingEvent) stream.readEvent(in, VERSION);

        assertEquals(-1, read.getMonitorObject().getObjectId());
        assertEquals(8, read.getMonitorObject().getClassNameToken());
        assertEquals(9, read.getThreadNameToken());
        assertEquals(6, ((IMethodEndEvent) stream.readEvent(in, VERSION)).getStartEventInstanceId());
        assertNull(stream.readEvent(in, VERSION));
    }
}
