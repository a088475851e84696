/*
 * Builds screens from XML definitions and caches them by target. The screens come either from the
 * bundled default definitions listed below or from screen data supplied by the server. Each screen
 * is put together in a short-lived container: the target, the screen and view classes, the
 * properties and the feature elements are registered, the container is started, and the screen
 * instance is taken out. createScreens builds the default screens first. While it does, it records
 * the XML of their embedded features, so that user screens can pull those features in by refid.
 * Registered screens share one listener, which queues rename and delete requests to the server;
 * the request listeners update the target and alias maps only on success.
 */
package com.melsaro.diagnostics.client.screen;

import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.datasource.DataHandle;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.DeleteScreenDataHandle;
import com.melsaro.diagnostics.client.datasource.RenameScreenDataHandle;
import com.melsaro.diagnostics.client.datasource.UploadScreenDataHandle;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.view.AbstractScreenView;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.xml.ConfigReader;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.ScreenData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.TypeSafePicoContainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates screen instances based on meta data.  Caches new screens, and
 * will reuse the same screen for a given target.
 */
public class ScreenFactory implements SolutionElement {
	/**
	 * Caps the passes made by createDefaultScreens and createScreens. Each pass retries only the
	 * screens still pending. A screen that references a screen later in iteration order fails its
	 * reference check in pass 1 and succeeds in pass 2, once the referenced screen has been
	 * registered.
	 */
	private static final short MAX_CREATE_ATTEMPTS = 3; //after three times, not even try to create the remaining screens
	/**
	 * Icon property given to every screen built by createEmptyScreen, in place of an icon read
	 * from XML.
	 */
	private final static String USER_ICON_KEY = "Screen_User.png";

	/**
	 * Bound on liveScreens. With 2, fetching a third distinct screen flushes the least recently
	 * fetched one.
	 */
	private final static int MAX_LIVE_SCREENS = 2;

	/**
	 * Default screen targets mapped to their bundled XML resources. It is static, so every factory
	 * instance reads the same table. Insertion order is kept, and createDefaultScreens copies it
	 * and iterates in that order, so earlier entries are built first within each pass.
	 */
	private static final Map<Target, String> targetToXmlLocationMap = new LinkedHashMap<Target, String>();

