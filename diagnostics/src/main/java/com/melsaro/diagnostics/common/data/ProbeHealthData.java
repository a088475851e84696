package com.melsaro.diagnostics.common.data;

import java.io.Serializable;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to package up probe information in a serializable object
 * that goes across the wire.
 *
 */
public class ProbeHealthData implements Serializable {

	/**
	 * A HashSet, so adding an equal ProbeKey twice keeps only one entry.
	 */
	private final Set<ProbeKey> healthDataSet;

	/**
	 * default constructor.
	 */
	public ProbeHealthData() {
		this.healthDataSet = new HashSet<ProbeKey>();
	}

	/**
	 * This method is used to add a probe which will then be included
	 * in the total data prepared by this class.
 	 */
	public void addProbe(String probeName, String hostName, int port, String processCmd,
						 String ipAddress, String probeId, byte version, URL probeStatusPageURL) {
		// processCmd is stored as the ProbeKey protocol field, following constructor argument
		// order.
		healthDataSet.add(new ProbeKey(probeName, hostName, port, processCmd,
				ipAddress, probeId, version, probeStatusPageURL));
	}

	/**
	 * This method determines if there are any elements in the health data set.
	 */
	public boolean isEmpty() {
		return healthDataSet.isEmpty();
	}

	/**
	 * Export the probe keys.
	 */
	public Set<ProbeKey> getProbeKeys() {
		// Returns the internal set itself, not a copy, so callers can change this object's
		// contents through it.
		return healthDataSet;
	}

	/**
	 * Represents a Probe process in the ribcage.
	 */
	public static class ProbeKey implements Serializable {
		/**
		 * All fields are final and set only in the constructor, so equals and hashCode stay fixed
		 * while the key sits in a hash set.
		 */
		private final String name;
		private final String host;
		private final int port;
		private final String protocol;
		private final String ipAddress;
		private final String probeId;
		private final byte releaseVersion;
		private final URL overridingURL;

		/**
		 * public constructor for this serializable.
		 */
		public ProbeKey(final String name,
						final String host,
						final int port,
						final String protocol,
                        final String ipAddress,
						final String probeId,
						final byte releaseVersion,
						final URL overridingURL) {
            // Nested static class, so keys can be serialized without the outer ProbeHealthData.
            super();
            this.name = name;
			this.host = host;
			this.port = port;
			this.protocol = protocol;
			this.ipAddress = ipAddress;
			this.probeId = probeId;
			this.releaseVersion = releaseVersion;
			this.overridingURL = overridingURL;
		}

		/**
		 * Obtains the name of the data that was in this probe.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Obtains the name of the host or station associated with this probe.
		 */
		public String getHost() {
			return host;
		}

		/**
		 * Obtains the name of the port associated with this probe.
		 */
		public int getPort() {
			return port;
		}

		/**
		 * Obtains the name of the protocol associated with this probe.
		 */
		public String getProtocol() {
			return protocol;
		}

		/**
		 * Obtains the IP address associated with the probe.
		 */
		public String getIpAddress() {
			return ipAddress;
		}

		/**
		 * Obtains the probe ID.
		 */
		public String getProbeId() {
			return probeId;
		}

		/**
		 * Obtain the version number.
		 */
		public byte getReleaseVersion() {
			return releaseVersion;
		}

        /**
		 * A method to define overriding URL for status page load.
		 * <URL>http://status.example/test.html</>
		 * In the above example the overriding URL is http://status.example
		 */
		public URL getOverridingURL() {
			return overridingURL;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// Uses instanceof, so a subclass instance can compare equal to a ProbeKey.
			if (!(o instanceof ProbeKey)) return false;

			ProbeKey probeKey = (ProbeKey) o;

			if (port != probeKey.port) return false;
			if (releaseVersion != probeKey.releaseVersion) return false;
			if (host != null ? !host.equals(probeKey.host) : probeKey.host != null) return false;
			if (ipAddress != null ? !ipAddress.equals(probeKey.ipAddress) : probeKey.ipAddress != null) return false;
			if (name != null ? !name.equals(probeKey.name) : probeKey.name != null) return false;
			// URL.equals may resolve host names. That can block and depends on the network, which
			// affects set lookups.
			if (overridingURL != null ? !overridingURL.equals(probeKey.overridingURL) : probeKey.overridingURL != null)
				return false;
			if (probeId != null ? !probeId.equals(probeKey.probeId) : probeKey.probeId != null) return false;
			if (protocol != null ? !protocol.equals(probeKey.protocol) : probeKey.protocol != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Uses the same fields as equals with multiplier 29. URL.hashCode may also do a host
			// lookup.
			int result = name != null ? name.hashCode() : 0;
			result = 29 * result + (host != null ? host.hashCode() : 0);
			result = 29 * result + port;
			result = 29 * result + (protocol != null ? protocol.hashCode() : 0);
			result = 29 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
			result = 29 * result + (probeId != null ? probeId.hashCode() : 0);
			result = 29 * result + (int) releaseVersion;
			result = 29 * result + (overridingURL != null ? overridingURL.hashCode() : 0);
			return result;
		}
	}
}
