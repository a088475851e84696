/*
 * Builds proxy settings for server connections from module properties, and returns null unless
 * there is both a non-blank host and a usable port. An optional proxy password goes through
 * handlePassword. That method tries to decrypt the password with a key file stored beside the
 * properties file, and otherwise returns the stored value unchanged. Both methods are static and
 * share only the class logger.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.hpe.javaprobe.encrypt.EncryptionUtil;
import com.hpe.javaprobe.encrypt.PasswordEncryptionException;
import com.hpe.javaprobe.encrypt.PropertyEncryptionImpl;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;

public class ServerCommunicationHelper {

	private static Logger logger = LoggerManager.getLogger(ServerCommunicationHelper.class);
	public static final String KEY_FILE_NAME = "proxy.key";

	public static ProxyData getProxyData(PropertiesUtil properties)
	{
		String proxyHost = properties.getProperty("proxy.host");
		// A host made only of whitespace counts as unset.
		boolean proxyEnabled = null != proxyHost && !proxyHost.trim().equals(""); // if proxyHost is empty, ignores it - no proxy will be set
		int proxyPort = -1;
		String proxyPortProperty = properties.getProperty("proxy.port",null); // if it is not set -  not giving any error.
		// The port is parsed only when the property is non-empty; otherwise it stays -1.
		if (null != proxyPortProperty && !proxyPortProperty.equals(""))
			proxyPort = properties.getProperty_nolog("proxy.port", -1); // falls back to -1 if the value is not an integer
		String proxyProtocol = "http";
		
		String proxyUserId = properties.getProperty("proxy.user", null);
		String proxyPassword = properties.getProperty("proxy.password",null);
		
		proxyPassword = handlePassword(properties, proxyUserId, proxyPassword);
				
		ProxyData proxy = null;

		// Example: the host is set but the port is missing, so proxyPort stays -1 and null is
		// returned, even though the credentials were read.
		if (proxyEnabled && -1 != proxyPort)
		{
			proxy = new ProxyData(proxyHost, proxyPort, "", proxyProtocol, proxyUserId, proxyPassword);

			// The key string and the 60 * 1000 argument go to the infrequent logger, which is
			// meant to keep repeated calls from each logging.
			Logger infrLogger = InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(ServerCommunicationHelper.class), "proxy was set", 60 * 1000);
			infrLogger.info(new StringBuilder("Server proxy set to ").append(proxyProtocol).append("://").append(proxyHost).append(":").append(proxyPort).toString());
		}
		return proxy;
	}

	private static String handlePassword(PropertiesUtil properties, String proxyUserId,
			String proxyPassword) {
		if(proxyPassword == null || proxyPassword.isEmpty()){
			return proxyPassword;
		}
		
		// The cast requires a DynamicPropertiesUtil, because the key file path is built from that
		// type's backing file directory.
		File propFile = ((DynamicPropertiesUtil)properties).getPropertiesFile();
		File keyFile = new File(propFile.getParent() + File.separator + PropertyEncryptionImpl.KEY  + File.separator + KEY_FILE_NAME);
		// Without a key file, the stored password is used as plain text.
		if(!keyFile.exists()){
			logger.debug("Encryption file: " + keyFile.getName() + " doesn't exists");
			return proxyPassword;
		}
		
		try {
			return EncryptionUtil.decrypt(propFile, proxyPassword, proxyUserId, KEY_FILE_NAME);
		} catch (PasswordEncryptionException e) {
			logger.warning("Decrypting proxy password failed : " + e.getMessage());
			logger.debug(e);
			return proxyPassword;
		}	
	}
}
