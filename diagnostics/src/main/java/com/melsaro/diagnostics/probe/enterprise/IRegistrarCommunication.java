package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.net.registrar.health.KeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.probe.ProbeId;

public interface IRegistrarCommunication {

	/**
	 * Builds the registration and keep-alive data that a probe sends to the Registrar.
	 */
	interface RegistrationData {

		/**
		 * @return the info needed to register this probe's control channel in
		 *         the Registrar
		 */
		RegistrationInfo createRegistrationInfo(ProbeId probeId, String proxyDescription, String serverGroupName,
				int serverId);

		/**
		 * Creates keep alive info to register with the Registrar
		 */
		KeepAliveInfo createKeepAliveInfo(String proxyDescription);

		/**
		 * Updates keep alive info to register with the Registrar
		 */
		void updateKeepAlive(ProbeId probeId, KeepAliveInfo keepAliveInfo, int registrationPeriod);
	}

	/**
	 * @return If the handshake has occurred, the server's RemoteRegistrar.
	 *         Otherwise null.
	 */
	RemoteRegistrar getRemoteRegistrar();

}