	static {
		// Paths start with a slash, so Class.getResourceAsStream resolves them from the classpath
		// root rather than from this class's package.
		targetToXmlLocationMap.put(Target.HOSTS_SCREEN, "/com/melsaro/diagnostics/client/xml/Hosts.xml");
		targetToXmlLocationMap.put(Target.LAYERS_SCREEN, "/com/melsaro/diagnostics/client/xml/Layers.xml");
		targetToXmlLocationMap.put(Target.LOAD_SCREEN, "/com/melsaro/diagnostics/client/xml/Load.xml");
		targetToXmlLocationMap.put(Target.PORTLETS_SCREEN, "/com/melsaro/diagnostics/client/xml/Portlets.xml");
		targetToXmlLocationMap.put(Target.PORTLETS_BREAKDOWN_SCREEN, "/com/melsaro/diagnostics/client/xml/PortletsBreakdown.xml");
		targetToXmlLocationMap.put(Target.VERSIONS_SCREEN, "/com/melsaro/diagnostics/client/xml/Versions.xml");
		targetToXmlLocationMap.put(Target.ORACLE_HEAT_CHART_SCREEN, "/com/melsaro/diagnostics/client/xml/OracleHeatChart.xml");
		targetToXmlLocationMap.put(Target.ORACLE_WAIT_SCREEN, "/com/melsaro/diagnostics/client/xml/Oracle_WaitTime.xml");
		targetToXmlLocationMap.put(Target.ORACLE_WAIT_GLOBAL_SCREEN, "/com/melsaro/diagnostics/client/xml/Oracle_WaitTime_Global.xml");
		targetToXmlLocationMap.put(Target.LIFE_CYCLE_METHODS_SCREEN, "/com/melsaro/diagnostics/client/xml/LifeCycleMethods.xml");
		targetToXmlLocationMap.put(Target.LIFE_CYCLE_METHODS_LOAD_SCREEN, "/com/melsaro/diagnostics/client/xml/LifeCycleMethodsWithLoad.xml");
		targetToXmlLocationMap.put(Target.SERVER_REQUESTS_SCREEN, "/com/melsaro/diagnostics/client/xml/ServerRequests.xml");
		targetToXmlLocationMap.put(Target.SERVER_REQUESTS_BREAKDOWN_SCREEN, "/com/melsaro/diagnostics/client/xml/ServerRequestsBreakdown.xml");
		targetToXmlLocationMap.put(Target.SQL_SCREEN, "/com/melsaro/diagnostics/client/xml/SQL.xml");
		targetToXmlLocationMap.put(Target.TRANSACTIONS_SCREEN, "/com/melsaro/diagnostics/client/xml/Transactions.xml");
		targetToXmlLocationMap.put(Target.VIRTUAL_MACHINES_SCREEN, "/com/melsaro/diagnostics/client/xml/VirtualMachines.xml");
		targetToXmlLocationMap.put(Target.PROBE_GROUPS_SCREEN, "/com/melsaro/diagnostics/client/xml/ProbeGroups.xml");
		targetToXmlLocationMap.put(Target.HEAT_CHART_SCREEN, "/com/melsaro/diagnostics/client/xml/HeatChart.xml");
		targetToXmlLocationMap.put(Target.PROFILE_SCREEN, "/com/melsaro/diagnostics/client/xml/InstanceProfile.xml");
		targetToXmlLocationMap.put(Target.SAP_R3_PROBES_SCREEN, "/com/melsaro/diagnostics/client/xml/SAP_R3_Probes.xml");
		targetToXmlLocationMap.put(Target.SAP_R3_SERVER_REQUESTS_SCREEN, "/com/melsaro/diagnostics/client/xml/SAP_R3_ServerRequests.xml");
		targetToXmlLocationMap.put(Target.SAP_NETWEAVER_ACTIVE_THREADS_SCREEN, "/com/melsaro/diagnostics/client/xml/SAP_NetWeaver_ActiveThreads.xml");
		targetToXmlLocationMap.put(Target.SAP_NETWEAVER_REQUESTS_SCREEN, "/com/melsaro/diagnostics/client/xml/SAP_NetWeaver_Requests.xml");
		targetToXmlLocationMap.put(Target.ORACLE_PROBES_SCREEN, "/com/melsaro/diagnostics/client/xml/Oracle_Probes.xml");

		// BEA - stuff
		targetToXmlLocationMap.put(Target.BEA_EJB_POOL_SCREEN, "/com/melsaro/diagnostics/client/xml/BEA - wls_ejb_pool_resource_contention.xml");
		targetToXmlLocationMap.put(Target.BEA_JDBC_RESOURCES_SCREEN, "/com/melsaro/diagnostics/client/xml/BEA - wls_jdbc_resource_contention.xml");
		targetToXmlLocationMap.put(Target.BEA_JDBC_THROUGHPUT_SCREEN, "/com/melsaro/diagnostics/client/xml/BEA - wls_jdbc_throughput.xml");
		targetToXmlLocationMap.put(Target.BEA_THREADS_SCREEN, "/com/melsaro/diagnostics/client/xml/BEA - wls_threads.xml");
        // IBM - stuff
		targetToXmlLocationMap.put(Target.IBM_JDBC_RESOURCES_SCREEN, "/com/melsaro/diagnostics/client/xml/IBM - was_jdbc_resource_contention.xml");
		targetToXmlLocationMap.put(Target.IBM_JDBC_THROUGHPUT_SCREEN, "/com/melsaro/diagnostics/client/xml/IBM - was_jdbc_throughput.xml");
		targetToXmlLocationMap.put(Target.IBM_SESSIONS_SCREEN, "/com/melsaro/diagnostics/client/xml/IBM - was_session_management.xml");
		targetToXmlLocationMap.put(Target.IBM_THREADS_SCREEN, "/com/melsaro/diagnostics/client/xml/IBM - was_threads.xml");
		targetToXmlLocationMap.put(Target.IBM_MQ_CONNECTIONS, "/com/melsaro/diagnostics/client/xml/IBM - was_mq_jms_conn_stats.xml");
		targetToXmlLocationMap.put(Target.IBM_MQ_QUEUES, "/com/melsaro/diagnostics/client/xml/IBM - was_mq_jms_queue_stats.xml");
		targetToXmlLocationMap.put(Target.IBM_MQ_MDB, "/com/melsaro/diagnostics/client/xml/IBM - was_mq_mdb_stats.xml");

		// CICS - stuff
		targetToXmlLocationMap.put(Target.CICS_SUMMARY, "/com/melsaro/diagnostics/client/xml/CICS - Summary.xml");
		targetToXmlLocationMap.put(Target.CICS_LOAD_SCREEN, "/com/melsaro/diagnostics/client/xml/CICS - Load.xml");
		targetToXmlLocationMap.put(Target.CICS_J2C_WAIT_TIME_SCREEN, "/com/melsaro/diagnostics/client/xml/CICS - J2C Wait Time.xml");
		targetToXmlLocationMap.put(Target.CICS_J2C_USAGE_TIME_SCREEN, "/com/melsaro/diagnostics/client/xml/CICS - J2C Usage Time.xml");
		targetToXmlLocationMap.put(Target.CICS_J2C_CONNECTIONS_AND_FAULTS_SCREEN, "/com/melsaro/diagnostics/client/xml/CICS - J2C Connections and Faults.xml");
		targetToXmlLocationMap.put(Target.CICS_J2C_CONNECTION_POOL_SCREEN, "/com/melsaro/diagnostics/client/xml/CICS - J2C Connection Pool.xml");

	// Web Services
		targetToXmlLocationMap.put(Target.WEB_SERVICES_SCREEN, "/com/melsaro/diagnostics/client/xml/WebServices.xml");
		targetToXmlLocationMap.put(Target.OUTBOUND_WEB_SERVICES_SCREEN, "/com/melsaro/diagnostics/client/xml/OutboundWebServices.xml");

	// Outbound calls and MetaDataManagement screens
		targetToXmlLocationMap.put(Target.OUTBOUND_CALLS_SCREEN, "/com/melsaro/diagnostics/client/xml/OutboundCalls.xml");
		targetToXmlLocationMap.put(Target.METADATA_MANAGEMENT_SCREEN, "/com/melsaro/diagnostics/client/xml/MetaDataManagement.xml");


	// AlertEvents screen
		targetToXmlLocationMap.put(Target.ALERT_EVENTS_SCREEN, "/com/melsaro/diagnostics/client/xml/AlertEvents.xml");

	// AD Summary screens
		targetToXmlLocationMap.put(Target.AD_SUMMARY_SCREEN, "/com/melsaro/diagnostics/client/xml/ADSummary.xml");
		targetToXmlLocationMap.put(Target.AD_SUMMARY_WITH_PORTLETS_SCREEN, "/com/melsaro/diagnostics/client/xml/ADSummaryWithPortlets.xml");

	// AM Summary screens
		targetToXmlLocationMap.put(Target.AM_SUMMARY_SCREEN, "/com/melsaro/diagnostics/client/xml/AMSummary.xml");
		targetToXmlLocationMap.put(Target.AM_SUMMARY_WITH_PORTLETS_SCREEN, "/com/melsaro/diagnostics/client/xml/AMSummaryWithPortlets.xml");
	// default Probe Summary screen
		targetToXmlLocationMap.put(Target.PROBE_SUMMARY_SCREEN, "/com/melsaro/diagnostics/client/xml/ProbeSummary.xml");

	// default Probe Group Summary screen
		targetToXmlLocationMap.put(Target.PROBE_GROUP_SUMMARY_SCREEN, "/com/melsaro/diagnostics/client/xml/ProbeGroupSummary.xml");

	// default SAP R3 Probe Summary screen
		targetToXmlLocationMap.put(Target.SAP_R3_PROBE_SUMMARY_SCREEN, "/com/melsaro/diagnostics/client/xml/SAP_R3_ProbeSummary.xml");

	// default Oracle Summary screen
		targetToXmlLocationMap.put(Target.ORACLE_SUMMARY_SCREEN, "/com/melsaro/diagnostics/client/xml/Oracle_Summary.xml");

	// default Oracle Probe Summary screen
		targetToXmlLocationMap.put(Target.ORACLE_PROBE_SUMMARY_SCREEN, "/com/melsaro/diagnostics/client/xml/Oracle_ProbeSummary.xml");

	// Probe Group Summary With Portlets screen

		targetToXmlLocationMap.put(Target.PROBE_GROUP_SUMMARY_WITH_PORTLETS_SCREEN, "/com/melsaro/diagnostics/client/xml/ProbeGroupSummaryWithPortlets.xml");

	// StandAlone Summary screens

		targetToXmlLocationMap.put(Target.STANDALONE_SUMMARY, "/com/melsaro/diagnostics/client/xml/StandAloneSummary.xml");

		targetToXmlLocationMap.put(Target.STANDALONE_SUMMARY_WITH_PORTLETS_SCREEN,
				"/com/melsaro/diagnostics/client/xml/StandaloneSummaryWithPortlets.xml");

	// SAP R3 Summary screen
		targetToXmlLocationMap.put(Target.SAP_R3_SUMMARY_SCREEN, "/com/melsaro/diagnostics/client/xml/SAP_R3_Summary.xml");

	// SAP Netweaver Summary screen
		targetToXmlLocationMap.put(Target.SAP_NETWEAVER_SUMMARY_SCREEN, "/com/melsaro/diagnostics/client/xml/SAP_NetWeaver_Summary.xml");

	// BEA Summary screen
		targetToXmlLocationMap.put(Target.BEA_SUMMARY, "/com/melsaro/diagnostics/client/xml/BEA - summary.xml");

	// IBM Summary screen
		targetToXmlLocationMap.put(Target.IBM_SUMMARY, "/com/melsaro/diagnostics/client/xml/IBM - summary.xml");
	}


