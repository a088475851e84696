package com.melsaro.diagnostics.ec.correlation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.data.bucket.TxnType;
import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.StandardImplCaptureEventStream;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.net.probeinfo.IProbeInfo;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.StringSymbolTableGen;
import com.melsaro.diagnostics.ec.aggregation.AggregationThread;
import com.melsaro.diagnostics.ec.api.IAggregateableObject;
import com.melsaro.diagnostics.ec.api.IFragmentNode;
import com.melsaro.diagnostics.ec.api.IMethodNode;
import com.melsaro.diagnostics.ec.api.INodeTrimmer;
import com.melsaro.diagnostics.ec.api.IRemoteCorrelationData;
import com.melsaro.diagnostics.ec.api.IRemoteTokenCorrelator.ICalleeTokenInfo;
import com.melsaro.diagnostics.ec.api.IRemoteTokenCorrelator.ICallerTokenInfo;
import com.melsaro.diagnostics.ec.api.ITxnInstanceNode;
import com.melsaro.diagnostics.ec.api.ITxnInstanceOnlineCache;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.tree.FragmentAggregateNode;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;
import com.melsaro.diagnostics.ec.tree.MethodAggregateNode;
import com.melsaro.diagnostics.ec.tree.MethodInstanceNode;
import com.melsaro.diagnostics.ec.tree.ProbeNode;
import com.melsaro.diagnostics.ec.tree.RemoteCorrelationData;
import com.melsaro.diagnostics.ec.tree.RemoteMethodInstanceNode;
import com.melsaro.diagnostics.ec.tree.TxnInstanceNode;
import com.melsaro.diagnostics.ec.util.AggregationQueue;
import com.melsaro.diagnostics.ec.util.GlobalSymbolTable;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Feeds hand-built probe events for one thread through a ProbeCorrelator and checks the trees
 * that reach the aggregation queue.
 */
public class ProbeCorrelatorTest {

    private static final int THREAD = 7;
    private static final CaptureEventStream EVENTS = StandardImplCaptureEventStream.INSTANCE;

    /** The aggregation queue, with a look at how many objects wait on it. */
    private static class InspectableQueue extends AggregationQueue {
        synchronized int size() {
            return objects.size();
        }
    }

    private ProbeInfo probeInfo;
    private InspectableQueue aggregationQueue;
    private FragmentManager fragmentManager;
    private ProbeCorrelator correlator;

    private int uriToken;
    private int checkoutLocation;
    private int queryLocation;
    private int renderLocation;
    private int httpCallLocation;
    private int socketCallLocation;
    private int nextEventInstance = 1;
    /** The transaction instance the events belong to; 0 is real user traffic. */
    private long txnInstanceId = 0L;
    /** Symbol token of the transaction name, -1 for none. */
    private int txnNameToken = -1;

    private void startCorrelation(Properties properties) {
        PropertiesUtil props = new PropertiesUtil(properties);
        probeInfo = new ProbeInfo("localhost", "shop-probe", "shop-probe-oid", "1.0", (byte) 1, 0,
                new StringSymbolTableGen(), new MethodInfoTable(), null, "shop");
        StringSymbolTableGen symbols = probeInfo.symbolTable;
        int layer = symbols.getToken("Web");
        int sqlLayer = symbols.getToken("JDBC");
        int remoteLayer = symbols.getToken("RemoteCall");
        uriToken = symbols.getToken("/shop/cart");
        checkoutLocation = 11;
        queryLocation = 12;
        renderLocation = 13;
        httpCallLocation = 14;
        socketCallLocation = 15;
        probeInfo.addLocation(checkoutLocation, symbols.getToken("com.acme.Shop"), symbols.getToken("checkout"), layer, -1, -1, 0, -1);
        probeInfo.addLocation(queryLocation, symbols.getToken("com.acme.Dao"), symbols.getToken("query"), sqlLayer, -1, -1, 0, -1);
        probeInfo.addLocation(renderLocation, symbols.getToken("com.acme.View"), symbols.getToken("render"), layer, -1, -1, 0, -1);
        probeInfo.addLocation(httpCallLocation, symbols.getToken("com.acme.Client"), symbols.getToken("call"), remoteLayer, -1, -1, 0, -1);
        probeInfo.addLocation(socketCallLocation, symbols.getToken("com.acme.Socket"), symbols.getToken("send"), remoteLayer, -1, -1, 0, -1);

        aggregationQueue = new InspectableQueue();
        TxnInfoTable txnInfoTable = new TxnInfoTable();
        GlobalSymbolTable globalSymbols = new GlobalSymbolTable();
        fragmentManager = new FragmentManager(props, null, null, IURIAggregator.DEFAULT, null);
        fragmentManager.setFragmentNamesToFilter(Collections.<String>emptySet());
        fragmentManager.start(aggregationQueue, globalSymbols, txnInfoTable, new CorrelationMetrics());
        correlator = new ProbeCorrelator(props, probeInfo, aggregationQueue, null, null, null, fragmentManager,
                globalSymbols, txnInfoTable, null, null, null, null, IURIAggregator.DEFAULT, null);
    }

