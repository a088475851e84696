/*
 * Holds a probe's keep-alive report: the servers it reports to with a connection status code for
 * each, the trim settings, the instrumentation location count and two pairs of transaction
 * counters. The report is encoded once into serializeCache, and writeObject reuses that byte array
 * until setDirty clears it. Every setter and mediator method here calls setDirty first, so the
 * next write re-encodes. readObject decodes the same layout that serialize writes, and getInfoMap
 * turns the state into labelled entries for display.
 */
package com.melsaro.diagnostics.common.net.registrar.health;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <code>ProbeKeepAliveInfo</code> is a wrapper class around all Probe specific information
 * that can be exchanged between the Registrar and a Probe.  Information includes
 * the name of the mediator being reported to, the latency trim, depth trim, etc.
 *
 */
public class ProbeKeepAliveInfo extends KeepAliveInfo {

    private static final short BASE_VERSION = 1;

    // MEDIATOR connection status
    public static final short MEDIATOR_CONNECTION_UNKNOWN = 0;
    public static final short MEDIATOR_CONNECTION_OPEN_IN_PROGRESS = 1;
    public static final short MEDIATOR_CONNECTION_CONNECTING = 2;
    public static final short MEDIATOR_CONNECTION_CONNECTED = 3;
    public static final short MEDIATOR_CONNECTION_CONNECT_IOEXCEPTION = 4;
    public static final short MEDIATOR_CONNECTION_CONNECT_EXCEPTION = 5;
    public static final short MEDIATOR_CONNECTION_OTHER_IN_GROUP_FAILED = 6;
    public static final short MEDIATOR_CONNECTION_CLOSED_ERROR = 7;

    /**
     * Code 0 (MEDIATOR_CONNECTION_UNKNOWN) has no case of its own, so it falls to the default like
     * any out-of-range value: 0 gives "Not connected, status: 0" and 9 gives "Not connected,
     * status: 9".
     */
    public static String getStringStatus(short status) {
        switch (status) {
            case MEDIATOR_CONNECTION_OPEN_IN_PROGRESS:
                return "Open in progress";
            case MEDIATOR_CONNECTION_CONNECTING:
                return "Connecting";
            case MEDIATOR_CONNECTION_CONNECTED:
                return "Connected";
            case MEDIATOR_CONNECTION_CONNECT_IOEXCEPTION:
                return "Not connected, status: connect IOException";
            case MEDIATOR_CONNECTION_CONNECT_EXCEPTION:
                return "Not connected, status: connect Exception";
            case MEDIATOR_CONNECTION_OTHER_IN_GROUP_FAILED:
                return "Not connected, another in group failed.";
            case MEDIATOR_CONNECTION_CLOSED_ERROR:
                return "Not connected, closed due to error.";
            default:
                return "Not connected, status: " + status;
        }
    }

    // MEDIATOR Information
    private final ArrayList<String> mediators = new ArrayList<String>();
    /**
     * Kept parallel to mediators, so entry i is the status of server i. addMediatorAndStatus adds
     * to both lists and clearMediatorStatuses clears both; serialize, readObject and getInfoMap
     * rely on the two lists having the same length.
     */
    private final ArrayList<Short> mediatorConnectionStatuses = new ArrayList<Short>();
    /**
     * These counters are public, but assigning them directly skips setDirty, so a cached encoding
     * would still hold the old values. Change them through the setters.
     */
    public int depthTrim;
    public int latencyTrim;
    public int numberOfInstrumentationLocations;
    public int loadRunnerTxnCount;
    public long loadRunnerTxnSinceLaunch;
    public int topazTxnCount;
    public long topazTxnSinceLaunch;

    /**
     * Encoded form of the whole object, superclass part included; null means it must be rebuilt.
     * It is marked transient, so Java serialization leaves it out.
     */
    private transient byte[] serializeCache = null;

    /**
     * Creates and returns a new <code>KeepAliveInfo</code> with no name.
     */
    public ProbeKeepAliveInfo() {
        super();
    }

    /**
     * Creates and returns a new <code>KeepAliveInfo</code> for a Diagnostics Agent.
     *
     * @param oid the OID for the Diagnostics Agent.
     */
    public ProbeKeepAliveInfo(String oid) {
        super();
        super.oid = oid;
    }

    @Override
    protected void setDirty() {
        // Dropping the cache is the only invalidation step. Anything that changes encoded state
        // without reaching this method leaves serialize returning stale bytes.
        serializeCache = null;
    }