	// maps screen target to screen
	private final Map<Target, Screen> screenTargetToScreen = new HashMap<Target, Screen>();
	// second map - screen alias to screen target
	private final Map<Target, Target> screenAliasToTarget = new HashMap<Target, Target>();

	// screen target to Features XML (only populated while referencedScreenTargets is set)
	private final Map<Target, Set<Element>> screenTargetToFeatureXml = new HashMap<Target, Set<Element>>();
	// which screen targets were referenced by other screens?
	private Set<Target> referencedScreenTargets;

	/**
	 * Parent of every per-screen container, and the source of the SolutionState whose flavor name
	 * is passed into property reading.
	 */
	private final Solution solution;
	private final DataSource dataSource;
	private final SessionData sessionData;
	/**
	 * Loads the server screens; haveScreensBeenRetrieved only reports its completion.
	 */
	private final ScreenRetriever screenRetriever;
	/**
	 * A single listener instance, added by registerScreen to every registered screen.
	 */
	private final Feature.Listener screenListener;
	/**
	 * Queues the upload, rename and delete handles; each handle is created by its
	 * DataHandleCreator only when the interactor processes it.
	 */
	private final ScreenServerInteractor screenServerInteractor;
	/**
	 * Carried into every Target that createScreenFromXML builds, but not into the targets of
	 * createEmptyScreen.
	 */
	private final URL serverURL;
	private final XmlUtil xmlUtil;

	/**
	 * Most recent screen at index 0; it never holds more than MAX_LIVE_SCREENS entries.
	 */
	private final List<Screen> liveScreens = new ArrayList<Screen>(MAX_LIVE_SCREENS);


	public ScreenFactory(ApplicationNavigator appNavigator, DataSource dataSource, SessionData sessionData, XmlUtil xmlUtil) {
        this.solution = appNavigator.getDefaultSolution();
        this.serverURL = appNavigator.getServerURL();
        this.dataSource = dataSource;
        this.sessionData = sessionData;
        this.xmlUtil = xmlUtil;

        // Starts as an empty set, not null, so that building the default screens records both
        // referenced targets and embedded feature XML; createScreens sets it to null afterwards.
        this.referencedScreenTargets = new HashSet<Target>();

        screenServerInteractor = new ScreenServerInteractor(dataSource);
        screenListener = createScreenListener();
        // Created after every other field is assigned, because it is handed this factory.
        screenRetriever = new ScreenRetriever(this, dataSource, sessionData);
    }
    
    public boolean haveScreensBeenRetrieved() {
    	return screenRetriever.isQueryComplete();
    }
    
    
    /**
     * Cache-only lookup: it never builds a screen and never touches liveScreens.
     * getFeatureElements relies on this.
     */
    Screen getScreen(Target screenTarget) {
        return getScreen(screenTarget, null, null, false);
    }


    /**
     * Without a parent feature it returns the cached screen and marks it live. With one, it builds
     * a fresh, unregistered screen from the bundled XML.
     */
    public Screen getScreen(Target screenTarget, Feature parentFeature, NavigationContext navigationContext) {
        return getScreen(screenTarget, parentFeature, navigationContext, true);
    }
    
    /**
     * In cache mode, the lookup is by target first, then through the alias map. An unknown target
     * raises IllegalStateException. In build mode, only targets (or alias targets) in
     * targetToXmlLocationMap can be resolved. An unknown target raises IllegalArgumentException.
     * The built screen is never cached, and it can be null because createScreenFromXML reports
     * build errors by returning null.
     */
    private Screen getScreen(Target screenTarget, Feature parentFeature, NavigationContext navigationContext, boolean manageAsLiveScreen) {
        Screen desired;

        if (null == parentFeature) {
        	desired = screenTargetToScreen.get(screenTarget);
        	if (null == desired) {
        		// first try alias
        		Target aliased = screenAliasToTarget.get(screenTarget);

        		// When the target is not a known alias either, aliased is null, HashMap.get(null)
        		// yields null, and the exception below is thrown.
        		desired = screenTargetToScreen.get(aliased);

        		if (null == desired) {
        			throw new IllegalStateException("Failed to get screen by target: target == " + screenTarget + "; parentFeature == " + parentFeature +
        					 "; navContext == " + navigationContext);
        		}
        	}
        	if(manageAsLiveScreen) {
        		// Only cache-mode hits from the public overload move a screen to the front of the
        		// live list.
        		updateLiveScreens(desired);
        	}
        } else {
        	String xmlLocation = targetToXmlLocationMap.get(screenTarget);

        	if (null == xmlLocation) {
        		// first try by alias
        		Target aliasedTarget = screenAliasToTarget.get(screenTarget);
        		xmlLocation = targetToXmlLocationMap.get(aliasedTarget);

        		if (null == xmlLocation) {
        			throw new IllegalArgumentException("Unable to find XML for target: " + screenTarget + "; parentFeature == " + parentFeature + "; navContext == " + navigationContext);
        		}
        	}

            ScreenData screenDefinition = createScreenDefinition(xmlLocation);
            // failOnError is false, so a missing referenced feature set is logged and skipped
            // instead of aborting the build.
            desired = createScreen(screenDefinition, parentFeature, navigationContext, false);
        }
        return desired;
    }

