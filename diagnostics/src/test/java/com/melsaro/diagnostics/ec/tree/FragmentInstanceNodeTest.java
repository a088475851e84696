package com.melsaro.diagnostics.ec.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.ec.api.INode;
import com.melsaro.diagnostics.ec.api.IRemoteNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.Iterator;

import org.junit.Test;

public class FragmentInstanceNodeTest {

    /** A remote call made without sampling: it carries no correlation token. */
    private static class UnsampledRemoteCall implements INode, IRemoteNode {
        public INode getParent() { return null; }
        public Iterator childIterator() { return Collections.emptyIterator(); }
        public int childCount() { return 0; }
        public byte[] getCorrelationToken() { return null; }
        public String getAggregationToken() { return null; }
    }

    @Test
    public void theRemoteCallFlagsAreReadBackAsWritten() throws Exception {
        FragmentInstanceNode fragment = new FragmentInstanceNode();
        fragment.incrementNodeCount(new UnsampledRemoteCall());
        fragment.setSrId(7L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fragment.write(new IWritable.DataOut.Impl(new DataOutputStream(bytes)));

        FragmentInstanceNode read = new FragmentInstanceNode(new IWritable.DataIn.Impl(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0L));
        assertTrue(read.makesRemoteCalls());
        assertFalse(read.traceInstanceTree());
    }

    @Test
    public void aFragmentWithoutAServerRequestIdIsWrittenAndReadsBackWithoutOne() throws Exception {
        FragmentInstanceNode withId = new FragmentInstanceNode();
        withId.setSrId(7L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IWritable.DataOut out = new IWritable.DataOut.Impl(new DataOutputStream(bytes));
        new FragmentInstanceNode().write(out);
        withId.write(out);

        IWritable.DataIn in = new IWritable.DataIn.Impl(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0L);
        assertNull(new FragmentInstanceNode(in).getSrId());
        assertEquals(Long.valueOf(7L), new FragmentInstanceNode(in).getSrId());
    }
}