    @Override
    public short getInfoType() {
        return PROBE_KEEP_ALIVE_INFO_TYPE;
    }

    public void clearMediatorStatuses() {
        setDirty();
        mediators.clear();
        mediatorConnectionStatuses.clear();
    }

    public void addMediatorAndStatus(String newMediator, Short newConnectionStatus) {
        setDirty();
        mediators.add(newMediator);
        mediatorConnectionStatuses.add(newConnectionStatus);
    }

    public List<String> getMediators() {
        // Both getters return the live lists. Editing them directly bypasses setDirty and can
        // break the equal-length pairing between mediators and statuses.
        return mediators;
    }

    public List<Short> getMediatorConnectionStatuses() {
        return mediatorConnectionStatuses;
    }

    /**
     * Returns the numeric depth trim.
     *
     * @return the numeric depth trim.
     */
    public int getDepthTrim() {
        return depthTrim;
    }

    /**
     * Sets the numeric depth trim.
     *
     * @param newDepthTrim the numeric depth trim.
     */
    public void setDepthTrim(int newDepthTrim) {
        // The setters for the trims, counts and totals call setDirty, so the next serialize()
        // writes their new values.
        setDirty();
        depthTrim = newDepthTrim;
    }

    /**
     * Returns the numeric latency trim.
     *
     * @return the numeric latency trim.
     */
    public int getLatencyTrim() {
        return latencyTrim;
    }

    /**
     * Sets the numeric latency trim.
     *
     * @param newLatencyTrim the numeric latency trim.
     */
    public void setLatencyTrim(int newLatencyTrim) {
        setDirty();
        latencyTrim = newLatencyTrim;
    }

    /**
     * Returns the number of instrumentation locations.
     *
     * @return the number of instrumentation locations.
     */
    public int getNumberOfInstrumentationLocations() {
        return numberOfInstrumentationLocations;
    }

    /**
     * Sets the number of instrumentation locations
     *
     * @param newNumber the number of instrumentation locations.
     */
    public void setNumberOfInstrumentationLocations(int newNumber) {
        setDirty();
        numberOfInstrumentationLocations = newNumber;
    }

    public String getActiveProfile() {
        // The profile lives in the inherited generic string attributes under "Monitoring Profile"
        // rather than in a field of this class; a missing entry reads as "<unknown>".
        Object profile = genericStringAttributes.get("Monitoring Profile");
        if (profile == null) {
            return "<unknown>";
        }
        return (String) profile;
    }

    public void setActiveProfile(String activeProfile) {
        // A null profile is ignored, so this method cannot remove an existing entry, and in that
        // case it leaves the cache untouched.
        if (activeProfile == null) {
            return;
        }
        setDirty();
        genericStringAttributes.put("Monitoring Profile", activeProfile);
    }

    public String getProbeIpToReport() {
        return "<unknown>";
    }

    public int getLoadRunnerTxnCount() {
        return loadRunnerTxnCount;
    }

    public void setLoadRunnerTxnCount(int newNumber) {
        setDirty();
        loadRunnerTxnCount = newNumber;
    }

    public long getLoadRunnerTxnSinceLaunch() {
        return loadRunnerTxnSinceLaunch;
    }

    public void setLoadRunnerTxnSinceLaunch(long newNumber) {
        setDirty();
        loadRunnerTxnSinceLaunch = newNumber;
    }

    public int getTopazTxnCount() {
        return topazTxnCount;
    }

    public void setTopazTxnCount(int newNumber) {
        setDirty();
        topazTxnCount = newNumber;
    }

    public long getTopazTxnSinceLaunch() {
        return topazTxnSinceLaunch;
    }

    public void setTopazTxnSinceLaunch(long newNumber) {
        setDirty();
        topazTxnSinceLaunch = newNumber;
    }