    /**
     * Wraps a single feature in a generated stacked screen (see createScreenXML) with the given
     * parent and navigation context. The result is not registered. Any failure is logged and
     * returns null.
     */
    public Screen wrapFeatureInScreen(Feature childFeature, Feature parentFeature, NavigationContext navigationContext) {
    	if (null == childFeature) {
    		throw new IllegalArgumentException("childFeature cannot be null!");
    	}
        Screen newScreen = null;
        try {
            String screenXML = createScreenXML(childFeature);
            ScreenData screenDefinition = new ScreenData(screenXML);
            newScreen = createScreen(screenDefinition, parentFeature, navigationContext, false);
        } catch (Exception e) {
            Loggers.USER_INTERFACE.severe("Unable to get screen for feature: " +
            		 "feature's target == " + childFeature.getTarget() +
            		 "; parentFeature == " + parentFeature +
            		 "; navContext == " + navigationContext,
            	e);
        }
        return newScreen;
    }

    /**
     * Builds a new screen from the original's serialized XML and registers it, but does not upload
     * it. The alias is cleared so that registerScreen adds no alias entry for the copy. Any
     * failure is logged and returns null.
     */
    public Screen cloneScreen(Screen originalScreen, String newName) {
        Screen newScreen = null;
        try {
            String xml = originalScreen.toXML();

            // wrap in ScreenData object, to give everything a modification time
            ScreenData screenDefinition = new ScreenData(xml);

            // now build screen out of that...
            newScreen = createScreen(screenDefinition, null, null, false);

			// clear out the alias, and set user-defined name....
			newScreen.setAlias(null);
			newScreen.getDescription().setUserName(newName);
			// -1 marks the screen as not yet uploaded: the rename handler drops renames for such
			// screens until an UploadListener stores the server's time.
			newScreen.setLastModified(-1L);

            //finally, register screen so it has listeners and will persist...
            registerScreen(newScreen);
        } catch (Exception e) {
            Loggers.USER_INTERFACE.severe("Unable to clone screen: " +
            		 "originalScreen == " + originalScreen +
            		 "; newName == " + newName,
            	e);
        }
        return newScreen;
    }
    
    
    /** creates an empty, blank screen and uploads it */
    public Screen createEmptyScreen(String name, String groupName, int numFeatures, String viewClassName) {
    	// Stays null if any step throws, for example ClassNotFoundException for an unknown
    	// viewClassName; the exception is logged below.
    	Screen newScreen = null;
        
        try 
        {
        	// The solution is the parent container, so Screen and view constructors can resolve
        	// components from it as well as from the instances registered here.
        	TypeSafePicoContainer screenContainer = new TypeSafePicoContainer(solution);

    		screenContainer.registerComponentImplementation(Screen.class, Screen.class);
        	screenContainer.registerComponentImplementation(ScreenState.class, ScreenState.class);
        	// A target built from name, group and the user-screen icon; unlike targets built from
        	// XML, it carries no server URL.
        	Target screenTarget = new Target(name, groupName, Icons.USER_SCREEN);
        	screenContainer.registerComponentInstance(Target.class, screenTarget);
	        
	        // Must be a fully qualified class name: unlike createScreenFromXML, no alias lookup is
	        // tried.
	        Class viewClass = Class.forName(viewClassName);
            screenContainer.registerComponentImplementation(AbstractScreenView.class, viewClass);
	        
            
            // tmp props
            ScreenProperties props = new ScreenProperties();            
            // These keys match the property names that createScreenFromXML reads from a screen's
            // Properties element.
            props.put("screenName", name);
            props.put("groupName", groupName);
            props.put("icon", USER_ICON_KEY);
            props.put("readonly", "false");
            props.put("showOnSideBar", "true");
           
            screenContainer.registerComponentInstance(ScreenProperties.class, props);
                        
            // Instances exist only after start, which is why the screen and view are fetched after
            // this call.
            screenContainer.start();

            newScreen = (Screen)screenContainer.getComponentInstance(Screen.class);

	    	AbstractScreenView screenView = (AbstractScreenView)screenContainer.getComponentInstance(AbstractScreenView.class);
	        // numFeatures is passed straight through; XML-built screens feed the same setter from
	        // the feature count or the embeddedViews attribute.
	        screenView.setExpectedNumberOfFeatueres(numFeatures);

            // The container is torn down once the screen and view have been obtained;
            // registerScreen then holds the screen.
            screenContainer.stop();
            screenContainer.dispose();


            // Remains -1 until the upload's UploadListener stores the server's modification time
            // on success.
            newScreen.setLastModified(-1L);
            // Registered before uploading, so the screen can be found and already has the shared
            // listener while the upload is still queued.
            registerScreen(newScreen);

            // send empty screen to user tables....
            uploadScreen(newScreen);

        } catch (Exception e) {
            Loggers.USER_INTERFACE.severe("Unable to create a new, empty screen. " + 
           		"Target == " + name +
           		 "; groupName == " + groupName +
           		 "; numFeatures == " + numFeatures +
                 "; viewClassName ==" + viewClassName, e);
        }
        
        return newScreen;
    }
    

    /**
     * Returns the internal map itself, so changes by callers alter the cache.
     */
    public Map<Target, Screen> getTargetToScreenMap() {
        return this.screenTargetToScreen;
    }

    /**
     * Disposes every non-null cached screen and empties the target map and live list; the alias
     * and feature XML maps are left unchanged.
     */
    public void dispose() {
        for (Screen screen : screenTargetToScreen.values()) {
        	if(screen != null) {
        		screen.dispose();
        	}
        }
        screenTargetToScreen.clear();
        liveScreens.clear();
    }

    /**
     * Reads a classpath resource line by line, joining the lines with a newline. It returns null
     * if reading throws IOException, after logging the error.
     */
    private ScreenData createScreenDefinition(String xmlLocation) {
        ScreenData definition = null;

        // getResourceAsStream returns null for a missing resource; the reader uses the platform
        // default charset because no charset is given.
        InputStream input = getClass().getResourceAsStream(xmlLocation);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        StringBuffer xml = new StringBuffer();
        try {
            for (String nextLine = reader.readLine(); null != nextLine; nextLine = reader.readLine()) {
                xml.append(nextLine);
                xml.append("\n");
            }
            // default screens get the largest possible modification time
            definition = new ScreenData(xml.toString(), Long.MAX_VALUE);
        } catch (IOException e) {
            Loggers.USER_INTERFACE.severe("Unable to read XML for screen from: " + xmlLocation, e);
        }
        finally {
            try {
                // Closing the BufferedReader also closes the wrapped InputStreamReader and
                // resource stream.
                reader.close();
            } catch (IOException e) {
                Loggers.USER_INTERFACE.severe("Unable to close XML for screen from: " + xmlLocation, e);
            }
        }

        return definition;
    }


