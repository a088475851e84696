/*
 * Client side of a remote facade reached over HTTP, built on the inherited sendRequest. startRun,
 * stopRun and canCollate each build a small FacadeData XML body naming a run id, with startRun
 * also naming a probe oid, and post it to one of the path constants. canCollate reads an integer
 * status back from the XML reply. getLiveRuns reads a Java-serialized flag and map, and accepts
 * only a fixed set of classes. xmlSerialize describes the facade's own host and port.
 */
package com.melsaro.diagnostics.common.net.commander;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.XmlOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mercury.picocontainer.PicoContainer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemoteFacade extends RemoteHttpComponent {
    public static final String REMOTE_FACADE_TAG = "RemoteFacade";
    public static final String FACADEDATA_TAG = "FacadeData";
    public static final String RUN_TAG = "Run";
    public static final String PROBES_TAG = "Probes";
    public static final String PROBE_TAG = "probe";
    public static final String ID_ATTRIBUTE = "id";
    public static final String OID_ATTRIBUTE = "oid";
    private static final String FACADE_PREFIX = "/facade";
    public static final String START_RUN_PATH = "/StartRun";
    public static final String STOP_RUN_PATH = "/StopRun";
    public static final String CAN_COLLATE_PATH = "/CanCollateResults";
    public static final String KEEP_ALIVE_PATH = "/KeepAlive";
    public static final String DELETE_RUN_PATH = "/DeleteRun";
    public static final String CHECK_RUN_PATH = "/CheckRun";
    public static final String START_RUN_SELECTION_PATH = "/StartRunSelection";
    public static final String GET_LIVE_RUNS_PATH = "/LiveRuns";

    /**
     * The component's base URL is the given one with "/facade" appended; the path constants below
     * are passed to sendRequest separately.
     */
    public RemoteFacade(PicoContainer moduleLoader, ProxyData proxy, String baseUrl) {
        super(moduleLoader, proxy, baseUrl + FACADE_PREFIX);
    }

    /**
     * Returns null when the body is empty, when the server's flag is false, or when anything
     * throws, which is logged rather than rethrown; otherwise returns the deserialized map.
     */
    public Map<String, Integer> getLiveRuns() {
        Map<String, Integer> liveRuns = null;
        InfrequentLogger infrequentLogger;
        ObjectInputStream oin = null;
        try {
            boolean runsSent;
            byte[] response = sendRequest(1, GET_LIVE_RUNS_PATH, null, "application/binary", new byte[0]);
            // Returning here happens before oin is assigned, so the finally block sees null and
            // closes nothing.
            if (response.length == 0) {
                return null;
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(response);
            // resolveClass runs for every class descriptor in the stream before any instance is
            // built. A class outside isLiveRunsClass raises InvalidClassException, which the catch
            // below turns into a null result.
            oin = new ObjectInputStream(bis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> clazz = super.resolveClass(desc);
                    if (!isLiveRunsClass(clazz)) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in live runs response");
                    }
                    return clazz;
                }
            };
            // The wire format is one boolean first, then the map only when that boolean is true.
            runsSent = oin.readBoolean();
            if (runsSent) {
                // The cast is unchecked, and the class filter does not enforce which classes
                // appear as keys or as values.
                liveRuns = (Map<String, Integer>) oin.readObject();
            }
            infrequentLogger = InfrequentLogger.getInfrequentLogger(Loggers.COMMON, "getLiveRuns succeeded", "getLiveRuns failed", InfrequentLogger.DAILY);
            infrequentLogger.info("Live runs succeeded");

        } catch (Exception e) {
            infrequentLogger = InfrequentLogger.getInfrequentLogger(Loggers.COMMON, "getLiveRuns failed", "getLiveRuns succeeded", InfrequentLogger.DAILY);
            infrequentLogger.warning("Live runs list could not be retrieved from commanding server due to " + e);
        } finally {
            if (oin != null) {
                try {
                    oin.close();
                } catch (IOException e) {
                    Loggers.COMMON.warning("Live runs object stream could not be closed due to " + e, e);
                }
            }
        }
        return liveRuns;
    }

    /**
     * Number is allowed alongside Integer because deserializing an Integer also resolves its
     * superclass. Any Map whose class name starts with "java.util." passes, so java.util.HashMap
     * and java.util.concurrent.ConcurrentHashMap are accepted. A Map class from any other package
     * is rejected.
     */
    private static boolean isLiveRunsClass(Class<?> clazz) {
        if (clazz == Integer.class || clazz == Number.class || clazz == String.class) {
            return true;
        }
        return Map.class.isAssignableFrom(clazz) && clazz.getName().startsWith("java.util.");
    }

    /**
     * Posts the run id and returns the "status" attribute of the first "mediator" element as an
     * int. An IOException from sendRequest propagates, while every failure while parsing the reply
     * yields -25.
     */
    public int canCollate(String runId) throws IOException {
        int returnValue = -14;
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        XmlOutput xmlOutput = new XmlOutput(bas);
        xmlOutput.emitStart(FACADEDATA_TAG);
        // Every body here calls addAttribute immediately before an emitStart, so keep that order
        // when adding attributes.
        xmlOutput.addAttribute(ID_ATTRIBUTE, runId);
        xmlOutput.emitStart(RUN_TAG);
        xmlOutput.emitEnd(RUN_TAG);
        xmlOutput.emitEnd(FACADEDATA_TAG);
        byte[] response = sendRequest(1, CAN_COLLATE_PATH, null, "text/xml", bas.toByteArray());
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // the response comes from the network: do not resolve external entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            ByteArrayInputStream bis = new ByteArrayInputStream(response);
            Document responseDoc = docBuilder.parse(bis);
            NodeList mediatorNodes = responseDoc.getElementsByTagName("mediator");
            // With no "mediator" element, item(0) is null and this throws. A missing status
            // attribute or a non-numeric value such as "ok" also ends in the catch and returns
            // -25.
            NamedNodeMap attributes = mediatorNodes.item(0).getAttributes();
            Node statusNode = attributes.getNamedItem("status");
            String statusString = statusNode.getNodeValue();
            returnValue = Integer.parseInt(statusString);
        } catch (Exception e) {
            returnValue = -25;
        }
        return returnValue;
    }

    /**
     * The body carries the run id, then a Probes element with the oid attribute and one empty
     * probe element. The reply is ignored, so only an IOException signals failure.
     */
    public void startRun(String runId, String probeOID) throws IOException {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        XmlOutput xmlOutput = new XmlOutput(bas);
        xmlOutput.emitStart(FACADEDATA_TAG);
        xmlOutput.addAttribute(ID_ATTRIBUTE, runId);
        xmlOutput.emitStart(RUN_TAG);
        xmlOutput.emitEnd(RUN_TAG);
        xmlOutput.emitStart(PROBES_TAG);
        xmlOutput.addAttribute(OID_ATTRIBUTE, probeOID);
        xmlOutput.emitStart(PROBE_TAG);
        xmlOutput.emitEnd(PROBE_TAG);
        xmlOutput.emitEnd(PROBES_TAG);
        xmlOutput.emitEnd(FACADEDATA_TAG);
        sendRequest(1, START_RUN_PATH, null, "text/xml", bas.toByteArray());
    }

    /**
     * Sends the same body as canCollate, but ignores the reply.
     */
    public void stopRun(String runId) throws IOException {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        XmlOutput xmlOutput = new XmlOutput(bas);
        xmlOutput.emitStart(FACADEDATA_TAG);
        xmlOutput.addAttribute(ID_ATTRIBUTE, runId);
        xmlOutput.emitStart(RUN_TAG);
        xmlOutput.emitEnd(RUN_TAG);
        xmlOutput.emitEnd(FACADEDATA_TAG);
        sendRequest(1, STOP_RUN_PATH, null, "text/xml", bas.toByteArray());
    }

    /**
     * Writes only the host and port attributes and the RemoteFacade element, with no run data.
     */
    @Override
    public void xmlSerialize(XmlOutput output) {
        output.addAttribute("host", getObjectHost());
        output.addAttribute("port", Integer.toString(getObjectPort()));
        output.emitStart(REMOTE_FACADE_TAG, true, true);
    }
}
