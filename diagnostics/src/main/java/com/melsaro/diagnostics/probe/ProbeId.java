package com.melsaro.diagnostics.probe;

import com.melsaro.diagnostics.common.util.FNVHash;
import com.melsaro.opal.capture.proxy.ProbeEnvironment;

/**
 * Probe type and probe load-balancing group
 */
public class ProbeId {

	/**
	 * Identity of a ProbeId is this id alone; equals, hashCode, key and toString all use it.
	 */
	private final String id;

	/**
	 * Zero means not yet computed; the value is cached without locking, which is harmless because
	 * every computation gives the same result.
	 */
	private long longHash;

	public final String groupName;

	public final String systemGroupName;

	public final byte type;

	private String OID;

	public String tenantId;

	public String applicationName;

	public String serviceName;

	/**
	 * In ProbeProxy, a single probeId proxies for probes running on multiple
	 * systems, therefore a single hostname does not suffice. Communications
	 * below the Probe Proxy level will use this hostname value. However,
	 * communications originating from the probe running on ProbeProxy should
	 * use environment's automated discovered hostname.
	 */
	private String hostName;

	/**
	 * Constructor for a probe associated with the probe proxy. In this case,
	 * the caller explicitly specifies a hostname to be used for data
	 * communications from this probe.
	 */
	public ProbeId(String probeId, String probeGroupName, String systemGroupName, byte probeType, String tenantID,
			String applicationName, String OID, String serviceName, String hostName) {
		// OID and hostName are assigned after the shared constructor, so the proxy form differs
		// only in these two fields.
		this(probeId, probeGroupName, systemGroupName, probeType, tenantID, applicationName, serviceName);
		this.OID = OID;
		this.hostName = hostName;
	}

	/**
	 * For all other probes.
	 */
	public ProbeId(String probeId, String probeGroupName, String systemGroupName, byte probeType, String tenantID,
			String applicationName, String serviceName) {
		this.id = probeId;
		this.groupName = probeGroupName;
		this.systemGroupName = systemGroupName;
		this.type = probeType;
		this.tenantId = tenantID;
		this.applicationName = applicationName;
		this.serviceName = serviceName;
	}

	/**
	 * Copies yourself but with a new probe id
	 */
	public ProbeId copy(String newProbeId) {
		// The copy drops OID and hostName, so it falls back to the environment host name.
		return new ProbeId(newProbeId, this.groupName, this.systemGroupName, this.type, this.tenantId,
				this.applicationName, this.serviceName);
	}

	synchronized public void setOID(String OID) {
		if (null == OID)
			throw new NullPointerException("Never set a probe's OID to null!");
		this.OID = OID;
	}

	synchronized public String getOID() {
		return OID;
	}

	/**
	 * @return string-hash of Id
	 */
	public long getLongHash() {
		if (longHash == 0) {
			longHash = FNVHash.fnv1_64(new String[]{getId()});
			// A real hash of zero would look like "not computed", so it is mapped to 1 and the
			// result is never 0.
			if (longHash == 0) {
				longHash = 1;
			}
		}
		return longHash;
	}

	public String key() {
		return getId();
	}

	public int hashCode() {
		return getId().hashCode();
	}

	/**
	 * Group, type, tenant and other fields are ignored, so two ids with equal id strings are equal
	 * even when the other fields differ.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ProbeId)) {
			return false;
		}

		ProbeId other = (ProbeId) o;

		if (!other.getId().equals(getId())) {
			return false;
		}

		return true;
	}

	public String toString() {
		return getId();
	}

	public String getId() {
		return id;
	}

	public String getHostName() {
		// A null hostName means a probe that is not proxied, and these use the discovered host
		// name.
		if (hostName == null) {
			return ProbeEnvironment.probeHostName;
		} else {
			return hostName;
		}
	}
}