    /**
     * Parses the definition with ConfigReader and delegates to createScreenFromXML; it does not
     * register the result.
     */
    private Screen createScreen(ScreenData screenDefinition, Feature parentFeature, NavigationContext navigationContext, boolean failOnError) {
    	ConfigReader reader = new ConfigReader(this.xmlUtil, screenDefinition.getXML());
    	Element screenRoot = reader.getScreenRoot();
    	return createScreenFromXML(reader, screenRoot, parentFeature, navigationContext, failOnError);

    }


    /**
     * Central builder. It resolves the target and the screen and view classes, registers the
     * properties, the optional parent and context, and the feature elements, then starts the
     * container and reads back the screen. It returns null when any exception is caught, or early
     * when failOnError is set and a referenced feature set is missing.
     */
    private Screen createScreenFromXML(ConfigReader reader, Element screenElement, Feature parentFeature, NavigationContext navigationContext, boolean failOnError) {
        Screen newScreen = null;
        String screenMetaName = "";

    	TypeSafePicoContainer screenContainer = new TypeSafePicoContainer(solution);
        try 
        {
        	// The flavor name is passed to getScreenProperties so that the properties are read for
        	// the solution's current flavor.
        	SolutionState state = solution.getComponentInstance(SolutionState.class);
	        ScreenProperties props = getScreenProperties(reader, screenElement, state.getFlavor().getName());
		
            String screenName = props.getProperty("screenName");
            String groupName = props.getProperty("groupName");
            String iconName = props.getProperty("icon");

           Target screenTarget;
           // If screenName or groupName is blank, the target comes from the Id element or
           // attribute. In that case userDefinedName falls back to the id; for example, no
           // groupName and id "cpu" give Target("cpu", icon, serverURL, "cpu"). Otherwise the
           // target is built from name, group, icon and server URL.
           if (null == screenName || screenName.trim().length() <= 0 || null == groupName || groupName.trim().length() <= 0) {
        	   String id = reader.getCDataOrAttributeValueForElement(screenElement, "Id", "id");
        	   // get the user specified name or default
        	   String userDefinedName = reader.getCDataOrAttributeValueForElement(screenElement, 
        			                                                              "userDefinedName", 
        			                                                              "userDefinedName");
        	   if(null == userDefinedName || 0 == userDefinedName.trim().length()) {
        		   userDefinedName = id;
        	   }
        	   screenTarget = new Target(id, iconName, serverURL, userDefinedName);
           } else {
                screenTarget = new Target(screenName, groupName, iconName, serverURL);
           }
	        // Registered as an instance so that the screen and view constructors receive exactly
	        // this target.
	        screenContainer.registerComponentInstance(Target.class, screenTarget);

            screenMetaName = screenElement.getAttribute("name");
	        // Meta names are tried as aliases first, then as fully qualified class names.
	        // Class.forName throws ClassNotFoundException for neither, which the catch below turns
	        // into a null result.
	        Class screenClass = xmlUtil.lookupAlias(screenMetaName);
            if (null == screenClass) {
                Loggers.USER_INTERFACE.warning("Unable to locate the screen class corresponding to the meta name: " + screenMetaName +
                		" for " + screenTarget + ". Attempting to use that name as the class name...");
                screenClass = Class.forName(screenMetaName);
            }
	        screenContainer.registerComponentImplementation(Screen.class, screenClass);
        	screenContainer.registerComponentImplementation(ScreenState.class, ScreenState.class);

            // getElementsByTagName searches all descendants in document order; only the first View
            // element is used.
            NodeList views = screenElement.getElementsByTagName("View");
	        Element view = (Element)views.item(0);
	        String viewMetaName = view.getAttribute("name");
	        Class viewClass = xmlUtil.lookupAlias(viewMetaName);
            if (null == viewClass) {
                Loggers.USER_INTERFACE.warning("Unable to locate the screen view class corresponding to the meta name: " + viewMetaName +                		
                		" for " + screenTarget + ". Attempting to use that name as the class name...");
                viewClass = Class.forName(viewMetaName);
            }
            screenContainer.registerComponentImplementation(AbstractScreenView.class, viewClass);
	        screenContainer.registerComponentInstance(ScreenProperties.class, props);
	        
            // The navigation context and parent feature are registered only when given, so the
            // container can supply them only to screens built with them.
            if (null != navigationContext) {
                screenContainer.registerComponentInstance(NavigationContext.class, navigationContext);
            }
            if (null != parentFeature) {
                screenContainer.registerComponentInstance(Feature.class, parentFeature);
            }

            NodeList featuresList = getFeaturesNodeList(screenElement);
            //check if screen uses embeded or referenced features
            int numEmbeddedFeatures = 0;
            // With no Feature elements, an empty Element array is registered instead.
            if (0 == featuresList.getLength())
            {
			    screenContainer.registerComponentInstance(Element[].class, new Element[0]);	            
            }
            else if (null != featuresList.item(0).getAttributes().getNamedItem("refid"))
            {
            	//features are referenced
            	int featureRegistrationIndex = 0;
            	// The branch was chosen by the first Feature alone: if it carries refid, every
            	// Feature here is treated as a reference.
            	numEmbeddedFeatures = featuresList.getLength();
	            for (int index = 0; index < numEmbeddedFeatures; index++) {
	            	Element feature = (Element) featuresList.item(index);
	            	String screenReference = feature.getAttribute("refid");

	            	// Looks up the embedded feature XML recorded under Target(refid) while the
	            	// referenced default screen was being built.
	            	Target referencedTarget = new Target(screenReference);
	            	Set<Element> features = screenTargetToFeatureXml.get(referencedTarget);

	            	if(features == null) {
	            		// failOnError aborts the whole screen at once. Otherwise the reference is
	            		// logged with a fresh Throwable, to capture the stack, and skipped, so the
	            		// screen is built with fewer features.
	            		if(failOnError) {
	            			return null;
	            		}
	            		Loggers.USER_INTERFACE.severe("Unable to build part of screen " + screenTarget + ". Cannot find feature XML for screen: " + screenReference, new Throwable());
	            		continue;
	            	}
	            	
	            	// Referenced targets are recorded only while default screens are built;
	            	// createScreens later keeps only the feature XML of these targets.
	            	if(referencedScreenTargets != null) {
	            		// this set is only kept until the server screens have been created
	            		referencedScreenTargets.add(referencedTarget);
	            	}

	            	for (Element featureXml : features) {
                        // The index runs across all references, so features from several
                        // referenced screens get distinct keys. For example, two references
                        // holding 2 and 3 features register feature0 to feature4.
                        screenContainer.registerComponentInstance("feature" + featureRegistrationIndex, featureXml);
	            		featureRegistrationIndex++;
					}

            	}
            }
            else
            {
            	//features are embedded
            	numEmbeddedFeatures = featuresList.getLength();
	            for (int index = 0; index < numEmbeddedFeatures; index++)
	            {
	            	Element featureXml = (Element) featuresList.item(index);
		            // Keys feature0, feature1 and so on follow the document order of the embedded
		            // features.
		            screenContainer.registerComponentInstance("feature" + index, featureXml);

		            
		            // The embedded XML is stored under this screen's target for later refid
		            // lookups. Being a HashSet, it keeps no order and drops repeats, so referenced
		            // features are registered in set iteration order.
		            if(referencedScreenTargets != null) {
		            	Set<Element> features = screenTargetToFeatureXml.get(screenTarget);
		            	if(features == null) {
		            		features = new HashSet<Element>();
		            		screenTargetToFeatureXml.put(screenTarget, features);
		            	}
		            	
		            	features.add(featureXml);
		            }

	            }
            }

            // Starting creates the screen and view instances from the registered implementations
            // and components.
            screenContainer.start();

            newScreen = (Screen)screenContainer.getComponentInstance(Screen.class);

	    	// A non-blank embeddedViews overrides the counted features, for example
	    	// embeddedViews="4" with 2 features gives 4. Non-numeric text makes parseInt throw
	    	// NumberFormatException, which yields a null screen.
	    	String numExpectedViews = view.getAttribute("embeddedViews");
	    	if (null != numExpectedViews && 0 != numExpectedViews.trim().length())
	            numEmbeddedFeatures = Integer.parseInt(numExpectedViews);

	    	AbstractScreenView screenView = (AbstractScreenView)screenContainer.getComponentInstance(AbstractScreenView.class);
	        screenView.setExpectedNumberOfFeatueres(numEmbeddedFeatures);

	        // A blank or absent alias leaves the screen without one; registerScreen later maps a
	        // set alias to the screen's target.
	        String screenAlias = reader.getCDataOrAttributeValueForElement(screenElement, 
	        		                                                       "Alias",
	        		                                                       "alias");
	        if(null != screenAlias && screenAlias.trim().length() > 0) {
            	Target alias = new Target(screenAlias);
            	newScreen.setAlias(alias);
            }

            // The container is only stopped and disposed on success; when an exception is thrown,
            // the catch below only logs.
            screenContainer.stop();
            screenContainer.dispose();
        } catch (Exception e) {
            Loggers.USER_INTERFACE.severe("Unable to construct screen from XML. Class meta name: " + 
            		screenMetaName, e);
        }

        return newScreen;
    }

