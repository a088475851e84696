/*
 * Detects which application server lives in a directory and hands each of its startup scripts or
 * config files to a modifier that installs the probe. deploy() calls the is* detectors in a fixed
 * order (Tomcat, JBoss/WildFly, WebSphere, WebLogic); the first that returns true has already
 * stored the matching ASVendor in serverVendor, which later steps use for script extensions and
 * messages. Each found file becomes an ApplicationServerModifier; if none is found and upward
 * search is enabled, the home moves to its parent and detection repeats. The results of the
 * modifiers' update() calls are collected in serversModified and returned. main() drives this from
 * the command line and logs each result.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.resource.ResourceManager;
import com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.ProcessTomcatRegistryAccessor;
import com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatRegistryModifier;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProbeDeployer {

	/**
	 * Directory examined by the detectors; deploy may replace it with its parent through reset
	 * while searching upward.
	 */
	File serverHome;

	/**
	 * Each constant carries the script extension for Windows and for other systems; Unknown has
	 * empty extensions and is the state before any detection.
	 */
	public static enum ASVendor {
		Tomcat(".bat", ".sh"), JBoss(".bat", ".sh"), WildFly(".bat", ".sh"), WebLogic(
				".cmd", ".sh"), WebSphere(".bat", ".sh"), Unknown("", "");

		private final String unixExtension, windowsExtension;

		/**
		 * Enum constants are single shared instances, so a version set here is seen by every
		 * ProbeDeployer in the JVM.
		 */
		private String version = null;

		/**
		 * Arguments are Windows first, so Tomcat(".bat", ".sh") yields .bat on Windows and .sh
		 * elsewhere.
		 */
		ASVendor(String windowsExtension, String unixExtension) {
			this.windowsExtension = windowsExtension;
			this.unixExtension = unixExtension;
		}

		/**
		 * Chosen on each call from SetupUtilities.isWindows(); for WebLogic this gives .cmd on
		 * Windows, so the script looked for is bin/startWebLogic.cmd.
		 */
		public String getExtension() {
			if (SetupUtilities.isWindows()) {
				return windowsExtension;
			} else {
				return unixExtension;
			}
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getVersion() {
			return version;
		}

	}

	/**
	 * Set as a side effect by whichever is* detector last returned true; read by deploy to pick
	 * the catalina/run/standalone/domain extension and by getSpecificPerASMessages.
	 */
	ASVendor serverVendor = ASVendor.Unknown;
	/**
	 * Only ever appended to, so repeated deploy calls on one instance return the same list with
	 * results accumulated across calls.
	 */
	ArrayList<ApplicationServerDeploymentStatus> serversModified = new ArrayList<ApplicationServerDeploymentStatus>();
	private IResourceManager resourceManager = null;

	/**
	 * When true, deploy climbs parent directories until a detector yields at least one file to
	 * modify or the root is passed.
	 */
	boolean searchForValidServerHome = false;

	/**
	 * Set only by updateJavaPolicyFile: true after the grant block was appended, false when the
	 * file is missing, unwritable or an IOException occurs.
	 */
	private boolean isWASAutoSSLSucceed = false;
	/**
	 * True when the policy file already has exactly two matching lines; then no grant is appended.
	 */
	private boolean isWASSSLAlreadyConfigured = false;
	/**
	 * Matched as a plain substring, not as a pattern, so the asterisk must appear literally in the
	 * policy line.
	 */
	private static final String HP_SaaS_URL = "*.saas.hpe.com";


	public ProbeDeployer(File serverHome) {
		this(serverHome, null);
	}

	/**
	 * When no resource manager is given, one is built from the JVM's user.language and
	 * user.country properties, defaulting to en and US.
	 */
	public ProbeDeployer(File serverHome, IResourceManager resourceManager) {
		this.serverHome = serverHome;
		this.resourceManager = resourceManager;
		if (resourceManager == null) {
			String currentLocale = System.getProperty("user.language", "en");
			String currentCountry = System.getProperty("user.country", "US");
			this.resourceManager = ResourceManager.getResourceManager(
					"com.melsaro.opal.javaprobe.setupModule.resource",
					"Resource", new Locale(currentLocale, currentCountry));
		}
	}

	/**
	 * @param serverHome
	 * @param resourceManager
	 * @param searchForValidServerHome if true, parent directories are searched
	 *        until an application server home is found
	 */
	public ProbeDeployer(File serverHome, IResourceManager resourceManager, boolean searchForValidServerHome) {
		this(serverHome, resourceManager);
		this.searchForValidServerHome = searchForValidServerHome;
	}	

	/**
	 * Clears the detected vendor so a detection on the previous home cannot carry over;
	 * serversModified is left as is.
	 */
	public void reset(File serverHome) {
		serverVendor = ASVendor.Unknown;
		this.serverHome = serverHome;
	}

	public ArrayList<ApplicationServerDeploymentStatus> deploy() {
		try {
			// Failures here are printed and ignored, so deployment proceeds even if the agent
			// locations could not be set.
			SetupModuleLocations.setJavaAgentLocations(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<ApplicationServerModifier> smArray = new ArrayList<ApplicationServerModifier>();

		File parentServerHome = null;

		SetupUtilities
				.writeLineToConsole(resourceManager
						.getString("auto.deploy.welcome"));

		// Each pass runs the detectors on the current home. Example with upward search: starting
		// at /opt/tomcat/webapps no detector matches, so the home becomes /opt/tomcat, where
		// bin/catalina.sh is found and the loop ends with one modifier.
		do {
			SetupUtilities
					.logMessage(
							resourceManager
									.getString("auto.deploy.module.name"),
							resourceManager
									.getFormattedString(
											"auto.deploy.searching.as.home",
											new String[] { serverHome.getPath() }));

			// Order matters: each isX call sets serverVendor when it returns true, and only the
			// first match in this chain is used.
			if (isTomcat()) {
				ScriptFileModifier sfm = null;
				ApplicationServerModifier asModifier = null;
				/* modify the catalina script file */
				File scriptFile = new File(serverHome + File.separator + "bin"
						+ File.separator + "catalina"
						+ serverVendor.getExtension());

				// The script may be absent when Tomcat was detected on Windows only through
				// bin/tomcat-juli.jar; sfm is then passed on as null.
				if (scriptFile.exists()) {
					sfm = new TomcatScriptModifier(scriptFile, serverHome,
							resourceManager);
				}

				if (SetupUtilities.isWindows()) {
					RegistryModifier rm = null;

					// If building the registry modifier throws, the Tomcat home is still handled
					// through its script alone, and the error text is logged.
					try {
						rm = new TomcatRegistryModifier(
								new ProcessTomcatRegistryAccessor(), serverHome);
						asModifier = new ApplicationServerModifier(
								resourceManager, sfm, rm);
					} catch (Exception e) {
						asModifier = new ApplicationServerModifier(
								resourceManager, sfm);
						SetupUtilities
								.logMessage(
										resourceManager
												.getString("auto.deploy.module.name"),
										resourceManager
												.getFormattedString(
														"auto.deploy.registry.create.fail",
														new String[] { e
																.toString() }));
					}
				} else {
					asModifier = new ApplicationServerModifier(resourceManager,
							sfm);
				}

				smArray.add(asModifier);
			} else if (isJBossOrWildFly()) {
				// JBoss uses bin/run with no existence check, while WildFly handles the standalone
				// and domain scripts separately, each only when the file exists.
				if (serverVendor == ASVendor.JBoss) {
					/* modify the run script file */
					File scriptFile = new File(serverHome + File.separator
							+ "bin" + File.separator + "run"
							+ serverVendor.getExtension());

					ScriptFileModifier sfm = new JBossScriptModifier(
							scriptFile, serverHome, resourceManager);
					smArray.add(new ApplicationServerModifier(resourceManager,
							sfm));
				} else {
					/* modify the standalone and domain script files, if present */

					File scriptFile = new File(serverHome + File.separator
							+ "bin" + File.separator + "standalone"
							+ serverVendor.getExtension());
					if (scriptFile.exists()) {
						// Both WildFly scripts are marked as major version 7 for the JBoss
						// modifier.
						ScriptFileModifier sfm = new JBossScriptModifier(
								scriptFile, serverHome, resourceManager);
						((JBossScriptModifier) sfm).setJbossMajorVersion(7);
						smArray.add(new ApplicationServerModifier(
								resourceManager, sfm));
					}

					scriptFile = new File(serverHome + File.separator + "bin"
							+ File.separator + "domain"
							+ serverVendor.getExtension());
					if (scriptFile.exists()) {
						ScriptFileModifier sfm = new JBossScriptModifier(
								scriptFile, serverHome, resourceManager);
						((JBossScriptModifier) sfm).setJbossMajorVersion(7);
						smArray.add(new ApplicationServerModifier(
								resourceManager, sfm));
					}
				}
			} else if (isWebSphere()) {
				
				// One modifier per server.xml found under the profiles tree; finding no server.xml
				// means no modifiers, which is treated as not found below.
				List<File> wasServerFiles = findWASServerFiles();
				
				for (File serverFile : wasServerFiles) {
					WebSphereFileModifier wasFileModifier = new WebSphereFileModifier(
							serverFile, serverHome, resourceManager);
					smArray.add(new ApplicationServerModifier(resourceManager,
							wasFileModifier));
				}
				
			} else if (isWebLogic()) {

				// One modifier per domain start script listed in domain-registry.xml.
				List<File> weblogicServerFiles = findWebLogicStartFiles();

				for (File startFile : weblogicServerFiles) {
					WebLogicScriptModifier weblogicFileModifier = new WebLogicScriptModifier(
							startFile, serverHome, resourceManager);
					smArray.add(new ApplicationServerModifier(resourceManager,
							weblogicFileModifier));
				}
			}
			// A vendor that was detected but gave no files to modify also triggers the upward
			// search; reset then sets serverVendor back to Unknown.
			if (searchForValidServerHome && smArray.size() == 0) {
				SetupUtilities
						.logMessage(
								resourceManager
										.getString("auto.deploy.module.name"),
								resourceManager
										.getString("auto.deploy.searching.as.home.continue"));
				// getParentFile returns null at the file-system root; reset then stores null and
				// the loop condition ends the search before serverHome is used again.
				parentServerHome = serverHome.getParentFile();
				reset(parentServerHome);
			}

		} while (searchForValidServerHome && smArray.size() == 0
				&& parentServerHome != null);

		// Returns serversModified unchanged, so on a first call the caller gets an empty list.
		if (smArray.size() == 0) {
			SetupUtilities
					.logMessage(
							resourceManager
									.getString("auto.deploy.module.name"),
							resourceManager
									.getString("auto.deploy.searching.as.home.notfound"));
			SetupUtilities
					.writeTextToConsole(resourceManager
							.getString("auto.deploy.as.home.failure"));
			return serversModified;
		}

		SetupUtilities
				.logMessage(
						resourceManager.getString("auto.deploy.module.name"),
						resourceManager
								.getFormattedString(
										"auto.deploy.searching.as.home.found",
										new String[] { serverVendor.name() }));

		SetupUtilities
				.writeTextToConsole(resourceManager
						.getFormattedString(
								"auto.deploy.as.home.success", new String[] {
										serverVendor.name(),
										serverHome.getAbsolutePath() + "\n" }));

		// Modifiers are applied in discovery order, for WildFly standalone before domain, and each
		// update result is kept.
		for (ApplicationServerModifier asm : smArray) {
			ApplicationServerDeploymentStatus deploymentStatus = asm.update();
			serversModified.add(deploymentStatus);
		}
		return serversModified;
	}

	/***
	 * Counts the lines of the java.policy file that mention the agent home path
	 * or the SaaS host; the file counts as already configured when exactly two
	 * such lines are found.
	 * @param javaPolicyFile - java policy file to search 
	 * @param diagAgentHomePath - agent home path to search for
	 * @throws IOException
	 */
	private void CheckIfJavaPolicyFileIsUpdated(File javaPolicyFile, String diagAgentHomePath) throws IOException {
		// A line containing both the path and the host is counted once.
		int matchingLines = 0;

		Scanner scanner = new Scanner(javaPolicyFile);
		while (scanner.hasNextLine()) {
			String currentLine = scanner.nextLine();
			/*
			 * OR condition - a line counts if it contains either entry
			 * (diagAgentHomePath / HP_SaaS_URL).
			 */
			if (currentLine.contains(diagAgentHomePath) || currentLine.contains((HP_SaaS_URL)))
				matchingLines++;
		}

		
		// Example: one grant line holding the agent path plus one line holding the SaaS host gives
		// 2, so configured; a third matching line gives 3 and counts as not configured.
		isWASSSLAlreadyConfigured = (matchingLines == 2); 
	}

	/**
	 * Appends a grant of all permissions for the agent's probe-jmx.jar to the
	 * server's java.policy file, unless it is already configured.
	 */
	private void updateJavaPolicyFile() {
		// Path is relative to serverHome: <home>/java/jre/lib/security/java.policy.
		File javaPolicyFile = new File(serverHome + File.separator + "java"
				+ File.separator + "jre" + File.separator + "lib" 
				+ File.separator + "security" + File.separator + "java.policy");

		if (javaPolicyFile.exists() && javaPolicyFile.canWrite()) {
			// append grant permissions to java.policy file
			try {

				// Builds a codeBase path with forward slashes and a leading slash: C:\diag becomes
				// /C:/diag, while /opt/diag first becomes //opt/diag and the next line collapses
				// it to /opt/diag.
				String diagAgentHomePath = "/"
						+ SetupModuleLocations.getDiagnosticsAgentHome()
								.replace('\\', '/');
				diagAgentHomePath = diagAgentHomePath.replace("//", "/");

				CheckIfJavaPolicyFileIsUpdated(javaPolicyFile, diagAgentHomePath);
				// When already configured nothing is written and isWASAutoSSLSucceed keeps its
				// previous value.
				if (isWASSSLAlreadyConfigured == false) {

					// The true argument opens the file in append mode, so existing policy entries
					// stay and the grant goes at the end.
					FileWriter fw = new FileWriter(javaPolicyFile, true);
					// The grant covers only lib/probe-jmx.jar under the agent home, e.g.
					// file:/opt/diag/lib/probe-jmx.jar.
					diagAgentHomePath += "/lib/probe-jmx.jar";

					fw.write("\n\n");
					fw.write("grant codeBase \"file:" + diagAgentHomePath
							+ "\" {\n");
					fw.write("\tpermission java.security.AllPermission;\n");
					fw.write("};");
					fw.close();

					isWASAutoSSLSucceed = true;
					SetupUtilities
							.logMessage(
									resourceManager
											.getString("auto.deploy.module.name"),
									resourceManager
											.getString("auto.deploy.websphere.autoSSL.succeed"));
				}
			} catch (IOException ioe) {
				isWASAutoSSLSucceed = false;
				SetupUtilities
						.logMessage(
								resourceManager
										.getString("auto.deploy.module.name"),
								resourceManager
										.getString("auto.deploy.websphere.autoSSL.failed"));
			}
		} else {
			isWASAutoSSLSucceed = false;
			SetupUtilities
					.logMessage(
							resourceManager
									.getString("auto.deploy.module.name"),
							resourceManager
									.getString("auto.deploy.websphere.autoSSL.failed"));
		}

	}
	
	/**
	 * Reads serverVendor, so it belongs after deploy; while the vendor is still Unknown the result
	 * is an empty string.
	 */
	public String getSpecificPerASMessages() {
		String text = "";
		switch (serverVendor) {
		case WebSphere: {
			// Side effect on a static flag of SetupModule, set whenever the vendor is WebSphere.
			SetupModule.dropConnectivityVerification = true;
			text = resourceManager.getFormattedString(
					"auto.deploy.websphere.autoSSL.failed",
					new String[] { SetupUtilities
							.getDocumentationMainUrl() });
			// The policy-file hint is appended only when this instance wrote the grant itself in
			// updateJavaPolicyFile.
			if (!isWASSSLAlreadyConfigured && isWASAutoSSLSucceed) {
				text = text + resourceManager.getFormattedString(
						"auto.deploy.script.success.console", new String[] {
								File.separator + "java" 
										+ File.separator + "jre" 
										+ File.separator + "lib"
										+ File.separator + "security" 
										+ File.separator + "java.policy" });
			}
			break;
		}
		case WebLogic: {
			text = resourceManager
					.getString("auto.deploy.weblogic.message");
			break;
		}
		default:
			;
		}
		return text;
	}

	/**
	 * Returns an empty list when serverHome has no profiles directory.
	 */
	private List<File> findWASServerFiles() {
		File serverFile;
		File profilesDir = new File(serverHome.getPath() + File.separator
				+ "profiles");

		// Are there any "profiles"?
		if (!profilesDir.isDirectory()) {
			return Collections.emptyList();
		}

		// Walk profiles/*/config/cells/*/nodes/*/servers/*
		List<File> profiles = getSubDirs(serverHome, "profiles");
		List<File> cells = new ArrayList<File>();

		for (File profileDir : profiles) {
			cells.addAll(getSubDirs(new File(profileDir.getPath()
					+ File.separator + "config"), "cells"));
		}

		List<File> nodes = new ArrayList<File>();
		for (File cellDir : cells) {
			nodes.addAll(getSubDirs(cellDir, "nodes"));
		}

		List<File> servers = new ArrayList<File>();
		for (File nodesDir : nodes) {
			servers.addAll(getSubDirs(nodesDir, "servers"));
		}

		ArrayList<File> wasServerFiles = new ArrayList<File>();
		for (File serversDir : servers) {
			// For each server entry add XML file for any existing server.xml
			// files
			serverFile = new File(serversDir, "server.xml");
			if (serverFile.exists()) {
				wasServerFiles.add(serverFile);
			}
		}
		return wasServerFiles;
	}

	/*
	 * Finds the startWebLogic script of every domain listed in the WebLogic
	 * domain registry file, if there is one
	 */

	private List<File> findWebLogicStartFiles() {
		// Stays null when there is no registry file or parsing fails; deploy only calls this after
		// isWebLogic has parsed the same file.
		List<File> domainFiles = null;

		// Check if domain-registry file exists
		File registryFile = new File(serverHome.getPath() + File.separator
				+ "domain-registry.xml");

		if (registryFile.exists()) {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();

			try {
				// External general and parameter entities are turned off before the builder is
				// created, so parsing the registry does not fetch outside entities.
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document domainRegistryDoc = builder.parse(registryFile);
				final XPath xPath = XPathFactory.newInstance().newXPath();

				// Selects the location attribute of every domain element, unlike isWebLogic, which
				// looks only at the first.
				String domainXPath = "//domain-registry/domain/@location";

				try {
					NodeList domainNodes = (NodeList) xPath.compile(
							domainXPath).evaluate(domainRegistryDoc,
							XPathConstants.NODESET);

					domainFiles = new ArrayList<File>();
					for (int i = 0; i < domainNodes.getLength(); i++) {
						String domainLocation = domainNodes.item(i)
								.getNodeValue();
						// registryFile is reused for each candidate script,
						// <location>/bin/startWebLogic plus .cmd or .sh; domains without that
						// script are skipped.
						registryFile = new File(domainLocation
								+ File.separator + "bin" + File.separator
								+ "startWebLogic"
								+ ASVendor.WebLogic.getExtension());

						if (registryFile.exists()) {
							domainFiles.add(registryFile);
						}
					}
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return domainFiles;
	}

	/**
	 * Lists the directories contained in parentDir/subDirName.
	 * 
	 * @param parentDir
	 * @param subDirName
	 * @return the subdirectories, or an empty list if there are none
	 */
	private List<File> getSubDirs(File parentDir, String subDirName) {
		// listFiles returns null when the path is not a directory or cannot be read, hence the
		// empty-list fallback.
		File[] subDirs = new File(parentDir, subDirName)
				.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return file.isDirectory();
					}
				});

		if (subDirs == null) {
			return Collections.emptyList();
		}

		// Arrays.asList gives a fixed-size view of the array, so callers copy before adding, as
		// findWASServerFiles does with addAll.
		return Arrays.asList(subDirs);
	}

	/**
	 * Detection depends only on the first domain in domain-registry.xml having a start script;
	 * parse or XPath errors are printed and give false.
	 */
	public boolean isWebLogic() {
		if (!serverHome.isDirectory()) {
			return false;
		}

		// Check if domain-registry file exists
		File registryFile = new File(serverHome.getPath() + File.separator
				+ "domain-registry.xml");

		if (registryFile.exists()) {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();

			try {
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document domainRegistryDoc = builder.parse(registryFile);
				final XPath xPath = XPathFactory.newInstance().newXPath();

				String domainLocationXPath = "//domain-registry/domain[1]/@location";

				try {
					String domainLocation = xPath.compile(domainLocationXPath)
							.evaluate(domainRegistryDoc);
					registryFile = new File(domainLocation + File.separator
							+ "bin" + File.separator + "startWebLogic"
							+ ASVendor.WebLogic.getExtension());

					if (registryFile.exists()) {
						serverVendor = ASVendor.WebLogic;
						return true;
					}
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Needs both bin/wasprofile with the platform extension and a profiles entry; here profiles
	 * only has to exist, while findWASServerFiles later requires it to be a directory.
	 */
	public boolean isWebSphere() {
		if (!serverHome.isDirectory()) {
			return false;
		}

		// A WebSphere home has a bin/wasprofile script and a "profiles"
		// directory.
		File wasProfileFile = new File(serverHome.getPath() + File.separator
				+ "bin" + File.separator + "wasprofile"
				+ ASVendor.WebSphere.getExtension());
		if (wasProfileFile.exists()) {
			File profilesDir = new File(serverHome.getPath() + File.separator
					+ "profiles");

			if (profilesDir.exists()) {
				serverVendor = ASVendor.WebSphere;
				return true;
			}
		}
		return false;
	}

	public boolean isTomcat() {
		if (!serverHome.isDirectory()) {
			return false;
		}

		// Looks for bin/catalina.bat on Windows or bin/catalina.sh elsewhere; the JBoss constant
		// has the same extension pair as Tomcat.
		File scriptFile = new File(serverHome.getPath() + File.separator
				+ "bin" + File.separator + "catalina"
				+ ASVendor.JBoss.getExtension());

		if (scriptFile.exists()) {
			serverVendor = ASVendor.Tomcat;
			return true;
		}

		// Windows fallback for homes without catalina.bat: bin/tomcat-juli.jar alone is enough, so
		// deploy may then have no script file to modify.
		if (SetupUtilities.isWindows()) {
			scriptFile = new File(serverHome.getPath() + File.separator + "bin"
					+ File.separator + "tomcat-juli.jar");

			if (scriptFile.exists()) {
				serverVendor = ASVendor.Tomcat;
				return true;
			}
		}
		return false;
	}

	public boolean isJBossOrWildFly() {
		File jbossModulesDir, jbossLayeredModulesDir;

		boolean ret = false;

		if (!serverHome.isDirectory()) {
			return false;
		}

		// A flat or layered modules layout containing org/jboss means WildFly; this check wins
		// over the lib scan.
		jbossModulesDir = new File(serverHome.getPath() + File.separator
				+ "modules" + File.separator + "org" + File.separator
				+ "jboss");
		jbossLayeredModulesDir = new File(serverHome.getPath() + File.separator
				+ "modules" + File.separator + "system" + File.separator
				+ "layers" + File.separator + "base" + File.separator + "org"
				+ File.separator + "jboss");

		// JBoss modules in either the flat or the layered modules layout
		// mean WildFly; otherwise look for jboss-*.jar in lib.
		if (jbossModulesDir.exists() || jbossLayeredModulesDir.exists()) {
			serverVendor = ASVendor.WildFly;
			ret = true;
		} else {
			File libDir = new File(serverHome.getPath() + File.separator
					+ "lib");
			// list() gives null when lib is missing or unreadable.
			String[] files = libDir.list();

			if (files == null || files.length == 0) {
				return false;
			}

			for (String fileName : files) {
				// matches needs the whole name to fit: jboss-system.jar matches, while jboss.jar
				// and jboss-jar do not, since .+ needs at least one character between jboss- and
				// jar.
				if (fileName.matches("jboss-.+jar")) {
					serverVendor = ASVendor.JBoss;
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	public File getServerHome() {
		return serverHome;
	}

	/**
	 * Unlike reset, leaves serverVendor unchanged.
	 */
	public void setServerHome(File serverHome) {
		this.serverHome = serverHome;
	}

	public static void main(String[] args) {

		String currentLocale = System.getProperty("user.language", "en");
		String currentCountry = System.getProperty("user.country", "US");
		IResourceManager resourceManager = ResourceManager
				.getResourceManager(
						"com.melsaro.opal.javaprobe.setupModule.resource",
						"Resource",
						new Locale(currentLocale, currentCountry));

		SetupUtilities.setGlobalLog("./setupModule.log");
		SetupUtilities.setVerboseLogging(true);
		SetupUtilities.logMessage(
				resourceManager.getString("auto.deploy.module.name"),
				resourceManager.getString("auto.deploy.start"));

		String probeName = null;
		File home = null;

		// Stackato mode is on when the Stackato system property is true or the STACKATO_APP_ROOT
		// environment variable exists; the home is then two directories above the working
		// directory and no argument is needed.
		boolean isStackato = System.getProperty ("Stackato","false").equalsIgnoreCase("true");
		String stackatoAppRoot = System.getenv("STACKATO_APP_ROOT"); 
		if (stackatoAppRoot != null)
			isStackato = true;

		if (isStackato) {
			home = new File ("../..");
			probeName = "stackato";
		} else {
			// Outside Stackato the server home argument is required; the optional second argument
			// becomes probeName.
			if (args.length < 1) {
				System.out
						.println("Usage: java -Dcom.hp.javaagent.diagnostics.home=diag-probe-home ProbeDeployer /your/app/server/home ProbeName");
				System.exit(1); 
			}
			home = new File(args[0]);

			if (args.length > 1)
				probeName = args[1];
		}

		// Upward search is off here, so only the given home is examined.
		ProbeDeployer pd = new ProbeDeployer(home, resourceManager);
		ArrayList<ApplicationServerDeploymentStatus> statuses = pd.deploy();

		for (ApplicationServerDeploymentStatus sds : statuses) {
			// A failed status logs only the home path; a successful one logs each succeeded and
			// failed service, using the noscript messages when the status has no script file.
			if (!sds.isDeploymentSuccessful()) {
				SetupUtilities
						.logMessage(
								resourceManager
										.getString("auto.deploy.module.name"),
								resourceManager
										.getFormattedString(
												"auto.deploy.fail",
												new String[] { pd
														.getServerHome()
														.getAbsolutePath() }));
			} else {
				for (String serviceName : sds.getServicesDeploySucceeded()) {
					String msg = (sds.scriptFile == null) ? resourceManager
							.getFormattedString(
									"auto.deploy.registry.noscript.success",
									new String[] { serviceName })
							: resourceManager
									.getFormattedString(
											"auto.deploy.registry.success",
											new String[] { serviceName,
													sds.scriptFile.getPath() });

					SetupUtilities.logMessage(resourceManager
							.getString("auto.deploy.module.name"), msg);
				}

				for (String serviceName : sds.getServicesDeployFailed()) {
					String msg = (sds.scriptFile == null) ? resourceManager
							.getFormattedString(
									"auto.deploy.registry.noscript.failed",
									new String[] { serviceName })
							: resourceManager
									.getFormattedString(
											"auto.deploy.registry.failed",
											new String[] { serviceName,
													sds.scriptFile.getPath() });

					SetupUtilities.logMessage(resourceManager
							.getString("auto.deploy.module.name"), msg);
				}
			}
		}
	}
}
