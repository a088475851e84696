/*
 * Chooses between a local password file and a remote server for user authentication and privilege
 * lookup, and exposes the choice through one PasswordManager and PermissionsManager. A properties
 * listener sets the mode flag, and getTrustedServer reads it on every call, logging each switch of
 * source. It returns null, meaning local files, unless remote mode is set, a server is configured
 * and communication is up. User management always goes to the local file. Passwords are checked
 * locally first and then remotely, and privilege masks combine both sources.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.auth.passwords.PasswordManagerFileImpl;
import com.melsaro.diagnostics.common.modules.auth.passwords.PasswordManagerWebImpl;
import com.melsaro.diagnostics.common.modules.auth.permissions.PermissionsFilter;
import com.melsaro.diagnostics.common.modules.auth.permissions.PermissionsManagerWebImpl;
import com.melsaro.diagnostics.common.modules.security.PasswordManager;
import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.security.SimplePermissionsManager;
import com.melsaro.diagnostics.common.modules.security.UserInfo;
import com.melsaro.diagnostics.common.net.server.IServerLocator;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMainModule;

import java.io.IOException;
import java.util.Set;

public class PermissionsStrategyProbeImpl implements PasswordManager, PermissionsManager {
	
	private static final String USE_STANDALONE_AUTHORIZATION = "use.standalone.authorization";

	/**
	 * Fits the file-based manager to the PermissionsManager signatures by ignoring customer,
	 * server and probe group and keying only on the username, so it can serve as the local
	 * SimplePermissionsManager fallback.
	 */
	private static class PasswordFileAdapter extends PasswordManagerFileImpl implements PermissionsManager {

		public PasswordFileAdapter(ModuleLoader loader, PropertiesUtil prop) {
			super(loader, prop);
		}

		@Override
		public String getPrivilegesString(String customer, String diagServer,
				String probegroup, UserInfo userInfo) {
			return super.getPrivilegesString(userInfo.getUsername());
		}

		@Override
		public int getPrivilegeMask(String customer, String diagServer,
				String probegroup, UserInfo userInfo) {
			return super.getPrivilegeMask(userInfo.getUsername());
		}

		/**
		 * Only per-user privilege lookups are meaningful for a file-backed source; every other
		 * permissions operation throws UnsupportedOperationException.
		 */
		@Override
		public void setLocalPermission(String user, String permissions,
				String customerName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteUser(String user, String customerName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getProperties(String server, String customer, String probegroup) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void storeProperties(String server, String customer, String probegroup, String properties) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public String[] getAllServers(String customerName) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String[] getAllProbeGroupsInServer(String customerName, String serverName) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String[] getPrincipals(String customerName, String probeGroup, String serverName) {
			throw new UnsupportedOperationException();
		}

	};

	final IMainModule mainModule;
	final PropertiesUtil properties;
	final IServerLocator serverLocator;
	final PermissionsFilter permissionsFilter;
	
	/**
	 * Built lazily, once, the first time remote mode is in effect, then reused; guarded by this
	 * object's monitor.
	 */
	PasswordManagerWebImpl webPasswords = null;
	PermissionsManagerWebImpl webPermissions = null;
	final PasswordFileAdapter localPasswords;
	
	private final IServerCommunication serverComms;
	
	/**
	 * Tri-state: null until the listener has run, then TRUE for local-only and FALSE for
	 * remote-when-possible; getTrustedServer throws IllegalStateException while it is null.
	 */
	Boolean usingLocal = null;
	/**
	 * Last source that was logged ("local", "unconfigured" or a server URL), so a message is
	 * logged only when the source changes; null forces the next call to log.
	 */
	private String lastLogLoc = null;
	
	public PermissionsStrategyProbeImpl(IServerCommunication serverComms, IMainModule mainModule, PropertiesUtil properties, IServerLocator serverLocator, PermissionsFilter permissionsFilter) throws IOException {
		this.mainModule = mainModule;
		this.serverComms = serverComms;
		this.properties = properties;
		this.serverLocator = serverLocator;
		this.permissionsFilter = permissionsFilter;
		
		// Requires a DynamicPropertiesUtil at runtime; any other PropertiesUtil fails here with
		// ClassCastException.
		DynamicPropertiesUtil dpu = (DynamicPropertiesUtil)properties;
		dpu.addListenerWithImmediateCallback(new DynamicPropertiesUtil.AbstractListener() {
			@Override
			public void propertiesChanged(DynamicPropertiesUtil properties) {
				super.propertiesChanged(properties);
				// Only a case-insensitive "true" selects local files; any other value, including
				// the default "auto", selects the remote server when one is usable.
				String prop = properties.getProperty(USE_STANDALONE_AUTHORIZATION, "auto");
				boolean useStandalone;
				if ("true".equalsIgnoreCase(prop)) {
					useStandalone = true;
				} else {
					useStandalone = false;
				}
				
				// Written under the outer instance's lock because getTrustedServer and the manager
				// getters synchronize on the same object.
				synchronized(PermissionsStrategyProbeImpl.this) {
					// Resetting lastLogLoc only on an actual mode change makes the next lookup
					// announce the new source, without repeating the message on every refresh.
					if (usingLocal == null || usingLocal.booleanValue() != useStandalone) {
						usingLocal = useStandalone ? Boolean.TRUE : Boolean.FALSE;
						lastLogLoc = null;
					}
				}
			}
		}, 60);
		
		// Created after the listener is registered; the local file manager does not depend on the
		// mode flag.
		localPasswords = new PasswordFileAdapter(mainModule.getModuleLoader(), properties);
	}
	
	/**
	 * Returns null in three cases: local mode, no server configured, or a configured server with
	 * no recent communication. A non-null result means the server is configured and connected.
	 */
	private synchronized RemoteServer getTrustedServer() {
		if (usingLocal == null) {
			// only set once the properties have been read
			throw new IllegalStateException();
		}
		
		if (usingLocal) {
			// log this again if we switched over
			if (! "local".equals(lastLogLoc)) {
				lastLogLoc = "local";
				Loggers.USER_ADMINISTRATION.info("Using local files (etc/.htaccess) for user authentication and authorization");
			}
			
			return null;
		}
		
		RemoteServer rs = serverLocator.getServer();
		if (rs == null) {
			if (lastLogLoc == null || ! lastLogLoc.equals("unconfigured")) {
				lastLogLoc = "unconfigured";
				Loggers.USER_ADMINISTRATION.info("No AppPulse Trace Server configured -- using local files (etc/.htaccess) for user authentication and authorization");
			}
		} else {
			String url = rs.getComponentUrl();
			if (lastLogLoc == null || ! lastLogLoc.equals(url)) {
				lastLogLoc = url;
				Loggers.USER_ADMINISTRATION.info("Using AppPulse Trace Server (" + rs.getComponentUrl() + ") for user authentication and authorization");
			}
		
		
			boolean connected = serverComms.isConnected();
			if (!connected) {
				// The interval passed is 60*60*1000 = 3,600,000 ms, one hour. Returning null here
				// makes callers fall back to local files, so only locally defined users get
				// access.
				InfrequentLogger.getInfrequentLogger(Loggers.USER_ADMINISTRATION, "permission-comms-failed", "permission-comms-success", 60*60*1000L).warning("No recent communications with AppPulse Trace Server ("+url+") -- not attempting remote user authentication/authorization (remote users will be denied access)");
				return null;
			}
			
			InfrequentLogger.getInfrequentLoggerIfResetExists(Loggers.USER_ADMINISTRATION, "permission-comms-success", "permission-comms-failed", 60*60*1000L).info("Communications with AppPulse Trace Server ("+url+") restored");
		}
		
		return rs;
	}
	
	/**
	 * Nested call to the synchronized getTrustedServer is fine because Java monitors are
	 * reentrant.
	 */
	private synchronized PasswordManager getPasswordManager() {
		RemoteServer rs = getTrustedServer();
		
		if (rs != null) {
			if (webPasswords == null) {
				webPasswords = new PasswordManagerWebImpl(properties, serverLocator, mainModule.getModuleLoader());
			}
			
			return webPasswords;
		} else {
			// In local or unusable-remote cases the shared file adapter is returned, which
			// validatePassword detects by identity.
			return getLocalFilePasswordManager();
		}
	}
	
	private PasswordFileAdapter getLocalFilePasswordManager() {
		return localPasswords;
	}

	private synchronized SimplePermissionsManager getPermissionsManager() {
		RemoteServer rs = getTrustedServer();
		
		if (rs != null) {
			if (webPermissions == null) {
				webPermissions = new PermissionsManagerWebImpl(properties, serverLocator, permissionsFilter, mainModule.getModuleLoader());
			}
			
			return webPermissions;
		} else {
			return getLocalFilePasswordManager();
		}
	}
	
	/**
	 * User listing, creation, modification and deletion always act on the local file, whatever the
	 * mode.
	 */
	public Set<String> getUserNames() {
		return getLocalFilePasswordManager().getUserNames();
	}

	public String getRoleString(String username) {
		throw new UnsupportedOperationException();
	}

	public boolean modifyUser(String userName, String password, String privileges, String roles, String currentUserName) throws IOException, UserManagementException {
		// The roles argument is dropped and null is passed instead.
		return getLocalFilePasswordManager().modifyUser(userName, password, privileges, null, currentUserName);
	}

	public void createUser(String userName, String password, String privileges, String roles, String currentUserName) throws IOException, UserManagementException {
		getLocalFilePasswordManager().createUser(userName, password, privileges, null, currentUserName);
	}

	@Override
	public void deleteUser(String username, String currentUserName, String customerName) throws IOException {
		getLocalFilePasswordManager().deleteUser(username, currentUserName, customerName);
	}

	/**
	 * Local users are tried first. For example, an unknown local name with remote mode usable is
	 * checked against the server. If the remote path resolves to the same local adapter, the
	 * second check is skipped.
	 */
	@Override
	public UserInfo validatePassword(String username, String password) {
		PasswordManager localPasswordManager = getLocalFilePasswordManager();
		UserInfo userInfo = localPasswordManager.validatePassword(username, password);
		if (userInfo == null) {
			PasswordManager webPasswordManager = getPasswordManager();
			if (localPasswordManager != webPasswordManager) {
				userInfo = webPasswordManager.validatePassword(username, password);
			}
		}
		return userInfo;
	}

	public boolean implementsSimplePermissionModel() {
		return getLocalFilePasswordManager().implementsSimplePermissionModel();
	}

	public boolean isAuthoritative() {
		return getLocalFilePasswordManager().isAuthoritative();
	}

	@Override
	public String getRemoteLocation() {
		// May throw IllegalStateException if called before the mode flag is set.
		return getPasswordManager().getRemoteLocation();
	}

	/**
	 * Only the unscoped case is accepted: customer null or "Default Client", and server and probe
	 * group null; anything else throws IllegalArgumentException.
	 */
	public String getPrivilegesString(String customer, String diagServer, String probegroup, UserInfo userInfo) {
		if ((customer != null && !("Default Client".equals(customer))) || diagServer != null || probegroup != null) {
			throw new IllegalArgumentException();
		}
		
		return getPrivilegesString(userInfo.getUsername());
	}

	@Override
	public int getPrivilegeMask(String customer, String diagServer, String probegroup, UserInfo userInfo) {
		if ((customer != null && !("Default Client".equals(customer))) || diagServer != null || probegroup != null) {
			throw new IllegalArgumentException();
		}
		return getPrivilegeMask(userInfo.getUsername());
	}

	@Override
	public String getPrivilegesString(String user) {
		int mask = getPrivilegeMask(user);
		return SessionData.getPrivilegeStringFromMask(mask);
	}

	@Override
	public int getPrivilegeMask(String user) {
		int mask = localPasswords.getPrivilegeMask(user);
		SimplePermissionsManager pm = getPermissionsManager();
		if (pm != localPasswords) {
			int serverMask = pm.getPrivilegeMask(user);
			// local privileges are combined with those granted by the server
			mask |= serverMask;
		}
		return mask;
	}

	/**
	 * As in the adapter, none of the scoped permission administration operations are supported
	 * here; each throws UnsupportedOperationException.
	 */
	public void setLocalPermission(String user, String permissions,
			String customerName) {
		throw new UnsupportedOperationException();
	}

	public void deleteUser(String user, String customerName) {
		throw new UnsupportedOperationException();
	}

	public String getProperties(String server, String customer, String probegroup) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void storeProperties(String server, String customer, String probegroup, String properties) throws IOException {
		throw new UnsupportedOperationException();
	}

	public String[] getAllServers(String customerName) {
		throw new UnsupportedOperationException();
	}

	public String[] getAllProbeGroupsInServer(String customerName, String serverName) {
		throw new UnsupportedOperationException();
	}

	public String[] getPrincipals(String customerName, String probeGroup, String serverName) {
		throw new UnsupportedOperationException();
	}

}
