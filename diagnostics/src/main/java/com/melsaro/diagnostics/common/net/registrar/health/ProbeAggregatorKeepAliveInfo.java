/*
 * Carries the keep-alive report of a probe aggregator: its own host plus a list of the probes it
 * serves, each held as an oid, name and host triple. Entries come in through addProbeOidAndName or
 * readObject. writeObject and readObject must keep the same field order so that one side can
 * decode what the other wrote. The superclass state is written and read first, before this class's
 * own fields.
 */
package com.melsaro.diagnostics.common.net.registrar.health;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProbeAggregatorKeepAliveInfo extends KeepAliveInfo {

    /**
     * Plain holder with public mutable fields and no null checks, although writeObject needs all
     * three fields to be non-null.
     */
    public static class ProbeOidAndName {

        public ProbeOidAndName(String oid, String name, String host) {
            this.oid = oid;
            this.name = name;
            this.host = host;
        }

        public String oid;
        public String name;
        public String host;
    }

    private static short BASE_VERSION = 1;
    private ArrayList<ProbeOidAndName> probes = new ArrayList<ProbeOidAndName>();
    private String probeAggregatorHost;

    /**
     * Creates and returns a new <code>KeepAliveInfo</code> for a ProbeAggregator.
     *
     * @param oid the OID of the ProbeAggregator.
     */
    public ProbeAggregatorKeepAliveInfo(String oid) {
        super(oid);
    }

    public ProbeAggregatorKeepAliveInfo() {
        super();
    }

    public short getInfoType() {
        // The code must stay distinct from the codes used by the other info classes.
        return PROBE_AGGREGATOR_KEEP_ALIVE_TYPE;
    }

    public String getHost() {
        return probeAggregatorHost;
    }

    public void setHost(String host) {
        probeAggregatorHost = host;
    }

    /**
     * Returns the live list, so changes made through it show up in the next writeObject.
     */
    public List<ProbeOidAndName> getProbes() {
        return probes;
    }

    public void addProbeOidAndName(String probeOid, String probeName, String host) {
        probes.add(new ProbeOidAndName(probeOid, probeName, host));
    }


    public void writeObject(DataOutput out) throws IOException {
        try {
            super.writeObject(out);
            out.writeShort(BASE_VERSION);
            // Layout after the superclass part: a version short, the probe count as an int, then
            // oid, name and host for each probe, then the aggregator host. A null string makes
            // writeUTF throw NullPointerException, which the catch below turns into an IOException
            // carrying that message.
            out.writeInt(probes.size());
            for (ProbeAggregatorKeepAliveInfo.ProbeOidAndName next : probes) {
                out.writeUTF(next.oid);
                out.writeUTF(next.name);
                out.writeUTF(next.host);
            }

            out.writeUTF(probeAggregatorHost);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    public void readObject(DataInput in) throws IOException {

        try {
            super.readObject(in);

            version = in.readShort();
            if (version > BASE_VERSION)
                LoggerManager.debug(MediatorKeepAliveInfo.class, "Version " + BASE_VERSION + " ProbeAggregatorKeepAliveInfo reading newer version: " + version);
            int numberOfProbes = in.readInt();
            // Entries are appended to whatever the list already holds, so reading into an instance
            // that already has probes keeps the old ones as well; read into a fresh instance.
            for (int i = 0; i < numberOfProbes; i++) {
                String oid = in.readUTF();
                String name = in.readUTF();
                String host = in.readUTF();
                ProbeOidAndName oidAndName = new ProbeOidAndName(oid, name, host);
                probes.add(oidAndName);
            }

            probeAggregatorHost = in.readUTF();
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    public String toString() {
        String s = "[ProbeAggregatorKeepAlive: ";
        Iterator<ProbeOidAndName> iterator = probes.iterator();
        while (iterator.hasNext()) {
            ProbeOidAndName next = iterator.next();
            // Only oid and name appear, joined by "|", with ", " between probes. Two probes give
            // "[ProbeAggregatorKeepAlive: o1|n1, o2|n2]"; probe hosts and the aggregator host are
            // left out.
            s += next.oid + "|" + next.name;
            if (iterator.hasNext())
                s += ", ";
        }
        s += "]";
        return s;
    }
}