    /**
     * Reads the Feature elements back from the cached screen's current XML, in document order. An
     * unknown target raises IllegalStateException through getScreen.
     */
    LinkedHashSet<Element> getFeatureElements(Target screenTarget) {

    	LinkedHashSet<Element> featureElements = new LinkedHashSet<Element>();

    	Screen screen = getScreen(screenTarget);
    	String xml = screen.toXML();

    	ConfigReader reader = new ConfigReader(this.xmlUtil, xml);
    	Element screenRoot = reader.getScreenRoot();

        NodeList featuresNodeList = getFeaturesNodeList(screenRoot);
        int numEmbeddedFeatures = featuresNodeList.getLength();

		for (int index = 0; index < numEmbeddedFeatures; index++) {
			Element feature = (Element) featuresNodeList.item(index);
			featureElements.add(feature);
		}

    	return featureElements;
    }


	/**
	 * Uses the first Features element anywhere below the screen, and returns all Feature
	 * descendants of that element.
	 */
	private NodeList getFeaturesNodeList(Element screenElement) {
		
        NodeList featureDefinitions = screenElement.getElementsByTagName("Features");
        Element featuresRoot = (Element)featureDefinitions.item(0);
        return featuresRoot.getElementsByTagName("Feature");
	}

	/**
	 * Must run once, before any user screen is otherwise built: default screens go first so that
	 * feature XML is recorded, and recording is then stopped. The given set is modified: built
	 * entries are removed, and entries still pending after three passes stay in it without being
	 * logged.
	 */
	void createScreens(Set<ScreenData> screenDatas) {
		createDefaultScreens();

		// get rid of the ones that are not actually referenced from the default screens
		screenTargetToFeatureXml.keySet().retainAll(referencedScreenTargets);
		// Null stops createScreenFromXML from recording any more feature XML or references.
		referencedScreenTargets = null;

		// now create the actual screens
		short attempt = 0;

		while (!screenDatas.isEmpty() && attempt < MAX_CREATE_ATTEMPTS) {
			Iterator<ScreenData> screenDataIterator = screenDatas.iterator();

			while (screenDataIterator.hasNext()) {
				ScreenData serverScreenData = screenDataIterator.next();

				ConfigReader serverScreenReader = new ConfigReader(this.xmlUtil, serverScreenData.getXML());
		    	Element serverScreenRoot = serverScreenReader.getScreenRoot();

		    	// This target comes from the id attribute alone and is used only for the reference
		    	// check; the built screen takes its own target from its properties or Id.
		    	String screenId = serverScreenRoot.getAttribute("id");
		    	Target target = new Target(screenId);

		    	// A screen with unresolved references is skipped this pass and reconsidered in the
		    	// next, by which time other screens built meanwhile may satisfy it.
		    	if (!hasUnsatisfiableFeatureReferences(target, serverScreenRoot)) {

			    	Screen screen = createScreenFromXML(serverScreenReader, serverScreenRoot, null, null, false);
			    	if (null != screen) {
			    		//we managed to create the screen
		                screenDataIterator.remove();
		                
						// The server's modification time replaces whatever the build produced,
						// before the screen is registered.
						screen.setLastModified(serverScreenData.getLastModified());
						registerScreen(screen);
			        }
		    	}
		    }
			attempt++;
		}


	}

	/**
	 * Reads the first Properties element found below the screen and wraps the map that
	 * ConfigReader builds for the given flavor.
	 */
	private ScreenProperties getScreenProperties(ConfigReader reader, Element screenElement, String flavor) {
			Element propertiesRoot = (Element) screenElement.getElementsByTagName("Properties").item(0);
			HashMap<String, String> params = reader.createPropertiesForElement(propertiesRoot, flavor); 
			return new ScreenProperties(params);
	}