    @After
    public void stopCorrelation() throws InterruptedException {
        if (null != fragmentManager) {
            fragmentManager.stopFragmentTimeoutThread(false);
        }
    }

    private void fragmentStart(long time) {
        IHttpFragmentStartEvent event = EVENTS.newIHttpFragmentStartEvent();
        event.initICaptureEvent(0);
        event.initIThreadedEvent(THREAD, 0, time, time * 1000);
        event.initIFragmentEvent(txnInstanceId);
        event.initIFragmentStartEvent(txnNameToken, -1, 0, -1, -1, -1, -1, 0, uriToken, -1, null, null);
        correlator.visitHttpFragmentStartEvent(event);
    }

    private void fragmentEnd(long time) {
        IHttpFragmentEndEvent event = EVENTS.newIHttpFragmentEndEvent();
        event.initICaptureEvent(0);
        event.initIThreadedEvent(THREAD, 0, time, time * 1000);
        event.initIFragmentEvent(txnInstanceId);
        event.initIFragmentEndEvent(200, "OK", uriToken);
        correlator.visitHttpFragmentEndEvent(event);
    }

    /** Sends a method start and returns its event instance, which the matching end names. */
    private int methodStart(int location, int depth, long time) {
        IMethodStartEvent event = EVENTS.newIMethodStartEvent();
        return initStart(event, location, depth, time);
    }

    private int initStart(IMethodStartEvent event, int location, int depth, long time) {
        int instance = nextEventInstance++;
        event.initICaptureEvent(location);
        event.initIThreadedEvent(THREAD, depth, time, time * 1000);
        event.initIMethodEvent(txnInstanceId);
        event.initIMethodStartEvent(instance, -1);
        if (event instanceof IRemoteMethodStartEvent) {
            // no call target and no correlation token
            ((IRemoteMethodStartEvent) event).initIRemoteMethodStartEvent(-1, null);
            correlator.visitRemoteMethodStartEvent((IRemoteMethodStartEvent) event);
        } else {
            correlator.visitMethodStartEvent(event);
        }
        return instance;
    }

    private void methodEnd(int startInstance, int location, int depth, long time) {
        initEnd(EVENTS.newIMethodEndEvent(), startInstance, location, depth, time);
    }

    private void initEnd(IMethodEndEvent event, int startInstance, int location, int depth, long time) {
        event.initICaptureEvent(location);
        event.initIThreadedEvent(THREAD, depth, time, time * 1000);
        event.initIMethodEvent(txnInstanceId);
        event.initIMethodEndEvent(startInstance, (byte) 0);
        if (event instanceof IRemoteMethodEndEvent) {
            correlator.visitRemoteMethodEndEvent((IRemoteMethodEndEvent) event);
        } else {
            correlator.visitMethodEndEvent(event);
        }
    }

    /** checkout (100..400) calling query (150..250), as one fragment. */
    private void sendCheckoutFragment(long offset) {
        fragmentStart(offset + 100);
        int checkout = methodStart(checkoutLocation, 1, offset + 100);
        int query = methodStart(queryLocation, 2, offset + 150);
        methodEnd(query, queryLocation, 2, offset + 250);
        methodEnd(checkout, checkoutLocation, 1, offset + 400);
        fragmentEnd(offset + 400);
    }

    private FragmentInstanceNode takeOnlyFragment() throws InterruptedException {
        assertEquals(1, aggregationQueue.size());
        TxnInstanceNode txn = (TxnInstanceNode) aggregationQueue.dequeue();
        assertEquals(1, txn.childCount());
        ProbeNode probe = txn.childIterator().next();
        assertSame(probeInfo, probe.getProbeInfo());
        assertEquals(1, probe.childCount());
        return (FragmentInstanceNode) probe.childIterator().next();
    }