    public void serialize() {

        // if cache is up to date, don't bother serializing
        if (null != serializeCache) {
            return;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            DataOutputStream out = new DataOutputStream(baos);
            super.writeObject(out);

            out.writeShort(BASE_VERSION);

            // Layout after the superclass part and the version short: the mediator count, every
            // mediator name, then every status as a short (not interleaved with the names), then
            // depthTrim, latencyTrim and the location count as ints, then the two counter pairs,
            // each an int count followed by a long total. readObject must read in exactly this
            // order.
            out.writeInt(mediators.size());
            for (String mediator : mediators) {
                out.writeUTF(mediator);
            }
            // Only mediators.size() is written as the count, so the statuses list must hold the
            // same number of entries or the reader goes out of step.
            for (Short mediatorConnectionStatus : mediatorConnectionStatuses) {
                out.writeShort(mediatorConnectionStatus.shortValue());
            }
            out.writeInt(depthTrim);
            out.writeInt(latencyTrim);
            out.writeInt(numberOfInstrumentationLocations);
            //Serialize the two TD Troubleshoot Points Loadrunner and topaz.
            out.writeInt(loadRunnerTxnCount);
            out.writeLong(loadRunnerTxnSinceLaunch);
            out.writeInt(topazTxnCount);
            out.writeLong(topazTxnSinceLaunch);
            serializeCache = baos.toByteArray();
        } catch (IOException e) {
            // On failure the error is only logged and the cache stays null, so the caller of
            // serialize gets no exception.
            LoggerManager.severe(ProbeKeepAliveInfo.class, "IOException writing to a byte[]", e);
        }
    }

    public void writeObject(DataOutput out) throws IOException {

        try {
            // Builds the bytes on first use or after setDirty; later calls write the same cached
            // array unchanged.
            if (null == serializeCache) {
                serialize();
            }
            out.write(serializeCache);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    public void readObject(DataInput in) throws IOException {

        // Clears the cache before decoding so that it cannot keep the bytes of the state held
        // before this read.
        setDirty();

        try {
            super.readObject(in);

            // 5 is the debug logging level
            if (version > BASE_VERSION && LoggerManager.isEnabledFor(ProbeKeepAliveInfo.class, 5)) {
                LoggerManager.debug(ProbeKeepAliveInfo.class, "Version " + BASE_VERSION + " ProbeKeepAliveInfo reading newer version: " + version);
            }

            version = in.readShort();
            int numberOfMediators = in.readInt();
            for (int i = 0; i < numberOfMediators; i++) {
                // Names and statuses are appended, so reading into an instance that already holds
                // mediators extends both lists instead of replacing them.
                mediators.add(in.readUTF());
            }
            // Both loops use the same count, matching serialize, which writes all names before all
            // statuses.
            for (int i = 0; i < numberOfMediators; i++) {
                mediatorConnectionStatuses.add(in.readShort());
            }
            depthTrim = in.readInt();
            latencyTrim = in.readInt();
            numberOfInstrumentationLocations = in.readInt();
            //Deserialize the two TD Troubleshoot Points Loadrunner and topaz.
            loadRunnerTxnCount = in.readInt();
            loadRunnerTxnSinceLaunch = in.readLong();
            topazTxnCount = in.readInt();
            topazTxnSinceLaunch = in.readLong();
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    public Map getInfoMap() {

        Map map = super.getInfoMap();

        // set server connection status
        for (int i = 0; i < mediators.size(); i++) {
            // Keys are numbered from 1 in list order: two servers give "Server-1" and "Server-2",
            // plus "server connection status-1" and "server connection status-2". The status value
            // is the raw Short code, not the text from getStringStatus.
            map.put("Server-" + (i + 1), mediators.get(i));
            map.put("server connection status-" + (i + 1), mediatorConnectionStatuses.get(i));
        }

        map.put("Trim latency", latencyTrim);
        map.put("Trim depth", depthTrim);
        map.put("Number of instrumentation locations", numberOfInstrumentationLocations);
        map.put("Load Runner transactions", loadRunnerTxnCount);
        map.put("Load Runner transactions since launch", loadRunnerTxnSinceLaunch);
        map.put("BPM transactions", topazTxnCount);
        map.put("BPM transactions since launch", topazTxnSinceLaunch);
        map.put("Monitoring Profile", getActiveProfile());
        map.put("ProbeIpToReport", getProbeIpToReport());

        // Each test requires every bit of its mask to be set in the inherited flags. Each of the
        // three keys is always written, as "ON" or "OFF".
        if ((flags & LATENCY_THROTTLING_ENABLED) == LATENCY_THROTTLING_ENABLED) {
            map.put("Latency throttling", "ON");
        } else {
            map.put("Latency throttling", "OFF");
        }
        if ((flags & LOCATION_THROTTLING_ENABLED) == LOCATION_THROTTLING_ENABLED) {
            map.put("Location throttling", "ON");
        } else {
            map.put("Location throttling", "OFF");
        }
        if ((flags & PROBE_FLAG_LWMD_ENABLED) == PROBE_FLAG_LWMD_ENABLED) {
            map.put("Lightweight Memory Diagnostics", "ON");
        } else {
            map.put("Lightweight Memory Diagnostics", "OFF");
        }

        return map;
    }
}
