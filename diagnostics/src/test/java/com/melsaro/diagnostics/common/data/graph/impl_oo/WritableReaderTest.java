package com.melsaro.diagnostics.common.data.graph.impl_oo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.GranularityData;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.serialization.thrift.ThriftCallProfileDeserializer;
import com.melsaro.diagnostics.common.serialization.thrift.ThriftCallProfileSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class WritableReaderTest {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private final IWritable.DataOut out =
            new IWritable.DataOut.Impl(new DataOutputStream(bytes), null, new WritableTokenizer.Writer());

    private IWritable.DataIn input() {
        return new IWritable.DataIn.Impl(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0L);
    }

    private static ProbeData probe(String name) {
        return new ProbeData(name, ProbeData.JAVA_PROBE_TYPE_NAME, new HostData("app-host", "Linux", "127.0.0.1", "Default"));
    }

    private static InstanceTreeNode instance(ProbeData data, long start, long end, boolean timedOut, long cpuTime) {
        InstanceTreeNode node = new InstanceTreeNode(data);
        node.instance(start, end, null, timedOut, cpuTime);
        return node;
    }

    @Test
    public void probeDataReadsBackEqualAndARepeatReadsAsTheSameObject() throws IOException {
        ProbeData probe = probe("orders");
        out.getTokenizer().write(out, probe, "probe");
        out.getTokenizer().write(out, probe, "probeAgain");

        IWritable.DataIn in = input();
        ProbeData read = (ProbeData) WritableReader.read(in, null);
        assertEquals(probe, read);
        assertEquals("app-host", read.getHostName());
        assertEquals("127.0.0.1", read.getHostAddress());
        assertSame(read, WritableReader.read(in, null));
    }

    @Test
    public void probeInfoReadsBackWithoutTakingTheNextRecord() throws IOException {
        out.getTokenizer().write(out, new ProbeInfo("app-host", "orders", "orders-oid", "1.0", (byte) 1, "shop"), "probeInfo");
        out.getTokenizer().write(out, probe("billing"), "probe");

        IWritable.DataIn in = input();
        ProbeInfo read = (ProbeInfo) WritableReader.read(in, null);
        assertEquals("orders", read.getProbeName());
        assertEquals("orders-oid", read.getOID());
        assertEquals(probe("billing"), WritableReader.read(in, null));
    }

    @Test
    public void instanceTreeWithChildrenReadsBackEqual() throws IOException {
        InstanceTreeNode root = instance(probe("orders"), 1000L, 5000L, false, 300L);
        root.setInvAttribute("arg+", "id=7");
        root.addChildNode(instance(probe("billing"), 1500L, 2500L, true, 40L));
        root.addChildNode(instance(probe("stock"), 2600L, 4000L, false, 60L));

        new WritableReader(root).write(out);

        InstanceTreeNode read = (InstanceTreeNode) WritableReader.read(input(), null);
        assertEquals(root.getData(), read.getData());
        assertEquals(1000L, read.getStartTime());
        assertEquals(5000L, read.getEndTime());
        assertEquals(300L, read.getCpuTime());
        assertEquals("id=7", read.getInvAttribute("arg+"));
        assertEquals(2, read.getChildCount());
        Iterator<InstanceTreeNode> children = read.getChildIterator();
        InstanceTreeNode billing = children.next();
        assertEquals(probe("billing"), billing.getData());
        assertEquals(1500L, billing.getStartTime());
        assertEquals(2500L, billing.getEndTime());
        assertTrue(billing.didTimeOut());
        assertEquals(probe("stock"), children.next().getData());
    }

    @Test
    public void callProfileReadsBackThroughTheThriftEncodingOfTheSameFields() throws IOException {
        InstanceTreeNode root = instance(probe("orders"), 1000L, 5000L, false, 300L);
        root.setInvAttribute("arg+", "id=\u00e9");
        root.addChildNode(instance(probe("billing"), 1500L, 2500L, true, 40L));
        new ThriftCallProfileSerializer(bytes).write(root);

        Map<String, Object> configuration = new HashMap<String, Object>();
        configuration.put("SERIALIZATION_VERSION", ThriftCallProfileSerializer.HANDLED_SERIALIZATION_VERSION);
        InstanceTreeNode read = (InstanceTreeNode) new ThriftCallProfileDeserializer(
                new ByteArrayInputStream(bytes.toByteArray()), configuration).read();
        assertEquals(root.getData(), read.getData());
        assertEquals("127.0.0.1", ((ProbeData) read.getData()).getHostAddress());
        assertEquals("id=\u00e9", read.getInvAttribute("arg+"));
        assertEquals(5000L, read.getEndTime());
        InstanceTreeNode billing = read.getChildIterator().next();
        assertEquals(probe("billing"), billing.getData());
        assertTrue(billing.didTimeOut());
    }

    @Test
    public void aPrunedChildLeavesItsSiblingsInPlace() throws IOException {
        final InstanceTreeNode root = instance(probe("orders"), 1000L, 5000L, false, 300L);
        final InstanceTreeNode pruned = instance(probe("billing"), 1500L, 2500L, false, 40L);
        pruned.addChildNode(instance(probe("audit"), 1600L, 1700L, false, 5L));
        root.addChildNode(pruned);
        root.addChildNode(instance(probe("stock"), 2600L, 4000L, false, 60L));

        new WritableReader(root, new WritableReader.ITreeDataVisitor() {
            public boolean shouldWrite(ITreeNode node) {
                return node != pruned;
            }

            public boolean doneShouldDelete(ITreeNode node) {
                return false;
            }
        }).write(out);

        InstanceTreeNode read = (InstanceTreeNode) WritableReader.read(input(), null);
        assertEquals(1, read.getChildCount());
        InstanceTreeNode stock = read.getChildIterator().next();
        assertEquals(probe("stock"), stock.getData());
        assertEquals(0, stock.getChildCount());
    }

    @Test
    public void aTreeSummaryReadFromAnOldStreamIsWrittenAgainForTheCurrentRelease() throws IOException {
        IWritable.DataOut cyclone = new IWritable.DataOut.Impl(new DataOutputStream(bytes)) {
            @Override
            public byte getTargetRelease() {
                return IWritable.CYCLONE_RELEASE;
            }
        };
        TreeData tree = new TreeData(Metric.Type.AVERAGE, (byte) 1);
        WritableReader.write(cyclone, new TreeSummaryImpl(tree, new StoredTreeRecord(), null), "summary");
        TreeSummaryImpl old = (TreeSummaryImpl) WritableReader.read(input(), null);
        assertNull(old.getGranularityData());

        bytes.reset();
        WritableReader.write(out, old, "summary");
        WritableReader.write(out, new TreeSummaryImpl(tree, new StoredTreeRecord(),
                new GranularityData("first", 0, 1, 60000L, 5000L, false, 1, 1, true, 7)), "summary");
        IWritable.DataIn in = input();
        assertEquals(old, WritableReader.read(in, null));
        GranularityData granularity = (GranularityData) ((TreeSummaryImpl) WritableReader.read(in, null)).getGranularityData();
        assertEquals("first", granularity.getName());
        assertEquals(1, granularity.getNumOnlineBuckets());
        assertTrue(granularity.getPersist());
    }

    @Test
    public void aBucketedAggregateTreeNodeReadsBackWithTheNextObjectInPlace() throws IOException {
        BucketedAggregateTreeNode.IBucketedAggregationContext context = (BucketedAggregateTreeNode.IBucketedAggregationContext)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {BucketedAggregateTreeNode.IBucketedAggregationContext.class},
                        (proxy, method, args) -> new IAggregateRecord[1][]);
        WritableReader.write(out, new BucketedAggregateTreeNode(probe("orders"), context), "node");
        WritableReader.write(out, probe("billing"), "next");

        IWritable.DataIn in = input();
        assertEquals(probe("orders"), ((BucketedAggregateTreeNode) WritableReader.read(in, null)).getData());
        assertEquals(probe("billing"), WritableReader.read(in, null));
    }

    @Test
    public void anUnknownClassIdIsRefused() throws IOException {
        out.writeClassId((short) 999);

        try {
            WritableReader.read(input(), null);
            fail("an unknown class id was read");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("999"));
        }
    }
}
