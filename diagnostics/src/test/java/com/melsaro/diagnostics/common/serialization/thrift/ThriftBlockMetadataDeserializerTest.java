package com.melsaro.diagnostics.common.serialization.thrift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteMethodStartEvent;
import com.melsaro.diagnostics.common.data.events.BlockMetaData;
import com.melsaro.diagnostics.common.data.events.CaptureEvent;
import com.melsaro.diagnostics.common.data.events.EventDTO;
import com.melsaro.diagnostics.common.data.events.FragmentEvent;
import com.melsaro.diagnostics.common.data.events.FragmentStartEvent;
import com.melsaro.diagnostics.common.data.events.HttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.events.IBlockMetaData;
import com.melsaro.diagnostics.common.data.events.LocationDTO;
import com.melsaro.diagnostics.common.data.events.MethodEndEvent;
import com.melsaro.diagnostics.common.data.events.MethodEvent;
import com.melsaro.diagnostics.common.data.events.MethodStartEvent;
import com.melsaro.diagnostics.common.data.events.RemoteMethodStartEvent;
import com.melsaro.diagnostics.common.data.events.SymbolDTO;
import com.melsaro.diagnostics.common.data.events.ThreadEvent;

import java.io.IOException;
import java.util.List;

import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;
import org.junit.Test;

/**
 * A block of Thrift events as a probe sends it, read through the deserializer into capture events.
 */
public class ThriftBlockMetadataDeserializerTest {

    private static ThreadEvent thread(int threadId, long micros) {
        return new ThreadEvent(threadId, 1, micros, 3000L, new CaptureEvent(42));
    }

    private static byte[] serialize(BlockMetaData block) throws Exception {
        return new TSerializer(new TCompactProtocol.Factory()).serialize(block);
    }

    @Test
    public void blockBecomesCaptureEventsLocationsAndSymbols() throws Exception {
        BlockMetaData block = new BlockMetaData();
        FragmentStartEvent fragmentStart = new FragmentStartEvent();
        fragmentStart.setTxnNameToken(1).setTxnIdToken(2).setHostNameToken(3).setSessionNameToken(4)
                .setLocationNameToken(5).setLocationIdToken(6).setTransactionType(7).setUriToken(8)
                .setRemoteConsumerId("c").setDiagArg("d")
                .setFragmentEvent(new FragmentEvent(77L, thread(9, 100L)));
        block.addToEvents(new EventDTO().setHttpFragmentStartEvent(new HttpFragmentStartEvent(fragmentStart)));
        block.addToEvents(new EventDTO().setRemoteMethodStartEvent(new RemoteMethodStartEvent(31, java.nio.ByteBuffer.wrap(new byte[] {5, 6}),
                new MethodStartEvent(new MethodEvent(77L, thread(9, 101L)), 12, 13))));
        MethodEndEvent end = new MethodEndEvent(12, (byte) 1, new MethodEvent(77L, thread(9, 102L)));
        end.setExceptionType("E").setStackTrace("S").setExceptionMessage("M");
        block.addToEvents(new EventDTO().setMethodEndEvent(end));
        block.addToLocations(new LocationDTO(42, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        block.addToSymbols(new SymbolDTO(1, "txn"));

        IBlockMetaData read = (IBlockMetaData) new ThriftBlockMetadataDeserializer().read(serialize(block));

        List<ICaptureEvent> events = read.getEvents();
        assertEquals(3, events.size());
        IHttpFragmentStartEvent start = (IHttpFragmentStartEvent) events.get(0);
        assertEquals(8, start.getURIToken());
        assertEquals(7, start.getTransactionType());
        assertEquals("d", start.getDiagArg());
        assertEquals(77L, start.getTransactionInstanceId());
        assertEquals(9, start.getThreadId());
        assertEquals(42, start.getLocationId());
        IRemoteMethodStartEvent remote = (IRemoteMethodStartEvent) events.get(1);
        assertEquals(31, remote.getTargetInfoToken());
        assertArrayEquals(new byte[] {5, 6}, remote.getCorrelationToken());
        assertEquals(12, remote.getEventInstance());
        assertEquals(101L, remote.getTimeInMicroseconds());
        IMethodEndEvent methodEnd = (IMethodEndEvent) events.get(2);
        assertEquals("E", methodEnd.getExceptionType());
        assertEquals("M", methodEnd.getExceptionMessage());
        assertEquals(8, read.getLocations().get(0).getMethodLineNumber());
        assertEquals("txn", read.getSymbols().get(0).getValue());
    }

    @Test
    public void methodEndWithoutExceptionDropsTheMessage() throws Exception {
        BlockMetaData block = new BlockMetaData();
        MethodEndEvent end = new MethodEndEvent(12, (byte) 0, new MethodEvent(77L, thread(9, 102L)));
        end.setExceptionMessage("M");
        block.addToEvents(new EventDTO().setMethodEndEvent(end));

        IBlockMetaData read = (IBlockMetaData) new ThriftBlockMetadataDeserializer().read(serialize(block));

        IMethodEndEvent methodEnd = (IMethodEndEvent) read.getEvents().get(0);
        assertNull(methodEnd.getExceptionMessage());
        assertNull(read.getLocations());
    }

    @Test(expected = IOException.class)
    public void truncatedBlockIsRejected() throws Exception {
        BlockMetaData block = new BlockMetaData();
        block.addToSymbols(new SymbolDTO(1, "txn"));
        byte[] bytes = serialize(block);
        byte[] truncated = new byte[bytes.length - 3];
        System.arraycopy(bytes, 0, truncated, 0, truncated.length);
        assertTrue(truncated.length > 0);
        new ThriftBlockMetadataDeserializer().read(truncated);
    }
}