    private static List<MethodInstanceNode> children(MethodInstanceNode node) {
        List<MethodInstanceNode> list = new ArrayList<MethodInstanceNode>();
        for (Iterator i = node.childIterator(); i.hasNext(); ) {
            list.add((MethodInstanceNode) i.next());
        }
        return list;
    }

    private String methodName(MethodInstanceNode node) {
        MethodData data = node.getMethodData(probeInfo.symbolTable, probeInfo.methodInfoTable);
        return data.getClassName() + "." + data.getMethodName();
    }

    @Test
    public void fragmentWithNestedMethodsBecomesInstanceTreeAndAggregate() throws Exception {
        startCorrelation(new Properties());
        sendCheckoutFragment(0);

        FragmentInstanceNode fragment = takeOnlyFragment();
        assertEquals(300, fragment.getLatency());
        MethodInstanceNode checkout = (MethodInstanceNode) fragment.getIdentifyingNode();
        assertEquals("com.acme.Shop.checkout", methodName(checkout));
        assertEquals(300, checkout.getLatency());
        // the time spent in the nested call is not the caller's own time
        assertEquals(200, checkout.exclusiveLatency);
        MethodInstanceNode query = children(checkout).get(0);
        assertEquals("com.acme.Dao.query", methodName(query));
        assertEquals(100, query.getLatency());

        // the online-cache aggregation gives each fragment its server request id before converting it
        fragment.setSrId(fragment.getFragmentData(probeInfo, IURIAggregator.DEFAULT).longHashCode());
        InstanceTreeNode instanceTree = fragment.convertToInstanceTree(IURIAggregator.DEFAULT, probeInfo);
        InstanceTreeNode checkoutInstance = instanceTree.iterator().next();
        assertEquals(300, checkoutInstance.getEndTime() - checkoutInstance.getStartTime());
        InstanceTreeNode queryInstance = checkoutInstance.iterator().next();
        assertEquals(100, queryInstance.getEndTime() - queryInstance.getStartTime());
        assertFalse(queryInstance.iterator().hasNext());

        sendCheckoutFragment(1000);
        FragmentInstanceNode second = takeOnlyFragment();
        FragmentAggregateNode aggregate = new FragmentAggregateNode(1);
        LongCounterMetric nodeCounter = new LongCounterMetric("", "nodes", "");
        aggregate.aggregate(null, fragment, nodeCounter, false);
        aggregate.aggregate(null, second, nodeCounter, false);
        assertEquals(2, nodeCounter.longValue());
        MethodAggregateNode checkoutAggregate = (MethodAggregateNode) aggregate.getChildById(checkout.getMethodId());
        assertEquals(2, checkoutAggregate.getAggregateCount());
        assertEquals(600, checkoutAggregate.getLatency());
        MethodAggregateNode queryAggregate = (MethodAggregateNode) checkoutAggregate.getChildById(query.getMethodId());
        assertEquals(200, queryAggregate.getLatency());
    }

    @Test
    public void realUserFragmentIsCorrelatedWithTheFragmentTimeoutTurnedOff() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("correlation.fragment.timeout", "0");
        startCorrelation(properties);
        sendCheckoutFragment(0);

