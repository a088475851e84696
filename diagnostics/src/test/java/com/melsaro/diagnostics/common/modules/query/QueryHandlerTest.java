package com.melsaro.diagnostics.common.modules.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.data.graph.FindNodesTraverser;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.OnlineCacheData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.QueryResultWrapper;
import com.melsaro.diagnostics.common.data.graph.query.RecordQueryResult;
import com.melsaro.diagnostics.common.datastore.DataStore;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;
import com.melsaro.diagnostics.common.net.server.ServerLocator;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;

import mercury.picocontainer.PicoContainer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Queries sent over HTTP on loopback to a QueryHandler whose engine reads a small online cache:
 * one probe group that saw two calls (10 ms, and 30 ms with an exception).
 */
public class QueryHandlerTest {

    private static final String PROBE_GROUP = "/groupby[name='Default Client']/probegroup[name='Default']";

    /** The cache as the online cache data store searches it. */
    private static class SmallCache implements DataStore {
        private final AggregateTreeNode root = new AggregateTreeNode(new OnlineCacheData("cache"), null);

        SmallCache() {
            ITreeNode groupBy = root.createChildNode(new GroupBy("Default Client", GroupBy.EMPTY_RUN, GroupBy.Flavor.AM));
            ITreeNode probeGroup = ((AggregateTreeNode) groupBy).createChildNode(new ProbeGroupData("Default"));
            ((AggregateTimedRecord) probeGroup.getRecord()).aggregateInstance(10, 0, 0, 0, 0);
            ((AggregateTimedRecord) probeGroup.getRecord()).aggregateInstance(30, 1, 0, 0, 0);
        }

        public NodeDataFactory findNodes(IQuery query, INode.RecordMatchListener listener) {
            new TreeTraversal(root, new FindNodesTraverser(query.getPath(), new INode.RecordMatcher(listener)));
            return null;
        }

        public boolean dataAccessible() {
            return true;
        }

        public void assertThreadNotHoldingDataLocks() {
        }
    }

    /** A module whose one object is the server locator, built from the module's settings. */
    public static class LocatorModule extends AbstractModule {
    }

    /** The server locator of a server without a web server module of its own to ask. */
    public static class Locator extends ServerLocator {
        public Locator(PropertiesUtil properties, PicoContainer container) {
            super(properties, container);
        }

        public boolean isCommander() {
            return false;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Server server;
    private int port;
    private QueryService service;

    @Before
    public void startServer() throws Exception {
        final SmallCache cache = new SmallCache();
        QueryEngine engine = new QueryEngine() {
            protected DataStore getDataStore(IQuery query) {
                return "onlineCache".equals(query.getDataSetName()) ? cache : null;
            }
        };
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        service = new QueryService();
        server.setHandler(new QueryHandler(null, engine, service));
        server.start();
        port = connector.getLocalPort();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private HttpURLConnection query(String arguments) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/query/?" + arguments).openConnection();
    }

    private Set<IRecord> records(String path) throws Exception {
        HttpURLConnection con = query("action=records&response_format=java&path=" + URLEncoder.encode(path, "UTF-8"));
        assertEquals(200, con.getResponseCode());
        InputStream in = con.getInputStream();
        try {
            QueryResultWrapper wrapper = (QueryResultWrapper) new ObjectInputStream(in).readObject();
            return ((RecordQueryResult) wrapper.getSingleQueryResult()).getRecords();
        } finally {
            in.close();
        }
    }

    @Test
    public void recordQueryReturnsTheCachedFigures() throws Exception {
        Set<IRecord> records = records(PROBE_GROUP);

        assertEquals(1, records.size());
        IAggregateTimedRecord record = (IAggregateTimedRecord) records.iterator().next();
        assertEquals(2, record.getCount());
        assertEquals(40, record.getTotalTime());
        assertEquals(30.0, record.getMaximum(), 0.0);
        assertEquals(1, record.getExceptionCount());
    }

    @Test
    public void pathOutsideTheCacheReturnsNoRecords() throws Exception {
        assertTrue(records("/groupby[name='Other Client']/probegroup[name='Default']").isEmpty());
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Whether a query asking to be forwarded to the URL of the listener reaches it. */
    private boolean forwardedTo(ServerSocket listener) throws Exception {
        String url = "http://127.0.0.1:" + listener.getLocalPort();
        HttpURLConnection con = query("action=records&response_format=java&path=" + URLEncoder.encode(PROBE_GROUP, "UTF-8")
                + "&useCommander=" + URLEncoder.encode(url, "UTF-8"));
        con.setReadTimeout(1000);
        try {
            con.getResponseCode();
        } catch (SocketTimeoutException e) {
            // the handler still waits for the listener's reply
        }
        listener.setSoTimeout(1000);
        try {
            listener.accept().close();
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    @Test
    public void useCommanderForwardsOnlyToTheConfiguredCommander() throws Exception {
        ServerSocket commander = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        ServerSocket other = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        String oldInstallDir = System.getProperty("mic.install.dir");
        try {
            File installDir = temp.newFolder("install");
            write(new File(installDir, "lib/modules.properties"), "init.module.names=locator\n"
                    + "locator.class.name=" + LocatorModule.class.getName() + "\n"
                    + "locator.properties=locator.properties\n"
                    + "locator.objects=" + Locator.class.getName() + "\n");
            write(new File(installDir, "etc/locator.properties"),
                    "commander.url=http://127.0.0.1:" + commander.getLocalPort() + "\ndynamic_mediator_reg=false\n");
            write(new File(installDir, "etc/common.properties"), "");
            System.setProperty("mic.install.dir", installDir.getPath());
            service.setOwningModule("locator", new ModuleLoaderSingletonFactory("test", "lib/modules.properties").getModuleLoader());

            assertFalse(forwardedTo(other));
            assertTrue(forwardedTo(commander));
        } finally {
            commander.close();
            other.close();
            if (oldInstallDir == null) {
                System.clearProperty("mic.install.dir");
            } else {
                System.setProperty("mic.install.dir", oldInstallDir);
            }
        }
    }
}