    /**
     * Move-to-front list. From [A,B], fetching C removes nothing, finds size 2 at the limit,
     * removes and flushes B at index 1, and adds C at the front, giving [C,A]. Fetching A next
     * removes A, leaving [C], then adds it at the front, giving [A,C].
     */
    private void updateLiveScreens(Screen newScreen) {
        liveScreens.remove(newScreen);

        if(liveScreens.size() >= MAX_LIVE_SCREENS) {
            Screen lastScreen = liveScreens.remove(1);
            lastScreen.flush();
        }

        liveScreens.add(0, newScreen);
    }
    

    /**
     * Builds the one listener shared by all registered screens. It turns name changes and
     * deletions into queued server requests.
     */
    private Feature.Listener createScreenListener() {

        Feature.Listener listener = new Feature.Listener.Adapter() {
			public void nameChanged(Feature feature, String oldName, String newName) {
				renameScreen(oldName, newName);
			}
			public void deleted(Feature feature)
			{
				/* feature may be a Screen, or a Feature -- we only worry about screens*/
				deleteScreen((Screen)feature);
			}

			// Resolves the screen by Target(oldName), then through the alias map. It returns
			// quietly when the screen is unknown or has never been uploaded (lastModified -1).
			private void renameScreen(String oldName, String newName) {
				Target oldTarget = new Target(oldName);
				Screen screen = screenTargetToScreen.get(oldTarget);
				if (null == screen) {
					// possible this was by alias
					oldTarget = screenAliasToTarget.get(oldTarget);
					screen = screenTargetToScreen.get(oldTarget);
				}

				if (null == screen) {
					return;
				}

		        if (-1L == screen.getLastModified()) {
		            // screen is too new to have been uploaded to user tables... drop rename!
		            return;
		        }
		        
		        final Screen renameScreen = screen;
				// Runs when the interactor processes the request. It stores the screen under its
				// current target as well, so the map holds both keys until RenameListener removes
				// the old one on success.
				ScreenServerInteractor.DataHandleCreator creator = new ScreenServerInteractor.DataHandleCreator() {
		            public DataHandle createDataHandle() {
		                screenTargetToScreen.put(renameScreen.getTarget(), renameScreen);
		                // The XML and modification time are captured when the handle is created,
		                // not when the rename is queued.
		                ScreenData screenData = new ScreenData(renameScreen.toXML(), renameScreen.getLastModified());
		                DataHandleFactory dataHandleFactory = dataSource.getDataHandleFactory();
		                RenameScreenDataHandle renameHandle = dataHandleFactory.createRenameScreenDataHandle(
		                		sessionData.getUserName(), sessionData.getCustomerName(), oldName,
		                        newName, screenData);
		                return renameHandle;
		            }

		         };
				// On success it applies the upload behaviour and drops the old-name entry; on
				// error the maps keep both keys.
				DataHandleListener<ScreenData> renameListener = new RenameListener(screen, oldName);
		        screenServerInteractor.queueServerInteraction(creator, renameListener);
			}

			// Finds the stored entry by the screen's target or through its alias. It queues a
			// delete carrying the modification time read at handle creation; the maps change only
			// when DeleteListener sees success.
			private void deleteScreen(Screen screen) {
				Target targetToDelete = screen.getTarget();
				Screen screenToDelete = screenTargetToScreen.get(targetToDelete);
				if (null == screenToDelete) {
					// maybe it's stored by alias?
					targetToDelete = screenAliasToTarget.get(targetToDelete);
					screenToDelete = screenTargetToScreen.get(targetToDelete);
				}

				if (null == screenToDelete) {
					Loggers.USER_INTERFACE.warning("Can't delete -- unable to locate screen for " + screen.getTarget());
					return;
				}
				final Target deleteTarget = targetToDelete;
				final Screen deleteScreen = screenToDelete;

				ScreenServerInteractor.DataHandleCreator creator = new ScreenServerInteractor.DataHandleCreator() {
		            public DataHandle createDataHandle() {
		                 long lastModified = deleteScreen.getLastModified();

		              DataHandleFactory dataHandleFactory = dataSource.getDataHandleFactory();
		                DeleteScreenDataHandle deleteHandle = dataHandleFactory.createDeleteScreenDataHandle(sessionData.getUserName(),
		                    sessionData.getCustomerName(), deleteTarget.toString(), lastModified);
		                return deleteHandle;
		            }

		        };
				// Built with the screen from the event; it is that screen's target and alias that
				// are removed on success.
				DataHandleListener<String> deleteListener = new DeleteListener(screen);
		        screenServerInteractor.queueServerInteraction(creator, deleteListener);
			}
		};

        return listener;
    }

    /**
     * Builds a minimal client document with version 4.0. It holds one Screen whose id is the
     * feature's target name, a Stacked view, and the feature's own XML inside Features. For
     * example, name "cpu" with display name "CPU Load" adds a userDefinedName CDATA of "CPU Load".
     */
    private String createScreenXML(Feature childFeature) {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<");
        xml.append("Client");
        xml.append(">\n");
        xml.append("<");
        xml.append("Version");
        xml.append(" ");
        xml.append("name");
        xml.append("=\"4.0\"/>\n");
        xml.append("<");
        xml.append("Screen");
        xml.append(" ");
        xml.append("name");
        xml.append("=\"Screen\" ");
        xml.append("id");
        xml.append("=\"");

        String id = childFeature.getTarget().getName();
        xml.append(id);
        xml.append("\">\n");
        String displayName = childFeature.getTarget().getDisplayName();

        // Skipped when the display name equals the id, because createScreenFromXML falls back to
        // the id when userDefinedName is absent.
        if(!displayName.equals(id)) {
		    xml.append("\t<userDefinedName>\n");
		    xml.append("\t\t<![CDATA[").append(displayName).append("]]>\n");
		    xml.append("\t</userDefinedName>\n");
        }

        xml.append("\t<");
        xml.append("View");
        xml.append(" ");
        xml.append("name");
        xml.append("=\"Stacked\"/>\n");
        xml.append("\t<");
        xml.append("Features");
        xml.append(">\n");
        xml.append(childFeature.toXML());
        xml.append("\t</");
        xml.append("Features");
        xml.append(">\n");
        xml.append("</");
        xml.append("Screen");
        xml.append(">\n");
        xml.append("</");
        xml.append("Client");
        xml.append(">\n");

        return xml.toString();
    }