        FragmentInstanceNode fragment = takeOnlyFragment();
        assertEquals(300, fragment.getLatency());
        MethodInstanceNode checkout = (MethodInstanceNode) fragment.getIdentifyingNode();
        assertEquals(200, checkout.exclusiveLatency);
    }

    @Test
    public void virtualUserFragmentStaysInCorrelationAndReachesTheOnlineCacheAsRealUserData() throws Exception {
        startCorrelation(new Properties());
        txnInstanceId = 42L;
        txnNameToken = probeInfo.symbolTable.getToken("Buy ticket");
        sendCheckoutFragment(0);

        // the transaction is still open, so the fragment is kept for it
        TxnInstanceNode openTxn = (TxnInstanceNode) correlator.probeNode.getChild(42L);
        assertEquals(1, openTxn.childCount());

        final List<Object[]> added = new ArrayList<Object[]>();
        ITxnInstanceOnlineCache onlineCache = new ITxnInstanceOnlineCache() {
            public boolean addInstanceTree(long time, ITxnInstanceNode tree, boolean realUser) {
                added.add(new Object[] { tree, realUser });
                return true;
            }

            public void aggregateLWMD(long time, IAggregateableObject lwmd) {
            }
        };
        AggregationThread thread = new AggregationThread(LoggerManager.getLogger("Aggregator"), aggregationQueue, null, onlineCache);
        thread.implRun();

        assertEquals(1, added.size());
        TxnInstanceNode copy = (TxnInstanceNode) added.get(0)[0];
        assertEquals(Boolean.TRUE, added.get(0)[1]);
        assertEquals(42L, copy.getTxnInstanceId());
        assertEquals(TxnType.TZ_RU_TYPE, copy.getTxnType());
        ProbeNode probe = copy.childIterator().next();
        FragmentInstanceNode fragment = (FragmentInstanceNode) probe.childIterator().next();
        assertEquals(300, fragment.getLatency());
        assertEquals(0, aggregationQueue.size());
    }

    @Test
    public void methodEndForTheCallerDropsTheUnfinishedCallee() throws Exception {
        startCorrelation(new Properties());
        fragmentStart(100);
        int checkout = methodStart(checkoutLocation, 1, 100);
        methodStart(queryLocation, 2, 150);
        methodEnd(checkout, checkoutLocation, 1, 400);
        fragmentEnd(400);

        FragmentInstanceNode fragment = takeOnlyFragment();
        MethodInstanceNode checkoutNode = (MethodInstanceNode) fragment.getIdentifyingNode();
        assertEquals(0, checkoutNode.childCount());
        assertEquals(300, checkoutNode.exclusiveLatency);
        assertEquals(1, probeInfo.droppedEventCount.longValue());
    }

    @Test
    public void filteredFragmentNameIsNotSentToAggregation() throws Exception {
        startCorrelation(new Properties());
        sendCheckoutFragment(0);
        String name = takeOnlyFragment().getFragmentData(probeInfo, IURIAggregator.DEFAULT).getDisplayName();

        fragmentManager.setFragmentNamesToFilter(Collections.singleton(name));
        sendCheckoutFragment(1000);

        assertEquals(0, aggregationQueue.size());
        assertEquals(1, probeInfo.doneFragmentCounter.longValue());
        assertTrue(probeInfo.droppedEventCount.longValue() > 0);
    }

    @Test
    public void instanceTreeOverTheMethodLimitKeepsTheSlowestMethods() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("instance.tree.max.method.count", "2");
        startCorrelation(properties);
        fragmentStart(0);
        int slow = methodStart(checkoutLocation, 1, 0);
        methodEnd(slow, checkoutLocation, 1, 300);
        int fast = methodStart(queryLocation, 1, 300);
        methodEnd(fast, queryLocation, 1, 310);
        int medium = methodStart(renderLocation, 1, 310);
        methodEnd(medium, renderLocation, 1, 400);
        fragmentEnd(400);

        FragmentInstanceNode fragment = takeOnlyFragment();
        assertEquals(2, fragment.childCount());
        assertEquals(2, fragment.getNodeCount().longValue());
        List<String> kept = new ArrayList<String>();
        for (Iterator i = fragment.childIterator(); i.hasNext(); ) {
            kept.add(methodName((MethodInstanceNode) i.next()));
        }
        assertEquals(2, kept.size());
        assertTrue(kept.contains("com.acme.Shop.checkout"));
        assertTrue(kept.contains("com.acme.View.render"));
    }

    @Test
    public void remoteCallInsideARemoteCallTurnsTheOuterOneIntoAPlainMethod() throws Exception {
        startCorrelation(new Properties());
        fragmentStart(0);
        int outer = initStart(EVENTS.newIRemoteMethodStartEvent(), httpCallLocation, 1, 0);
        int inner = initStart(EVENTS.newIRemoteMethodStartEvent(), socketCallLocation, 2, 50);
        initEnd(EVENTS.newIRemoteMethodEndEvent(), inner, socketCallLocation, 2, 150);
        initEnd(EVENTS.newIRemoteMethodEndEvent(), outer, httpCallLocation, 1, 200);
        fragmentEnd(200);

        FragmentInstanceNode fragment = takeOnlyFragment();
        assertEquals(1, fragment.childCount());
        MethodInstanceNode outerNode = (MethodInstanceNode) fragment.getIdentifyingNode();
        assertFalse(outerNode instanceof RemoteMethodInstanceNode);
        assertEquals("com.acme.Client.call", methodName(outerNode));
        assertEquals(200, outerNode.getLatency());
        assertEquals(100, outerNode.exclusiveLatency);
        MethodInstanceNode innerNode = children(outerNode).get(0);
        assertTrue(innerNode instanceof RemoteMethodInstanceNode);
        assertSame(outerNode, innerNode.getParent());
    }

    @Test
    public void trimmedChildrenCountInTheExclusiveTimeOfTheirMergedParent() throws Exception {
        startCorrelation(new Properties());
        fragmentStart(0);
        int checkout = methodStart(checkoutLocation, 1, 0);
        int render = methodStart(renderLocation, 2, 50);
        int query = methodStart(queryLocation, 3, 120);
        methodEnd(query, queryLocation, 3, 220);
        methodEnd(render, renderLocation, 2, 350);
        methodEnd(checkout, checkoutLocation, 1, 400);
        fragmentEnd(400);
        FragmentInstanceNode fragment = takeOnlyFragment();
        MethodInstanceNode checkoutNode = (MethodInstanceNode) fragment.getIdentifyingNode();
        MethodInstanceNode renderNode = children(checkoutNode).get(0);

        // render is merged but its callee query is trimmed
        INodeTrimmer trimChildrenBelowDepthTwo = new INodeTrimmer() {
            public int getTrimLevel(IMethodNode methodNode, int depth, IFragmentNode fragmentNode) {
                return depth >= 2 ? 1 : 0;
            }
        };
        FragmentAggregateNode aggregate = new FragmentAggregateNode(1);
        aggregate.aggregate(trimChildrenBelowDepthTwo, fragment, new LongCounterMetric("", "nodes", ""), false);

        MethodAggregateNode checkoutAggregate = (MethodAggregateNode) aggregate.getChildById(checkoutNode.getMethodId());
        MethodAggregateNode renderAggregate = (MethodAggregateNode) checkoutAggregate.getChildById(renderNode.getMethodId());
        assertEquals(0, renderAggregate.childCount());
        assertEquals(100, checkoutAggregate.exclusiveLatency.sum());
        assertEquals(300, renderAggregate.exclusiveLatency.sum());
    }

    /** The callee side of a remote call: counts down when its correlation data arrives. */
    private static ICalleeTokenInfo callee(final byte[] token, final CountDownLatch correlated) {
        return new ICalleeTokenInfo() {
            public byte[] getCorrelationToken() { return token; }
            public IProbeInfo getProbeInfo() { return null; }
            public String getProbeName() { return "callee"; }
            public void dupCorrelationToken() { }
            public void acquireTreeLock() { }
            public void releaseTreeLock() { }
            public void finishRemoteUpdate() { }
            public void setRemoteCorrelationData(IRemoteCorrelationData data) { correlated.countDown(); }
        };
    }

    /** The caller side of a remote call made by a local (not remote) fragment. */
    private static ICallerTokenInfo caller(final byte[] token) {
        return new ICallerTokenInfo() {
            public byte[] getCorrelationToken() { return token; }
            public String getProbeName() { return "caller"; }
            public IRemoteCorrelationData getRemoteCorrelationData() { return new RemoteCorrelationData("agg", 1L, 2); }
            public IRemoteCorrelationData getRemoteCorrelationData(ICalleeTokenInfo calleeInfo, IRemoteCorrelationData data) { return data; }
            public boolean isRemoteFragment() { return false; }
            public boolean isRemoteComplete() { return true; }
            public byte[] getFragmentCorrelationToken() { return null; }
        };
    }

    @Test
    public void aFailedEnqueueOfTheRemoteCorrelationTaskDoesNotStopLaterCorrelations() throws Exception {
        DynamicPropertiesUtil properties = new DynamicPropertiesUtil(new File("no-such-correlation.properties"));
        CorrelationExecutor executor = new CorrelationExecutor(properties);
        try {
            RemoteTokenCorrelator remoteCorrelator = new RemoteTokenCorrelator(properties, null, executor, IURIAggregator.DEFAULT, null);
            CountDownLatch correlated = new CountDownLatch(2);
            byte[] first = {1, 2};
            byte[] second = {3, 4};
            remoteCorrelator.updateFragmentNode(callee(first, correlated));
            // an interrupted caller thread cannot hand the task to the executor
            Thread.currentThread().interrupt();
            remoteCorrelator.updateToken(caller(first));
            Thread.interrupted();
            remoteCorrelator.updateFragmentNode(callee(second, correlated));
            remoteCorrelator.updateToken(caller(second));
            assertTrue(correlated.await(10, TimeUnit.SECONDS));
        } finally {
            executor.shutdownNow();
        }
    }
}