    /**
     * A screen with an already known target replaces the earlier entry. The alias entry points at
     * the target, not the screen, so alias lookups always go through screenTargetToScreen.
     */
    private void registerScreen(Screen screen) {
        screenTargetToScreen.put(screen.getTarget(), screen);

        Target alias = screen.getAlias();
        if(null != alias) {
        	screenAliasToTarget.put(alias, screen.getTarget());
        }

        screen.addListener(screenListener);
    }

    /**
     * The XML is fixed now, taken from the given data or, when that is null, from the screen. The
     * modification time is read only when the handle is created. UploadListener stores the
     * server's time on success.
     */
    private void doScreenUpload(final Screen screen, final ScreenData screenData) {
        final String xml;
        if(null == screenData) {
            xml = screen.toXML();
        } else {
            xml = screenData.getXML();
        }

        ScreenServerInteractor.DataHandleCreator creator = new ScreenServerInteractor.DataHandleCreator() {
            public DataHandle createDataHandle() {
                long lastModified = screen.getLastModified();
                ScreenData upToDateScreenData = new ScreenData(xml, lastModified);
                DataHandleFactory dataHandleFactory = dataSource.getDataHandleFactory();
                UploadScreenDataHandle dh = dataHandleFactory.createUploadScreenDataHandle(
                		sessionData.getUserName(), sessionData.getCustomerName(), screen.getTarget().toString(), upToDateScreenData);
                return dh;
            }
        };

        DataHandleListener<ScreenData> screenUploadListener = new UploadListener(screen);

        screenServerInteractor.queueServerInteraction(creator, screenUploadListener);
    }
    
    
	/**
	 * Uploads the screen's current XML.
	 */
	void uploadScreen(Screen screen) {
		doScreenUpload(screen, null);
	}

	/**
	 * Works on a copy, so the static table is never changed. Each pending resource is re-read on
	 * every pass, and an entry leaves the copy only once its screen has been built and registered.
	 */
	private void createDefaultScreens() {
		short attempt = 0;

		Map<Target, String> defaultScreens = new LinkedHashMap<Target, String>(targetToXmlLocationMap);
		while (!defaultScreens.isEmpty() && attempt < MAX_CREATE_ATTEMPTS) {
			Iterator itr = defaultScreens.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry next = (Map.Entry) itr.next();
				Target target = (Target) next.getKey();
			    ScreenData screenData = createScreenDefinition((String) next.getValue());

			    ConfigReader screenReader = new ConfigReader(this.xmlUtil, screenData.getXML());
	        	Element screenRoot = screenReader.getScreenRoot();

		    	// Screens registered earlier in this same pass count as available, so the order of
		    	// the table decides how many passes are needed.
		    	if (!hasUnsatisfiableFeatureReferences(target, screenRoot)) {


		    		//we can register the screen because it does not have any unsatisfable features
				    Screen screen = createScreenFromXML(screenReader, screenRoot, null, null,  false);
		    		// createScreenFromXML returns null on any exception. A default screen whose
		    		// XML passes the reference check but fails to build stays in the map for the
		    		// next pass.
		    		if (null != screen) {
		    			screen.setLastModified(screenData.getLastModified());
				    	registerScreen(screen);
				    	itr.remove();
		    		}
				}
			}
			attempt++;
		}

		// attempt equals the number of passes made, 3 at most. The leftover targets are logged and
		// then dropped.
		if (!defaultScreens.isEmpty()) {
			Loggers.USER_INTERFACE.severe("After " + attempt + " attempts, the following screen(s) were not created: " + defaultScreens.toString());
			defaultScreens.clear();
		}
	}

	// determine if this screen has any features which refer to non-existent screens
	private boolean hasUnsatisfiableFeatureReferences(Target target, Element screenRoot) {

		// An IllegalStateException thrown here is not caught by createDefaultScreens or
		// createScreens; it propagates to their caller.
		NodeList nodeList = screenRoot.getElementsByTagName("Features");
		if (nodeList.getLength() == 0) {
			throw new IllegalStateException("The screen " + target + " does not contain a " +
							"Features" + " element");
		}

		Element featureRoot = (Element)nodeList.item(0);
		NodeList featureList = featureRoot.getElementsByTagName("Feature");
		for (int index = 0; index < featureList.getLength(); index++) {
			Element feature = (Element) featureList.item(index);
			String refId = feature.getAttribute("refid");
			// DOM getAttribute returns an empty string for a missing attribute, so only a
			// non-empty refid is checked. It must resolve directly or through an alias; an unknown
			// alias gives a null target, and the lookup then finds nothing.
			if (refId != null && refId.length() > 0) {
				Target refTarget = new Target(refId);
				if (null == screenTargetToScreen.get(refTarget)) {
					// check for alias
					refTarget = screenAliasToTarget.get(refTarget);
					if (null == screenTargetToScreen.get(refTarget)) {
						// The first unresolved reference decides the answer; the remaining
						// features are not examined.
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Static, since it needs no factory state. On success it copies the server's modification time
	 * to the screen; on error the screen keeps its previous value, such as -1.
	 */
	private static class UploadListener extends DataHandleListener.Adapter<ScreenData> {
        private final Screen screen;

        public UploadListener(Screen screen) {
            this.screen = screen;

        }

		public void dataChanged(ScreenData screenData, Exception error) {
			if (null == error) {
			    // still good? update last modified...
			    screen.setLastModified(screenData.getLastModified());
			}
		}
	}

	/**
	 * An inner class so it can reach screenTargetToScreen. It first applies the upload behaviour,
	 * then on success removes the entry keyed by the old name.
	 */
	private class RenameListener extends UploadListener {
		private final String oldName;

        public RenameListener(Screen screen, String oldName) {
            super(screen);
            this.oldName = oldName;
        }

		public void dataChanged(ScreenData screenData, Exception error) {
			super.dataChanged(screenData, error);

        	if (null == error) {
        		// still good. clean up symbol map
	            Target oldTarget = new Target(oldName);
			    screenTargetToScreen.remove(oldTarget);
        	}
		}
	}

	/**
	 * On success it removes the screen's target entry and, if the screen has an alias, its alias
	 * entry. On error it leaves both maps untouched.
	 */
	private class DeleteListener extends DataHandleListener.Adapter<String> {

		private final Screen screen;

        public DeleteListener(Screen screen) {
            this.screen = screen;
        }

		public void dataChanged(String deletedName, Exception error) {
			if (null == error) {

	        	// deleted, time to clean up
        		Target screenTarget = this.screen.getTarget();
				screenTargetToScreen.remove(screenTarget);

				Target alias = this.screen.getAlias();
				if(null != alias) {
					screenAliasToTarget.remove(alias);
				}
			}
		}
	}
}
