/*
 * Builds a health graph of a diagnostics deployment from registrar records, and converts that
 * graph to and from JDOM XML. generateGraph collects probe and mediator records, which request
 * parameters can filter, and turns each record into an INode whose attributes come from
 * registration and keep-alive info. Mediators are hung under a commander root node, probes are
 * linked to the mediators that report them, and probes no mediator claims stay on the root;
 * statuses, errors and logs are then added. The commanding server's own mediator record is merged
 * into the root rather than given a child link, keyed by commandingServerId, so
 * assignMediatorCommNodes must run before the linking and status steps. getDocument writes the
 * finished graph through dumpGraphToXML, and parseXMLIntoGraph rebuilds linked Node objects from
 * such XML.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.model;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.logging.TimestampedEvent;
import com.melsaro.diagnostics.common.net.mediator.MediatorData;
import com.melsaro.diagnostics.common.net.mediator.RemoteMediatorFacade;
import com.melsaro.diagnostics.common.net.probe.RemoteProbe;
import com.melsaro.diagnostics.common.net.registrar.IRegistrar;
import com.melsaro.diagnostics.common.net.registrar.RegistrarData;
import com.melsaro.diagnostics.common.net.registrar.graph.api.IAttribute;
import com.melsaro.diagnostics.common.net.registrar.graph.api.IGraphElement;
import com.melsaro.diagnostics.common.net.registrar.graph.api.INode;
import com.melsaro.diagnostics.common.net.registrar.graph.api.INodeLink;
import com.melsaro.diagnostics.common.net.registrar.health.IKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrarInfo;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.KeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.MediatorKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeRegistrationInfo;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.server.Request;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Instance fields (probeDataByID, commandingServerId, lastUnsuccessfulSamples) are written during
 * generateGraph and read later during XML export, so calls on one instance share them and nothing
 * here synchronizes them.
 */
public class GraphModel {

	/**
	 * Used as both the name and the type of the root node, so the root's XML element carries this
	 * name and parseXMLIntoGraph picks the root out by this type.
	 */
	public static String NODE_TYPE_COMMANDER = "CommandingServer";

	/**
	 * Filled lazily by getVisibleAttributes; only the keys are consulted, by
	 * setVisibilityForAttribute, and every value is EMPTY_VALUE.
	 */
	public static Map visibleAttributes = null;	

	/**
	 * Filled lazily by getMetricAttributes; a name found here gets the "Metric" category in
	 * checkIfAttributeIsMetric.
	 */
	public static Map metricAttributes = null;

	/**
	 * Filled lazily by getConfigurationAttributes; a name found here gets the "Configuration"
	 * category.
	 */
	public static Map configurationAttributes = null;

	/**
	 * Each thread keeps its own map of generic attribute names collected while building;
	 * initElementFromNode writes any node attribute whose name is in it as a generic_attribute
	 * element. Nothing in this class removes entries, so names build up for the life of the
	 * thread.
	 */
	private static ThreadLocal localGenericAttributes = new ThreadLocal() {
		// Runs on a thread's first get(), so every thread starts with its own empty Hashtable.
		protected synchronized Object initialValue() {
			return new Hashtable();
		}
	};	

	/**
	 * These XML names are written by dumpGraphToXML and its helpers and matched again in
	 * initNodeFromElement, so a change on one side must be made on the other.
	 */
	private static String XML_LINK = "link";

	private static String XML_DATE_STRING = "date";

	private static String XML_MILLIS = "millis";

	private static String XML_LOG_DATA = "log_data";

	private static String XML_MEDIATOR = "mediator";

	private static String XML_MEDIATOR_DATA = "mediator_data";

	private static String XML_PROBE_DATA = "probe_data";
	
	private static String XML_PREVIOUSLY_ASSIGNED_PROBE = "previously_assigned_probe";

	private static String XML_LAST_UPDATE = "last_update";

	private static String XML_STATUS = "status";

	private static String XML_ID = "ID";
	
	public static String PROBE_HOST_PORT_DELIMETER = ":";

	/**
	 * Used as the placeholder value in the lookup tables, as the empty run suffix in probe lists,
	 * and as the probe group when a probe has none.
	 */
	public static String EMPTY_VALUE = "";

	/**
	 * These texts become the values of Error or Warning attributes; some get a detail appended,
	 * such as a mediator ID or a configured server.
	 */
	public static String SUPER_MEDIATOR_TIME_SYNCH_ERROR = "Diagnostics Server in Commander Mode is not time-synched.";

	public static String MEDIATOR_CONNECTION_ERROR = "Diagnostics Server reporting error publishing data samples.";

	public static String SUPER_MEDIATOR_CONNECTION_ERROR = "Diagnostics Server reporting communication problems with its Commanding Diagnostics Server: ";

	public static String MEDIATOR_TIME_SYNCH_ERROR = "Diagnostics Server in Mediator Mode is not time-synched with its Commanding Diagnostics Server.";

	public static String INSTRUMENTATION_NOT_FOUND_FOR_PROBE = "No valid instrumentation found for probe.";

	public static String PROBE_CONNECTION_ERROR = "Probe reporting communication problems with mediator: ";

	public static String PROBE_MODE_ERROR = "Probe in AM mode is participating in an AD run.";
	
	public static String MEDIATOR_LICENSE_ERROR = "Mediator does not have a valid license";

	/**
	 * Picks which mediators one pass of addProbeNodesToMediators looks at. generateGraph runs the
	 * active pass first and hands only the leftover probes to the inactive pass, so a probe
	 * reported by an active mediator is never linked under an inactive one as well.
	 */
	public enum Examine {
		active_mediators,
		inactive_mediators;
	}
	
	/**
	 * Probe records keyed by object ID, replaced on each generateGraph(Set, Set, IRegistrar) call;
	 * initElementFromNode reads it to fetch a probe's VM, so it is null until a graph has been
	 * generated.
	 */
	Map probeDataByID = null;

	/**
	 * Object ID of the mediatormca record whose host and port match the super_mediator; compared
	 * case-insensitively. It is not reset at the start of a generation, so if a later call finds
	 * no match the value from an earlier call remains; while it is null, equalsIgnoreCase(null)
	 * returns false and no mediator is merged into the root.
	 */
	private String commandingServerId;

	/**
	 * Used only by getDocument; the generateGraph overloads take the registrar as an argument
	 * instead.
	 */
	protected IRegistrar registrar;
	
	/**
	 * For each mediator OID, holds the time in ms when a run of zero published samples began, or
	 * -1 while samples are flowing. It lives across calls, so the grace period covers several
	 * graph requests.
	 */
	private Map<String,Long> lastUnsuccessfulSamples = new HashMap<String,Long>();

	/**
	 * Grace period in ms during which a mediator that publishes zero samples still has its link
	 * marked "good".
	 */
	private static final int GOOD_STATUS_TIMEOUT_VALUE = 60000;

	/**
	 * When true, addInfoToNodeAttributes copies the info's generic attribute names into the
	 * thread-local map, and the XML export then writes those attributes as generic_attribute
	 * elements.
	 */
	private boolean returnGenericAttributes = false;

	public GraphModel(IRegistrar registrar) {
		this.registrar = registrar;
	}

	public GraphModel(IRegistrar registrar, boolean returnGenericAttributes){
		this.registrar = registrar;
		this.returnGenericAttributes = returnGenericAttributes;
	}

	/**
	 * Synchronized so the table is built only once even when several threads ask for it first at
	 * the same time; later calls return the same shared Hashtable.
	 */
	public static synchronized Map getVisibleAttributes(){
		if(visibleAttributes == null){
			visibleAttributes = new Hashtable();
			visibleAttributes.put("Host", EMPTY_VALUE);
			visibleAttributes.put("Port", EMPTY_VALUE);
			visibleAttributes.put("Events per sec", EMPTY_VALUE);
			visibleAttributes.put("Run", EMPTY_VALUE);
			visibleAttributes.put("Mode", EMPTY_VALUE);
			visibleAttributes.put("Instrumentation", EMPTY_VALUE);
			visibleAttributes.put("Probe events per sec", EMPTY_VALUE);
		}
		return visibleAttributes;
	}

	/**
	 * Names of attributes shown under the "Metric" category; names starting with "Probe-" or
	 * "Server-" are matched separately by prefix.
	 */
	public static synchronized Map getMetricAttributes(){
		if(metricAttributes == null){
			metricAttributes = new Hashtable();
			metricAttributes.put("Events per sec", EMPTY_VALUE);
			metricAttributes.put("Events since launch", EMPTY_VALUE);
			metricAttributes.put("Up time", EMPTY_VALUE);
			metricAttributes.put("Last update (commander time)", EMPTY_VALUE);
			metricAttributes.put("Time skew", EMPTY_VALUE);			
			metricAttributes.put("Run", EMPTY_VALUE);
			metricAttributes.put("Trim depth", EMPTY_VALUE);
			metricAttributes.put("Trim latency", EMPTY_VALUE);
			metricAttributes.put("Number of instrumentation locations", EMPTY_VALUE);
			metricAttributes.put("Load Runner transactions", EMPTY_VALUE);
			metricAttributes.put("Load Runner transactions since launch", EMPTY_VALUE);
			metricAttributes.put("Latency throttling", EMPTY_VALUE);
			metricAttributes.put("Location throttling", EMPTY_VALUE);
			metricAttributes.put("Diagnostics samples dropped since launch", EMPTY_VALUE);
			metricAttributes.put("ELT count since launch", EMPTY_VALUE);
			metricAttributes.put("Diagnostics samples published online", EMPTY_VALUE);
			metricAttributes.put("Diagnostics samples published offline", EMPTY_VALUE);
			metricAttributes.put("Diagnostics samples published online since launch", EMPTY_VALUE);
			metricAttributes.put("Diagnostics samples published offline since launch", EMPTY_VALUE);
			metricAttributes.put("BPM transactions", EMPTY_VALUE);
			metricAttributes.put("BPM transactions since launch", EMPTY_VALUE);
			metricAttributes.put("Real user transactions", EMPTY_VALUE);
			metricAttributes.put("Real time transactions", EMPTY_VALUE);
			metricAttributes.put("Load runner online transactions", EMPTY_VALUE);
			metricAttributes.put("Load runner online since launch", EMPTY_VALUE);
			metricAttributes.put("Load runner offline transactions", EMPTY_VALUE);
			metricAttributes.put("Load runner offline since launch", EMPTY_VALUE);
			metricAttributes.put("Probe events per sec", EMPTY_VALUE);
			metricAttributes.put("Probe events since launch", EMPTY_VALUE);
			metricAttributes.put("WDE samples relayed since launch", EMPTY_VALUE);
			metricAttributes.put("WDE samples failed since launch", EMPTY_VALUE);
			metricAttributes.put("WDE bytes relayed since launch", EMPTY_VALUE);
			metricAttributes.put("WDE samples relayed", EMPTY_VALUE);
			metricAttributes.put("WDE samples failed", EMPTY_VALUE);
			metricAttributes.put("WDE bytes relayed", EMPTY_VALUE);
		}
		return metricAttributes;
	}
	
	/**
	 * "Property file-" and "Property-" here only match names exactly equal to them; names that
	 * only start with them are caught by the prefix test in checkIfAttributeIsConfiguration.
	 */
	public static synchronized Map getConfigurationAttributes(){
		if(configurationAttributes == null){
			configurationAttributes = new Hashtable();
			configurationAttributes.put("Host", EMPTY_VALUE);
			configurationAttributes.put("Port", EMPTY_VALUE);
			configurationAttributes.put("System", EMPTY_VALUE);
			configurationAttributes.put("Install dir", EMPTY_VALUE);
			configurationAttributes.put("Probe Group", EMPTY_VALUE);
			configurationAttributes.put("Version", EMPTY_VALUE);
			configurationAttributes.put("IP Address", EMPTY_VALUE);
			configurationAttributes.put("Proxy", EMPTY_VALUE);
			configurationAttributes.put("Protocol", EMPTY_VALUE);
			configurationAttributes.put("Mode", EMPTY_VALUE);
			configurationAttributes.put("VM", EMPTY_VALUE);
			configurationAttributes.put("Property file-", EMPTY_VALUE);
			configurationAttributes.put("Property-", EMPTY_VALUE);
			configurationAttributes.put("Instrumentation", EMPTY_VALUE);
			configurationAttributes.put("Lightweight Memory Diagnostics", EMPTY_VALUE);
			configurationAttributes.put("Monitoring Profile", EMPTY_VALUE);
			configurationAttributes.put("Metadata", EMPTY_VALUE);
			configurationAttributes.put("Application", EMPTY_VALUE);
			configurationAttributes.put("ProbeIpToReport", EMPTY_VALUE);
			configurationAttributes.put("url", EMPTY_VALUE);
			configurationAttributes.put("URL", EMPTY_VALUE);
			configurationAttributes.put("Supermediator", EMPTY_VALUE);
			configurationAttributes.put("Diagnostics Time Synch", EMPTY_VALUE);
			configurationAttributes.put("Customer name", EMPTY_VALUE);
		}
		return configurationAttributes;
	}	

	/**
	 * Returns the map of the calling thread only, so names gathered on another thread are not
	 * visible here.
	 */
	public static Map getLocalGenericAttributes(){
		return (Map)localGenericAttributes.get();
	}

	/**
	 * The argument must be non-null, because keySet() is called on it at once.
	 */
	public static void addGenericAttributes(Map newGenericAttributes){		

		for(Iterator iterator = newGenericAttributes.keySet().iterator(); iterator.hasNext(); ){
			iterator.next();
		}
		// putAll overwrites the values of names already present; only the names matter to the
		// later export.
		Map attributeMap = (Map) localGenericAttributes.get();
		attributeMap.putAll(newGenericAttributes);
	}	

	/**
	 * Reads the IdStartsWith and Type query parameters. On this path the customer name is always
	 * null, and a null request means no filtering at all.
	 */
	public INode generateGraph(Request request, IRegistrar registrar) {
		String idStartsWith;
		String typeOf;
		String customerName;
		if (request != null) {
			idStartsWith = request.getParameter("IdStartsWith");
			typeOf = request.getParameter("Type");
			customerName = null;
		} else {
			typeOf = null;
			idStartsWith = null;
			customerName = null;
		}

		return generateGraph(idStartsWith, typeOf, registrar, customerName);
	}

	/**
	 * Narrows the registrar records by an object-name prefix, a customer name and a component
	 * type, then builds the graph from what remains.
	 */
	public INode generateGraph(final String idStartsWith,String typeOf, final IRegistrar registrar, final String customerName) {

		LoggerManager.log("registrar", 5, "Starting health graph generation.");

		IRegistrar.Filter filter;
		// A custom filter is built only when a prefix or a customer name is non-empty; empty
		// strings count as absent and fall through to DEFAULT.
		if ((null != idStartsWith 
				&& idStartsWith.length() != 0) ||
				(null != customerName && customerName.length() != 0)){
			filter = new IRegistrar.Filter() {
				public boolean accept(RegistrarData data) {
					// A record is kept only if the default filter, the name-prefix test and the
					// customer test all accept it. For example, prefix "web" keeps "web01" and
					// drops "db01".
					return IRegistrar.Filter.DEFAULT.accept(data)
							&& isobjectNameStartsWith(data, idStartsWith) 
							&& isCustomerNameMatch(data, customerName);
				}
				
				private boolean isobjectNameStartsWith(RegistrarData data, String starts) {
					return starts == null ? true : data.getObjectName().startsWith(starts);
				}
				
				// Mediators take the name from their "Customer name" registration attribute,
				// probes ask RemoteMediatorFacade, and any other component type gets a null name,
				// so it is dropped whenever a name was asked for.
				private boolean isCustomerNameMatch(RegistrarData data, String name) {
					boolean match = true;
					if (name != null) {
						String currCustomerName = null;
						if (data.getComponentType().equals("mediator")){
							IRegistrationInfo customRegInfo = data.getCustomRegistrationInfo();
							if(customRegInfo != null){
								currCustomerName = customRegInfo.getStringAttributeNamed("Customer name");
							}
						} else if (data.getComponentType().equals("probe")){
							// Assumes every probe record is a RemoteProbe; anything else would
							// throw ClassCastException inside the filter.
							currCustomerName = RemoteMediatorFacade.getCustomerForProbe(registrar, (RemoteProbe) data);
						}
						if (currCustomerName == null || !currCustomerName.equals(name)){
							match = false;
						}
					}
					return match;
				}
			};
		} else {
			filter = IRegistrar.Filter.DEFAULT;
		}
		// Reduce set size to only include what we are looking for
		Set probeSet;
		// A Type of "probe" leaves the mediator set empty, "mediator" leaves the probe set empty,
		// and any other value empties both, so the graph then holds only the commander node.
		if (typeOf == null || typeOf.equals("probe")){
			probeSet = registrar.getAllOfTypeMatchId("probe", filter);
		} else {
			probeSet = new HashSet();
		}
		Set mediatorSet;
		if (typeOf == null || typeOf.equals("mediator")){
			mediatorSet = registrar.getAllOfTypeMatchId("mediator", filter);
		} else {
			mediatorSet = new HashSet();
		}
		return generateGraph(probeSet, mediatorSet, registrar);
	}

	/**
	 * The order of steps matters. The commander node must exist before anything attaches to it.
	 * assignMediatorCommNodes sets commandingServerId, which every later step uses to redirect the
	 * commanding mediator onto the root. Mediator status is set after linking because it walks the
	 * root's links. Probe status needs the final orphan map. Sorting and logs come last so that
	 * log entries stay at the end of each node's attributes.
	 */
	public INode generateGraph(Set probeSet, Set mediatorSet, IRegistrar registrar) {		
		INode commanderNode = initCommanderNode(registrar);		
		
		// Kept in the field for later use by initElementFromNode when the graph is written as XML.
		this.probeDataByID = getProbeDataByID(probeSet);
		Map probeNodesByID = getProbeNodesByID(probeSet);
		Map mediatorDataByID = getMediatorDataByID(mediatorSet);		
		Map mediatorNodesByID = getMediatorNodesByID(mediatorSet);
		assignMediatorCommNodes(registrar, mediatorNodesByID, commanderNode);
		
		addMediatorNodesToParentNode(mediatorNodesByID, mediatorDataByID, commanderNode);
		// Probes reported by active mediators are linked first; the map that comes back holds only
		// the probes still unclaimed.
		Map orphanedProbesByID =  addProbeNodesToMediators(mediatorNodesByID, mediatorDataByID, probeNodesByID, commanderNode, Examine.active_mediators);
		// Only probes left over from the active pass are offered to inactive mediators.
		orphanedProbesByID =  addProbeNodesToMediators(mediatorNodesByID, mediatorDataByID, orphanedProbesByID, commanderNode, Examine.inactive_mediators);
		// Anything still unclaimed after both passes hangs directly off the root.
		addOrphanedProbeNodesToCommander(orphanedProbesByID, commanderNode);
		setStatusForMediators(mediatorDataByID,commanderNode);	
		addPreviouslyAssignedProbesToMediators(mediatorNodesByID, mediatorDataByID, commanderNode);
		// Each probe's link status was already copied from the node when it was linked, so errors
		// added here change the node's status but not its incoming link.
		setStatusForProbes(probeNodesByID, probeDataByID, orphanedProbesByID); 
		finalizeNodesInMap(probeNodesByID, probeDataByID, commanderNode);
		finalizeNodesInMap(mediatorNodesByID, mediatorDataByID, commanderNode);
		return commanderNode;
	}

	/**
	 * Status is set before the info maps are read, because addInfoToNodeAttributes looks at it to
	 * choose the "Up time" text and whether to scale Load. A null record gives an empty Node with
	 * nothing set.
	 */
	public INode initRegisteredNode(RegistrarData registrarData){
		INode registeredNode = new Node();
		if(registrarData == null){
			return registeredNode;
		}
		registeredNode.setType(registrarData.getComponentType());
		registeredNode.setNodeID(registrarData.getObjectID());
		registeredNode.setName(registrarData.getObjectName());	

		if (registrarData.isActive()){
			registeredNode.setStatus("good");
		} else {
			registeredNode.setStatus("inactive");
		}
		
		// Added only when the record was created on a different LAN ID than the one it has now.
		if (registrarData.getCreatedWithLanID() != null && 
				!registrarData.getCreatedWithLanID().equals(registrarData.getLanID())){
			registeredNode.addAttribute(new Attribute("Original LAN ID", registrarData.getCreatedWithLanID()));
		}

		// Registration attributes are added before keep-alive attributes; health checks in
		// scaleValueForIntegerAttributeAndNode may change the status set above.
		IRegistrationInfo registrationInfo = registrarData.getCustomRegistrationInfo();	
		if (registrationInfo != null){					
			addInfoToNodeAttributes(registeredNode, registrationInfo);

		} else {
			LoggerManager.log("registrar", 5,
					"No registration info found for node: " + registeredNode.getName());
		}
		IKeepAliveInfo keepAliveInfo = registrarData.getLatestKeepAliveInfo();		
		if (keepAliveInfo != null){			
			addInfoToNodeAttributes(registeredNode, keepAliveInfo);
		} else {
			LoggerManager.log("registrar", 5,
					"No keep-alive info found for node: " + registeredNode.getName());
		}
		return registeredNode;		
	}

	/**
	 * Turns each entry of the info map that has a String key and a Serializable value into an
	 * attribute, normalizes unknown values, and may veto adding some of them. Every attribute is
	 * also given visibility and categories, including those left off the node.
	 */
	public void addInfoToNodeAttributes(INode node, IRegistrarInfo info){		
		Map attributeMap = null;
		if ( info != null ){
			attributeMap = info.getInfoMap();		
		}		
		if(attributeMap != null){
			for(Iterator iterator = attributeMap.keySet().iterator(); iterator.hasNext(); ){
				Object keyObject = iterator.next();
				if(keyObject instanceof String){
					String key = (String)keyObject;
					Object valueObject = attributeMap.get(key);		

					boolean addAttribute = true;
					
					if(valueObject instanceof Serializable){
						Serializable serializable = (Serializable)valueObject;
						
						IAttribute attribute = new Attribute(key, serializable);
						
						// A negative Integer becomes "<unknown>" and skips scaling, so a Load of
						// -1 shows "<unknown>" and no events-per-sec attribute is made. A
						// non-negative one goes through scaling, whose return value decides
						// whether it is added.
						if(serializable instanceof Integer){
							if(((Integer)serializable).intValue() < 0){
								attribute.setValue("<unknown>");
							} else {
								addAttribute = scaleValueForIntegerAttributeAndNode(attribute, node);
							}
						} else if(serializable instanceof Short){
							if(((Short)serializable).intValue() < 0){
								attribute.setValue("<unknown>");
							}
						} else if(serializable instanceof Long){
							if((Long)serializable < 0){
								attribute.setValue("<unknown>");
							}
						} else if(serializable instanceof String){
							if(((String)serializable).equals("")){
								attribute.setValue("<unknown>");
							}
						}

						// A Long "Up time" holds the launch time in epoch ms. A negative one was
						// already replaced by the "<unknown>" string above, so it fails the
						// instanceof test and is left unchanged.
						if(key.equals("Up time") && attribute.getValue() instanceof Long){
							Long dateValue = (Long)attribute.getValue();
							String uptime = null;
							if(node.statusIs("inactive")){
								uptime = "process inactive";
							} else {
								uptime = getUptimeStringForDate(dateValue);
							}
							
							attribute.setValue(uptime);
						}	
						
						// Unreachability entries are left off ordinary nodes; initCommanderNode
						// turns them into errors on the root instead.
						if(key.startsWith("Server unreachable") || key.startsWith("Probe unreachable")){
							addAttribute = false;
						}

						// Probe Group is kept only on probe nodes; parseXMLIntoGraph later reads
						// it from probes to group them under their parent.
						if(key.equals("Probe Group") && !node.getType().equals("probe")){
							addAttribute = false;
						}

						if(addAttribute){
							node.addAttribute(attribute);
						}
						setVisibilityForAttribute(attribute);
						categorizeAttribute(attribute);
						
						
						// Both maps must be non-null, because containsKey is called on them below.
						Map newGenericStringAttributes = info.getGenericStringAttributes();
						Map newGenericNumericAttributes = info.getGenericNumericAttributes();

						if(returnGenericAttributes){
							addGenericAttributes(newGenericStringAttributes);
							addGenericAttributes(newGenericNumericAttributes);
						}

						// Only an attribute that got no category from the tables and that the info
						// lists as a generic attribute falls into "Miscellaneous".
						if((attribute.getCategories() == null || attribute.getCategories().size() == 0) &&
								(newGenericStringAttributes.containsKey(attribute.getName()) ||
										newGenericNumericAttributes.containsKey(attribute.getName()))){
							attribute.addCategory("Miscellaneous");
							LoggerManager.log("registrar", 5, 
									"    Did not recognize attribute: " + key);
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the last super_mediator record the set's iterator yields; with several records, which
	 * one that is depends on set order. At least one record is required, because commanderData is
	 * dereferenced below.
	 */
	private INode initCommanderNode(IRegistrar registrar){
		LoggerManager.log("registrar", 5, "Generating commander node.");

		Set commanderSet = registrar.getAll("super_mediator");
		Iterator commanderIterator = commanderSet.iterator();
		RegistrarData commanderData = null;
		while(commanderIterator.hasNext()){
			commanderData = (RegistrarData)commanderIterator.next();
		}
		INode commanderNode = initRegisteredNode(commanderData);
		// Overwrites the name and type taken from the record so the XML element and
		// parseXMLIntoGraph can recognize the root.
		commanderNode.setName(NODE_TYPE_COMMANDER);
		commanderNode.setType(NODE_TYPE_COMMANDER);

		// Assumes the commander's keep-alive info is a KeepAliveInfo.
		KeepAliveInfo kai = (KeepAliveInfo)commanderData.getLatestKeepAliveInfo();
		if (kai != null){			
			setLastUpdateAndSkew(commanderNode, kai);
			if(kai.getGenericStringAttributes() != null && kai.getGenericStringAttributes().size() > 0){
				for (Iterator iterator = kai.getGenericStringAttributes().entrySet().iterator();iterator.hasNext();){
					Map.Entry nextAttribute = (Map.Entry)iterator.next();
					String key = (String)nextAttribute.getKey();

					if(key.equals("Diagnostics Time Synch")){
						String timeSynch = (String)nextAttribute.getValue();
						// Any value other than empty or "true", for example "false", marks the
						// root as an error.
						if(timeSynch != null && !timeSynch.equals("") && !timeSynch.equals("true")){
							addErrorToGraphElement(commanderNode, SUPER_MEDIATOR_TIME_SYNCH_ERROR, true);							
						}
					} else if(key.startsWith("Server unreachable")){
						String value = (String)nextAttribute.getValue();	
						String message = "Server unreachable: " + value;
						addErrorToGraphElement(commanderNode, message, true);
					} else if(key.startsWith("Probe unreachable")){
						String value = (String)nextAttribute.getValue();	
						String message = "Probe unreachable: " + value;
						addErrorToGraphElement(commanderNode, message, true);
					}
				}
			}
		}		
		// Sorted before addLogsToNode, so the log entries stay at the end in the order that method
		// gives them.
		if(commanderNode.getAttributes() != null){
			Collections.sort(commanderNode.getAttributes());
		}
		addLogsToNode(commanderNode, commanderData);
		return commanderNode;
	}

	/**
	 * Keyed by object ID; if two records share an ID, the one iterated later wins.
	 */
	public Map getProbeDataByID(Set probeSet){
		Iterator probeIterator = probeSet.iterator();
		Map probeDataByID = new Hashtable();
		while (probeIterator.hasNext()){
			RegistrarData data = (RegistrarData)probeIterator.next();
			probeDataByID.put(data.getObjectID(), data);
		}
		return probeDataByID;
	}

	/**
	 * Builds one node per probe and flags duplicates. Active probes are keyed by name plus host
	 * (for example "p1" on "h1" gives "p1h1"). A second active probe with the same key marks both
	 * nodes "error" with a warning, unless its VM description starts with ".NET". An inactive
	 * probe is dropped if an active probe has the same key. With three active duplicates the map
	 * holds the latest ID, so the third is compared with the second.
	 */
	public Map getProbeNodesByID(Set probeSet) {
		Iterator probeIterator = probeSet.iterator();
		Map probesByID = new Hashtable();
		Map<String,String> activeProbesByNameWithId = new HashMap<String,String>();
		Map<String,String> inactiveProbesByIdWithName = new HashMap<String,String>();

		while (probeIterator.hasNext()) {
			RegistrarData currProbeData = (RegistrarData)probeIterator.next(); 
			INode currProbeNode = initRegisteredNode(currProbeData);
			probesByID.put(currProbeNode.getNodeID(), currProbeNode);
			
			if (currProbeData.isActive()){
				String dupProbeId = activeProbesByNameWithId.put(currProbeNode.getName() + currProbeData.getObjectHost(), currProbeNode.getNodeID());
				if ( dupProbeId != null){
					String vm = ((ProbeRegistrationInfo)currProbeData.getCustomRegistrationInfo()).getJvmDescription();
					if (vm != null && vm.startsWith(".NET")){
						continue;
					}
					String msg = "Duplicate ProbeID [" + currProbeNode.getName() + "] configured on " + dupProbeId + " and " + currProbeNode.getNodeID();
					// The warning is added without a status change; the status is then forced to
					// "error" by hand, which also overrides "inactive" or "fair".
					addWarningToGraphElement(currProbeNode, msg, false);
					currProbeNode.setStatus("error");
					// we've found a second node in the registrar with the same ID, add a red marker to it
					INode dupNode = (INode)probesByID.get(dupProbeId);
					addWarningToGraphElement(dupNode, msg, false);
					dupNode.setStatus("error");
				}
			} else {
				inactiveProbesByIdWithName.put(currProbeNode.getNodeID(), currProbeNode.getName() + currProbeData.getObjectHost());
			}
		}
		
		// Example: active probe id A and inactive probe id B are both "p1" on host "h1"; B finds A
		// under "p1h1" and is removed, so only A appears in the graph.
		for (String probeId : inactiveProbesByIdWithName.keySet()){
			String inactiveProbeName = inactiveProbesByIdWithName.get(probeId);
			String activeProbeId = activeProbesByNameWithId.get(inactiveProbeName);
			if (activeProbeId != null){
				INode probeInQuestion = (INode)probesByID.get(probeId);
				// remove the inactive probe from our probe list if an active counterpart exists
				if (inactiveProbeName.startsWith(probeInQuestion.getName())){
					probesByID.remove(probeId);
				}
			}
		}
		
		return probesByID;
	}

	/**
	 * Keyed by object ID, the same key getMediatorNodesByID uses, so data and node can be looked
	 * up with the node's ID.
	 */
	public Map getMediatorDataByID(Set mediatorSet){
		Iterator mediatorIterator = mediatorSet.iterator();
		Map mediatorDataByID = new Hashtable();
		LoggerManager.log("registrar", 5, 
				"Creating mediator data map");
		while (mediatorIterator.hasNext()){
			RegistrarData data = (RegistrarData)mediatorIterator.next();
			mediatorDataByID.put(data.getObjectID(), data);
		}
		return mediatorDataByID;
	}

	public Map getMediatorNodesByID(Set mediatorSet){
		Map mediatorNodesByID = new Hashtable();
		Iterator mediatorIterator = mediatorSet.iterator();
		LoggerManager.log("registrar", 5, 
				"Creating mediator node map");
		while (mediatorIterator.hasNext()) {
			RegistrarData mediatorData = (RegistrarData)mediatorIterator.next();
			INode mediatorNode = initRegisteredNode(mediatorData);
			mediatorNodesByID.put(mediatorData.getObjectID(), mediatorNode);
		}		
		return mediatorNodesByID;
	}

	public void assignMediatorCommNodes(IRegistrar registrar, Map mediatorNodesByID, INode commandingNode){
		LoggerManager.log("registrar", 5, "Adding mediator comm nodes to mediators");
		Set mcaSet = registrar.getAll("mediatormca");
		Iterator mcaIterator = mcaSet.iterator();
		Set superMediatorSet = registrar.getAll("super_mediator");
		RegistrarData superMediatorData = (RegistrarData)superMediatorSet.iterator().next();
		while (mcaIterator.hasNext()) {
			RegistrarData data = (RegistrarData)mcaIterator.next();
			IAttribute attr = new Attribute("URL",data.getProtocol() + "://" + data.getObjectHost() 
					+ ":" + String.valueOf(data.getObjectPort()));
			setVisibilityForAttribute(attr);
			categorizeAttribute(attr);
			if (data.getObjectPort() == superMediatorData.getObjectPort()
					&& data.getObjectHost().equals(superMediatorData.getObjectHost())){
				commandingNode.addAttribute(attr);
				commandingServerId = data.getObjectID();
			} else {
				Object lookupObject = mediatorNodesByID.get(data.getObjectID());
				if(lookupObject != null){
					INode mediatorNode = (INode)lookupObject;
					mediatorNode.addAttribute(attr);
				}
			}
		}			
	}

	/**
	 * Links every mediator to the root except the commanding server's own record, which the root
	 * itself stands for. While commandingServerId is null every mediator is linked.
	 */
	private void addMediatorNodesToParentNode(Map mediatorNodesByID, Map mediatorDataByID, INode commanderNode){
		LoggerManager.log("registrar", 5, 
				"Adding mediator nodes to the Commander.");
		if(mediatorNodesByID.isEmpty()){
			return;
		}
		
		for (Iterator iterator = mediatorNodesByID.keySet().iterator();iterator.hasNext();){
			String mediatorId = (String)iterator.next();		
			if ( ! mediatorId.equalsIgnoreCase(commandingServerId)){
				INode mediatorNode = (INode)mediatorNodesByID.get(mediatorId);
				INodeLink mediatorLink = new NodeLink(mediatorNode);
				commanderNode.addNodeLink(mediatorLink);
			}
		}		
	}	

	/**
	 * Starts from a copy of the input probes as orphan candidates. For each mediator of the
	 * requested status it reads the probe IDs from the keep-alive info together with the load and
	 * run lists that share their indexes. Each probe adds a "Probe-n" attribute to the mediator
	 * and, when its node is known, a link that removes it from the orphans. With no mediators the
	 * whole copy comes back.
	 */
	public Map addProbeNodesToMediators(Map mediatorNodesByID, Map mediatorDataByID, Map probeNodesByID, INode commandingServer, Examine examineMediatorWithStatus){
		Map orphanedProbes = new Hashtable(probeNodesByID);

		if(mediatorNodesByID.isEmpty()){
			return orphanedProbes;
		}

		for(Iterator mediatorIterator = mediatorNodesByID.values().iterator();mediatorIterator.hasNext();){
			INode mediatorNode = (INode)mediatorIterator.next();
			// Mediators of the other status are skipped in this pass.
			if ((examineMediatorWithStatus == Examine.active_mediators && mediatorNode.statusIs("inactive")) || 
					(examineMediatorWithStatus == Examine.inactive_mediators && !mediatorNode.statusIs("inactive"))){
				// don't look at probes associated with mediators of the wrong status
				continue;
			}
			RegistrarData mediatorData = (RegistrarData)mediatorDataByID.get(mediatorNode.getNodeID());
			// Assumes mediator keep-alive info is a MediatorKeepAliveInfo.
			if (mediatorData.getLatestKeepAliveInfo() != null){
				MediatorKeepAliveInfo mkai = (MediatorKeepAliveInfo)mediatorData.getLatestKeepAliveInfo();
				List probeList = mkai.getProbes();
				List probeLoadList = mkai.getProbeLoads();
				List probeRunList = mkai.getRuns();				
				if (probeList != null && !probeList.isEmpty()){
					for (int i = 0; i < probeList.size(); i++){
						String probe = (String)probeList.get(i);	
						String probeLoad = "N/A";
						String probeRun = EMPTY_VALUE;
						// The load and run lists must be non-null whenever probes are listed; a
						// missing entry leaves the load at "N/A" and no run text.
						if(i < probeLoadList.size()){
							probeLoad = probeLoadList.get(i).toString();
						}
						if(i < probeRunList.size()){
							String runID = probeRunList.get(i).toString();
							// Example: probe "p1", load 12, run "7" gives "p1 (12) Run 7"; an
							// empty run ID gives "p1 (12) " with no run part.
							if(runID != null && runID.length() > 0){
								probeRun = "Run " + probeRunList.get(i).toString();
							}
						}

						Attribute attr = new Attribute("Probe-" + (i +1),probe + " (" + probeLoad + ") " + probeRun);
						setVisibilityForAttribute(attr);
						categorizeAttribute(attr);
						// For the commanding mediator, both the attribute and the probe link go to
						// the root; mediatorNode then stays the root for this mediator's remaining
						// probes.
						if (mediatorNode.getNodeID().equalsIgnoreCase(commandingServerId)){
							mediatorNode = commandingServer;
						}
						mediatorNode.addAttribute(attr);

						// The reported probe string is looked up as a probe node ID. In the
						// inactive pass the map holds only the orphans, so probes already linked
						// are not linked again.
						INode probeNode = (INode)probeNodesByID.get(probe);
						if(probeNode != null){
							orphanedProbes.remove(probeNode.getNodeID());
							INodeLink probeLink = new NodeLink(probeNode);
							// Copies the node's status at the time of linking; later status
							// changes on the node do not reach the link.
							probeLink.setStatus(probeNode.getStatus());
							mediatorNode.addNodeLink(probeLink);
						}
					}
				}
			}
		}
		return orphanedProbes;
	}

	/**
	 * Every orphan link is marked "inactive" whatever the probe node's own status is.
	 */
	public void addOrphanedProbeNodesToCommander(Map orphanedNodesByID, INode commanderNode){

		if (orphanedNodesByID.isEmpty()){
			return;
		}

		for(Iterator iterator = orphanedNodesByID.values().iterator();iterator.hasNext();){
			INode probeNode = (INode)iterator.next();
			INodeLink probeLink = new NodeLink(probeNode);
			probeLink.setStatus("inactive");
			commanderNode.addNodeLink(probeLink);
		}
	}
	
	/**
	 * Each mediator gets "AssignedProbe-n" attributes numbered from 1, holding the probe and the
	 * Date built from its stored millis, e.g. ("p2", t) becomes "p2 (" + new Date(t) + ")".
	 * Assumes the records are MediatorData, and the commanding mediator's entries go to the root.
	 */
	private void addPreviouslyAssignedProbesToMediators(Map mediatorNodesByID, Map mediatorDataByID, INode commanderNode){
		for(Iterator mediatorIterator = mediatorNodesByID.values().iterator();mediatorIterator.hasNext();){
			INode mediatorNode = (INode)mediatorIterator.next();
			MediatorData mediatorData = (MediatorData)mediatorDataByID.get(mediatorNode.getNodeID());					
			mediatorData.getPreviouslyAssignedProbes();
			int i=0;
			for(Map.Entry<String, Long> entry : mediatorData.getPreviouslyAssignedProbes().entrySet()) {
				String probe = entry.getKey();
				Date timestamp = new Date(entry.getValue());	
				Attribute attr = new Attribute("AssignedProbe-" + ++i,probe + " (" + timestamp + ")");
				setVisibilityForAttribute(attr);
				categorizeAttribute(attr);
				if (mediatorNode.getNodeID().equalsIgnoreCase(commandingServerId)){
					mediatorNode = commanderNode;
				}
				mediatorNode.addAttribute(attr);
			}
		}
	}
	
	/**
	 * Walks the root's links, which also include links to orphan probes; those IDs are not in the
	 * mediator map, so they are skipped. The commanding mediator has no link, so its data is
	 * applied to the root node with a null link.
	 */
	private void setStatusForMediators(Map mediatorDataByID, INode parentNode){
		if (parentNode == null){
			return;
		}
		List parentLinks = parentNode.getNodeLinks();		
		for (Iterator linkIterator = parentLinks.iterator(); linkIterator.hasNext();){
			INodeLink mediatorLink = (INodeLink)linkIterator.next();
			INode mediatorNode = mediatorLink.getChildNode();
			RegistrarData mediatorData = (RegistrarData)mediatorDataByID.get(mediatorNode.getNodeID());
			if ( mediatorData != null ){
				setMediatorNodeAndLinkStatus(mediatorLink, mediatorNode, mediatorData);
			}
		}
		// Graph commanding mediator is the actual root.  Health graph's root is commanding mediator's parent.
		// for the commanding mediator, we don't set the link but, rather, the root node itself
		if (commandingServerId != null && mediatorDataByID.containsKey(commandingServerId)){
			setMediatorNodeAndLinkStatus(null, parentNode, (RegistrarData)mediatorDataByID.get(commandingServerId));
		}
	}	
	
	/**
	 * The link starts at "inactive" and changes only if the keep-alive info is a
	 * MediatorKeepAliveInfo. Last update and skew are added even to inactive nodes. The early
	 * return for an inactive node also skips setting the link status at the end.
	 */
	private void setMediatorNodeAndLinkStatus(INodeLink mediatorLink, INode mediatorNode, RegistrarData mediatorData){
		String linkStatus = "inactive";
		if (mediatorData.getLatestKeepAliveInfo() != null && mediatorData.getLatestKeepAliveInfo() instanceof MediatorKeepAliveInfo){
			MediatorKeepAliveInfo mkai = (MediatorKeepAliveInfo)mediatorData.getLatestKeepAliveInfo();				
			setLastUpdateAndSkew(mediatorNode, mkai);					

			boolean isCommandingServer = mediatorData.getObjectID().equalsIgnoreCase(commandingServerId);
			if (isCommandingServer){
				// The root's own keep-alive attributes came from the super_mediator record, so the
				// commanding mediator's keep-alive attributes are merged in here.
				addInfoToNodeAttributes(mediatorNode, mkai);						
			}
			
			// don't set status or add errors if node is inactive
			if (mediatorNode.statusIs("inactive")){
				return;
			}
			
			long droppedSamples = mkai.getDroppedSamples();
			long publishedSamples = mkai.getSuccessfulSamples();
			// Any published samples reset the marker to -1. With zero, the first sighting stores
			// the current time: a mediator at zero from t=0 stays "good" at t=30s and turns
			// "inactive" after t=60s until a positive count resets it. A negative count leaves the
			// link "inactive".
			if(publishedSamples > 0){
				lastUnsuccessfulSamples.put(mkai.getOid(), -1L);
				linkStatus = "good";
			} else if (publishedSamples == 0){
				Long lastUnsuccessfulSamplesTime = lastUnsuccessfulSamples.get(mkai.getOid());
				if(lastUnsuccessfulSamplesTime == null){
					lastUnsuccessfulSamplesTime = new Long(-1);
				}
				if (lastUnsuccessfulSamplesTime < 0){
					lastUnsuccessfulSamples.put(mkai.getOid(), System.currentTimeMillis());
					linkStatus = "good";
				} else if((System.currentTimeMillis() - lastUnsuccessfulSamplesTime) > GOOD_STATUS_TIMEOUT_VALUE){
					linkStatus = "inactive";
				} else {
					linkStatus = "good";
				}
			}

			// Any dropped samples add an error and turn the node to "error".
			if (droppedSamples > 0){
				addErrorToGraphElement(mediatorNode, MEDIATOR_CONNECTION_ERROR, true);
			}					

			short superMediatorStatus = mkai.getSuperMediatorConnectionStatus();
			String sm = mkai.getSuperMediatorConfiguration();
			// A connection status of 0 adds an error that names the configured supermediator, or
			// "<unknown>" if none is configured.
			if (superMediatorStatus == 0){
				if (sm == null || sm.length() == 0){
					sm = "<unknown>";
				}
				addErrorToGraphElement(mediatorNode, SUPER_MEDIATOR_CONNECTION_ERROR + sm,  true);
			}

			if (!isCommandingServer){
				// The time-synch flag bit must be set on non-commanding mediators. The final
				// setStatus below runs after this, so the link's status ends as linkStatus while
				// its Error attribute remains.
				if ((mkai.getFlags() & IRegistrarInfo.MEDIATOR_TIME_SYNCH) != IRegistrarInfo.MEDIATOR_TIME_SYNCH){
					addErrorToGraphElement(mediatorLink, MEDIATOR_TIME_SYNCH_ERROR, true);
					addErrorToGraphElement(mediatorNode, MEDIATOR_TIME_SYNCH_ERROR, true);
				}
			}
			
			if (! mkai.hasValidLicense()){
				addErrorToGraphElement(mediatorNode, MEDIATOR_LICENSE_ERROR, true);
			}			
		}		
		if(mediatorLink != null){
			mediatorLink.setStatus(linkStatus);				
		}
	}

	/**
	 * A probe counts as orphaned when it is still in the final orphan map, which drives the extra
	 * connection errors in setProbeNodeStatus.
	 */
	public void setStatusForProbes(Map probeNodesByID, Map probeDataByID, Map orphanedProbesByID){

		Collection probes = probeNodesByID.values();
		if(probes == null || probes.isEmpty()){
			return;
		}
		for(Iterator probeIterator = probes.iterator();probeIterator.hasNext();){
			INode probeNode = (INode)probeIterator.next();
			RegistrarData probeData = (RegistrarData)probeDataByID.get(probeNode.getNodeID());
			setProbeNodeStatus(probeNode, probeData, (orphanedProbesByID.get(probeNode.getNodeID())) != null);
		}
	}

	/**
	 * Assumes the probe's registration and keep-alive info are ProbeRegistrationInfo and
	 * ProbeKeepAliveInfo. A null keep-alive makes setLastUpdateAndSkew and addRunsToNode return
	 * early. Last update and runs are added before the inactive check, so inactive probes still
	 * show them.
	 */
	public void setProbeNodeStatus(INode probeNode,RegistrarData probeData, boolean orphaned){

		ProbeRegistrationInfo pri =  (ProbeRegistrationInfo)probeData.getCustomRegistrationInfo();
		ProbeKeepAliveInfo pkai = (ProbeKeepAliveInfo)probeData.getLatestKeepAliveInfo();	
		setLastUpdateAndSkew(probeNode, pkai);
		addRunsToNode(probeNode, pkai);

		// don't set status or add errors if node is inactive
		if (probeNode.statusIs("inactive")){
			return;
		}

		boolean validPointsFileFound = false;
		if(pri != null){
			String instrumentation = pri.getPointsFile();
			// The instrumentation counts as valid only when it is non-empty and not "<unknown>";
			// otherwise the probe gets an error.
			if(instrumentation != null && instrumentation.length() > 0 && !instrumentation.equals("<unknown>")){
				validPointsFileFound = true;
			}
		}

		if(!validPointsFileFound){
			addErrorToGraphElement(probeNode, INSTRUMENTATION_NOT_FOUND_FOR_PROBE, true);
		}

		if(pkai != null){
			List statuses = pkai.getMediatorConnectionStatuses();
			List mediators = pkai.getMediators();
			if(statuses != null && !statuses.isEmpty()){
				// Statuses and mediator IDs are paired by index, and a missing mediator becomes
				// "<unknown>". An orphaned probe gets one connection error per entry, and a status
				// in 4 to 7 adds another, so the same text can appear twice.
				for(int i=0; i < statuses.size(); i++){					
					short status = ((Short)statuses.get(i)).shortValue();
					String mediatorID = "<unknown>";
					if(i < mediators.size()){
						mediatorID = (String)mediators.get(i);
					}
					if(orphaned){
						addErrorToGraphElement(probeNode, PROBE_CONNECTION_ERROR + mediatorID, true);
					}
					// flag an error for connection statuses that indicate communication problems with the mediator
					switch(status){
					case 4:
					case 5:
					case 6:
					case 7:
						addErrorToGraphElement(probeNode, PROBE_CONNECTION_ERROR + mediatorID, true);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Each error string is added as an Error; the status turns to "error" only when the node is
	 * not inactive. The list items must be Strings.
	 */
	public void addComponentLogsToNode(INode node, RegistrarData data){
		if(data == null)
			return;

		List errors = data.getErrors();
		if (errors != null){				
			Iterator errorIterator = errors.iterator();			     
			while(errorIterator.hasNext()){
				String error = (String)errorIterator.next();
				addErrorToGraphElement(node, error, !node.statusIs("inactive"));					
			}
		}
	}

	/**
	 * Requires a non-null record. Errors and warnings are merged and sorted by the
	 * TimestampedEvent natural order, then each becomes a TimestampedAttribute named by its date
	 * string, in the "Log" category and hidden from the tooltip.
	 */
	public void addLogsToNode(INode node, RegistrarData nodeSource){
		List errorsAndWarnings = new ArrayList(nodeSource.getErrors());
		errorsAndWarnings.addAll(nodeSource.getWarnings());
		Collections.sort(errorsAndWarnings);			     
		for(Iterator iterator = errorsAndWarnings.iterator(); iterator.hasNext();){
			TimestampedEvent nextEvent = (TimestampedEvent)iterator.next();
			TimestampedAttribute attribute = new TimestampedAttribute(nextEvent.getDate().toString(), 
					nextEvent.getDescription(), nextEvent.getTimestamp());
			attribute.addCategory("Log");
			attribute.setDisplayInTooltip(false);
			node.addAttribute(attribute);
		}			
	}

	/**
	 * Each non-empty run adds its own "Run" attribute, so a node with two runs carries two
	 * attributes of that name; null or empty runs are skipped.
	 */
	public void addRunsToNode(INode node, KeepAliveInfo kai){
		if (kai == null){
			return;
		}
		List runs = kai.getRuns();	
		if (runs != null){		
			for (Iterator runIterator = runs.iterator(); runIterator.hasNext();){
				String run = (String)runIterator.next();
				if (run != null && run.length() != 0){
					Attribute runAttr = new Attribute("Run",run);
					node.addAttribute(runAttr);
					setVisibilityForAttribute(runAttr);
					categorizeAttribute(runAttr);
				}
			}
		}
	}

	/**
	 * The return value tells addInfoToNodeAttributes whether to add the attribute. Load is
	 * rescaled and a raw events-per-sec copy is added; a positive Health is rescaled, may set a
	 * warning and status, and is kept off the node; a Trim depth of Integer.MAX_VALUE shows as
	 * "OFF".
	 */
	public boolean scaleValueForIntegerAttributeAndNode(IAttribute attribute, INode node){

		Integer rawInteger = (Integer)attribute.getValue();
		if (LoggerManager.isEnabledFor("registrar", 5)){
			LoggerManager.log("registrar", 5, "      raw int value: " + rawInteger);
		}
		if(attribute.getName().equals("Load")){
			int rawInt = rawInteger.intValue();
			if(rawInt > 0 && !node.statusIs("inactive")){
				// The square of log10 divided by 25: a Load of 100 gives 2*2/25 = 0.16, 100000
				// gives 25/25 = 1.0, and 1 gives 0.
				double scaledDouble = Math.log(rawInt) /Math.log(10) * (Math.log(rawInt) /Math.log(10) / 25);

				// Values above 1 are clamped, so any Load above 100000 scales to 1.0.
				if(scaledDouble > 1){
					scaledDouble = 1.0f;
				}
				Float scaledValue = new Float(scaledDouble);
				attribute.setValue(scaledValue);
				if (LoggerManager.isEnabledFor("registrar", 5)){
					LoggerManager.log("registrar", 5, "      scaled int value: " + scaledValue);
				}
			}
			else{
				// A Load of 0, or any Load on an inactive node, is stored as 0.0.
				attribute.setValue(new Float(0.0f));
			}

			Attribute displayAttribute;
			if(node.getType().equals("mediator")){
				// Mediators show the raw load as "Probe events per sec" and every other type as
				// "Events per sec"; both names are in the visible and metric tables.
				displayAttribute = new Attribute("Probe events per sec", rawInteger);
			}
			else{
				displayAttribute = new Attribute("Events per sec", rawInteger);
			}
			setVisibilityForAttribute(displayAttribute);
			categorizeAttribute(displayAttribute);
			node.addAttribute(displayAttribute);
		}
		else if(attribute.getName().equals("Health")){
			int rawInt = rawInteger.intValue();
			if(rawInt > 0){
				// A Health of 75 becomes 0.75.
				Float scaledValue = new Float(rawInteger.floatValue()/100);
				attribute.setValue(scaledValue);
				if (LoggerManager.isEnabledFor("registrar", 5)){
					LoggerManager.log("registrar", 5, "      scaled int value: " + scaledValue);
				}

				// set warning status and warning text on low health
				if (node.statusIs("good")){

					String probeWarning = "The probe is reporting that it is capturing data faster than it can handle it.";
					String serverWarning = "The server is reporting that it is receiving data from probes faster than it can process it.  Probes may begin throttling.";

					// The status changes only for nodes that are still "good". The 40 to 80 range
					// is tested first, so exactly 80 gives "fair"; 81 to 100 gives "poor", and
					// values above 100 leave the status as it is.
					if (40 <= rawInt && rawInt <= 80){
						if(node.getType().equals("probe")){
							addWarningToGraphElement(node, probeWarning, false); 
						}
						else if (node.getType().equals("mediator")){
							addWarningToGraphElement(node, serverWarning, false);
						}
						node.setStatus("fair");
					}
					else if (80 <= rawInt && rawInt <= 100){
						if(node.getType().equals("probe")){
							addWarningToGraphElement(node, probeWarning, false);
						}
						else if (node.getType().equals("mediator")){
							addWarningToGraphElement(node, serverWarning, false);
						}
						node.setStatus("poor");
					}
				}
				// A positive Health never appears as a node attribute; only its effect on the
				// status and warnings remains.
				return false; // not added to the node
			}
			else{
				// A Health of 0 is stored as 0.0 and kept on the node.
				attribute.setValue(new Float(0.0f)); 
			}
		}
		else if(attribute.getName().equals("Trim depth")){
			if(rawInteger.intValue() == Integer.MAX_VALUE){
				attribute.setValue("OFF");
			}
		} 
		return true;
	}

	/**
	 * Sorts in place by the attributes' natural order, so the attribute list must be mutable and
	 * its elements comparable.
	 */
	public static void sortAttributesForNode(INode node){
		if (node.getAttributes() != null){
			Collections.sort(node.getAttributes());
		}
	}

	/**
	 * Sorts each node and then appends the logs from its record after the sorted attributes. The
	 * commanding mediator's node is sorted, but its logs go to the root, whose own attributes were
	 * sorted earlier in initCommanderNode.
	 */
	public void finalizeNodesInMap(Map nodeMap, Map nodeSources, INode commandingNode){
		if(nodeMap == null){
			return;
		}
		Iterator nodeIterator = nodeMap.values().iterator();
		while(nodeIterator.hasNext()){
			INode node = (INode)nodeIterator.next();
			sortAttributesForNode(node);
			RegistrarData data = (RegistrarData)nodeSources.get(node.getNodeID());
			if (node.getNodeID().equalsIgnoreCase(commandingServerId)){
				node = commandingNode;
			}
			addLogsToNode(node, data);
		}		
	}

	/**
	 * "Error" and "Warning" get "Status"; the metric and configuration checks then both run, so a
	 * name that matches both would get both categories.
	 */
	public static void categorizeAttribute(IAttribute attribute){
		if(attribute == null){
			return;
		}
		if (attribute.getName().equals("Error")){
			attribute.addCategory("Status");
		}
		else if (attribute.getName().equals("Warning")){
			attribute.addCategory("Status");
		}		
		checkIfAttributeIsMetric(attribute);
		checkIfAttributeIsConfiguration(attribute);
	}

	/**
	 * Only ever switches tooltip display on: names in the visible table, or starting with "Probe-"
	 * or "Server-". Other attributes keep whatever flag they already had.
	 */
	public static void setVisibilityForAttribute(IAttribute attribute) {
		if (attribute == null) {
			return;
		}
		if(getVisibleAttributes().containsKey(attribute.getName())){
			attribute.setDisplayInTooltip(true);
		}
		else if(attribute.getName().startsWith("Probe-") || attribute.getName().startsWith("Server-")){
			attribute.setDisplayInTooltip(true);
		}
	}	

	/**
	 * Exact table names plus the "Probe-" and "Server-" prefixes, so mediator probe lists such as
	 * "Probe-1" count as metrics.
	 */
	public static void checkIfAttributeIsMetric(IAttribute attribute){
		if(attribute == null){
			return;
		}
		if(getMetricAttributes().containsKey(attribute.getName())){
			attribute.addCategory("Metric");
		}
		else if(attribute.getName().startsWith("Probe-") || attribute.getName().startsWith("Server-")){
			attribute.addCategory("Metric");
		}
	}

	/**
	 * Exact table names plus the "Log file-", "Property-" and "Property file-" prefixes.
	 */
	public static void checkIfAttributeIsConfiguration(IAttribute attribute){
		if(attribute == null){
			return;
		}
		if(getConfigurationAttributes().containsKey(attribute.getName())){
			attribute.addCategory("Configuration");
		}
		else if(attribute.getName().startsWith("Log file-") || attribute.getName().startsWith("Property-") || 
				attribute.getName().startsWith("Property file-")){
			attribute.addCategory("Configuration");
		}
	}

	/**
	 * With changeStatus, any element that is not inactive turns "error", and a link turns "error"
	 * even when it is inactive; an inactive node keeps "inactive" and only gains the Error
	 * attribute.
	 */
	public void addErrorToGraphElement(IGraphElement element, String error, boolean changeStatus){
		Attribute attr = new Attribute("Error", error);
		attr.setDisplayInTooltip(false);
		attr.addCategory("Status");
		element.addAttribute(attr);
		if(changeStatus){
			if (! element.statusIs("inactive")){
				element.setStatus("error");
			}
			if(element instanceof INodeLink){
				if(element.statusIs("inactive")){
					element.setStatus("error");
				}
			}
		}

	}
	/**
	 * Adds a warning attribute to the element. Logging of each warning is rate-limited to once an hour.
	 * @param element The GraphElement to add the warning to.
	 * @param warning The warning directly to record in the log list for this element
	 * @param changeStatus A boolean signifying whether or not the status of the element should be updated to reflect this warning.
	 */
	public void addWarningToGraphElement(IGraphElement element, String warning, boolean changeStatus) {
		// Does nothing when either argument is null.
		if (warning != null && element != null){

			InfrequentLogger.getInfrequentLogger(Loggers.REGISTRAR, warning, null, InfrequentLogger.HOURLY).info("Adding warning for element: " + warning);

			Attribute attr = new Attribute("Warning", warning);
			attr.setDisplayInTooltip(false);
			attr.addCategory("Status");
			element.addAttribute(attr);
			if(changeStatus){
				// With changeStatus only a "good" element becomes "fair", so an element already in
				// "error" or "poor" keeps that status; an inactive link also becomes "fair".
				if (!element.statusIs("inactive") && element.statusIs("good")){
					element.setStatus("fair");
				}

				if(element instanceof INodeLink){
					if(element.statusIs("inactive")){
						element.setStatus("fair");
					}
				}
			}
		}
	}

	/**
	 * Splits the time since launch into days, hours, minutes and seconds; leading zero units are
	 * left out, but once a unit is shown every smaller unit follows. Example: 3,725,000 ms is 3725
	 * s, giving "1 hour(s) 2 minute(s) 5 second(s) " with a trailing space.
	 */
	public String getUptimeStringForDate(long launchTime) {
		Date currTime = new Date();
		long durationMillis = currTime.getTime() - launchTime;
		int timeInSeconds = (int) (durationMillis / 1000);
		int days = timeInSeconds / 86400;
		timeInSeconds -= days * 86400;
		int hours = timeInSeconds / 3600;
		timeInSeconds -= hours * 3600;
		int minutes = timeInSeconds / 60;
		timeInSeconds -= minutes * 60;
		int seconds = timeInSeconds;

		String elapsed = new String();
		boolean firstUnitFound = false;
		/* only show days if the process has been up for more than a day */
		if (days > 0) {
			elapsed = elapsed + days + " day(s) ";
			firstUnitFound = true;
		}
		if (hours > 0 || firstUnitFound) {
			elapsed = elapsed + hours + " hour(s) ";
			firstUnitFound = true;
		}
		if (minutes > 0 || firstUnitFound)
			elapsed = elapsed + minutes + " minute(s) ";
		elapsed = elapsed + seconds + " second(s) ";
		return elapsed;
	}

	/**
	 * Skew is (keep-alive timestamp minus dateCreated) in whole seconds, cut toward zero: 5,500 ms
	 * gives "5 sec (ahead of commander)" and -800 ms gives 0, "synched". dateCreated must be
	 * non-null. Commander nodes get only the last-update attribute.
	 */
	public void setLastUpdateAndSkew(INode node, KeepAliveInfo kai){
		if(kai == null){
			return;
		}
		Date lastUpdateCommander = kai.dateCreated;
		int delta = (int)((kai.getTimestamp() - lastUpdateCommander.getTime()) / 1000L);
		Attribute commTime = new Attribute("Last update (commander time)", lastUpdateCommander.toString());
		commTime.setDisplayInTooltip(false);
		commTime.addCategory("Metric");
		node.addAttribute(commTime);
		
		if(!node.getType().equals(NODE_TYPE_COMMANDER)){
			String skewDescriptor = null;
			if(delta > 0){
				skewDescriptor = " sec (ahead of commander)";
			} else if (delta < 0){
				skewDescriptor = " sec (behind commander)";
			} else {
				skewDescriptor = " sec (synched with Commander)";
			}			

			Attribute compTime = new Attribute("Time skew", delta + skewDescriptor);
			compTime.setDisplayInTooltip(false);
			compTime.addCategory("Metric");
			node.addAttribute(compTime);
		}
	}

	/**
	 * Walks the graph depth-first. Each node element gets one link child per outgoing link, even
	 * to nodes already written, and is then added to the flat list under the root after its
	 * children, so children come before their parents. writtenNodes stops both repeats and cycles.
	 */
	protected void dumpGraphToXML(INode currentNode, Element rootElement, Map writtenNodes){

		if(writtenNodes.containsKey(currentNode.getNodeID())){
			return;
		}

		Element currentNodeElement = new Element(currentNode.getType());		

		initElementFromNode(currentNodeElement, currentNode, writtenNodes);

		// JDOM's getChildren returns the element's live child list, so adding to it appends link
		// elements to the node element.
		List xmlLinkChildren = currentNodeElement.getChildren();			
		
		for(Iterator iterator = currentNode.getNodeLinks().iterator(); iterator.hasNext();){
			INodeLink nodeLink = (INodeLink)iterator.next();		
			
			INode childNode = nodeLink.getChildNode(); 

			Element currentLinkElement = new Element(XML_LINK);

			initElementFromLinkAndChildNode(currentLinkElement, nodeLink, childNode);

			xmlLinkChildren.add(currentLinkElement);

			dumpGraphToXML(childNode, rootElement, writtenNodes);
		}

		List xmlNodeChildren = rootElement.getChildren();
		xmlNodeChildren.add(currentNodeElement);		
	}

	/**
	 * First pass: every child of the root becomes a Node keyed by ID, while initNodeFromElement
	 * records its outgoing links in the links map. Second pass: each recorded link is attached to
	 * its parent. Every linked ID must name a node element, since childNode is dereferenced. The
	 * last commander-typed element becomes the root, and null is returned if there is none.
	 */
	public static Node parseXMLIntoGraph(Element rootElement, Map nodes, Map links) {		

		List elements = rootElement.getChildren();

		Iterator elementIterator = elements.iterator();

		Node rootNode = null;

		while(elementIterator.hasNext()) {

			Element currentElement = (Element)elementIterator.next();
			Node currentNode = new Node();
			initNodeFromElement(currentElement, currentNode, links);
			if(currentNode.getType().equals(GraphModel.NODE_TYPE_COMMANDER)){
				rootNode = currentNode;
			}
			nodes.put(currentNode.getNodeID(), currentNode);
		}	

		Iterator parentIDIterator = links.keySet().iterator();

		//Now all nodes and links have been extracted and can be merged into graph model
		while(parentIDIterator.hasNext()) {
			String parentID = (String)parentIDIterator.next();

			Node parentNode = (Node)nodes.get(parentID);
			Map linkTargets = (Map)links.get(parentID);

			Iterator targetIDIterator = linkTargets.keySet().iterator();

			while(targetIDIterator.hasNext()) {

				String childID = (String)targetIDIterator.next();
				Node childNode = (Node)nodes.get(childID);
				// Each child records its parent's name; if a node is linked from several parents,
				// the last one processed wins.
				childNode.setMediator(parentNode.getName());
				if (childNode.getType().equals("probe")){
					IAttribute pgAttribute = childNode.findAttributeByName("Probe Group");
					// A probe without a Probe Group is filed under the EMPTY_VALUE group on its
					// parent, with its name and status.
					parentNode.addProbeGroup(pgAttribute==null? EMPTY_VALUE: ((String)pgAttribute.getValue()), childNode.getName(), childNode.getStatus());
				}
				Element childElement = (Element)linkTargets.get(childID);
				NodeLink childLink = new NodeLink(childNode);
				// The link status comes from the Status attribute saved on the link element, not
				// from the child node.
				childLink.setStatus(childElement.getAttributeValue("Status"));
				parentNode.addNodeLink(childLink);
			}
		}

		return rootNode;
	}

	/**
	 * Writes ID, Status and Name, and for probes the VM. The order of the checks matters: generic
	 * names are tested first, then the prefixed and named cases, and all else becomes an XML
	 * attribute. "Server-" and "server connection status-" values are held back, the last of each
	 * wins, and one mediator_data child is written only when both exist. The node is recorded in
	 * writtenNodes last.
	 */
	protected void initElementFromNode(Element element, INode node, Map writtenNodes){
		element.setAttribute("ID", node.getNodeID());			
		element.setAttribute("Status", node.getStatus());
		element.setAttribute("Name", node.getName());
		if (node.getType().equals("probe")){
			try {
				// Any failure here, such as a missing record or one that is not a RemoteProbe, is
				// swallowed and the VM attribute is left out.
				RemoteProbe rp = (RemoteProbe) probeDataByID.get(node.getNodeID());
				element.setAttribute("VM", rp.getVM());
			}
			catch(Exception e){}
		}
		Iterator nodeAttributeIterator = node.getAttributes().iterator();

		String mediator = null;
		String mediatorConnection = null;
		while (nodeAttributeIterator.hasNext()){
			IAttribute nodeAttribute = (IAttribute) nodeAttributeIterator.next();

			Map genericAttributes = GraphModel.getLocalGenericAttributes();
			if(genericAttributes.containsKey(nodeAttribute.getName())){					

				List xmlChildren = element.getChildren();
				Element childElement = new Element("generic_attribute");
				xmlChildren.add(childElement);	

				childElement.setAttribute("name", nodeAttribute.getName().toString());
				childElement.setAttribute("value", nodeAttribute.getValue().toString());
			}
			else if (nodeAttribute.getName().startsWith("Probe-")){					

				List xmlChildren = element.getChildren();
				Element childElement = new Element(XML_PROBE_DATA);
				xmlChildren.add(childElement);						
				childElement.setAttribute("value", nodeAttribute.getValue().toString());

			} 
			else if (nodeAttribute.getName().startsWith("AssignedProbe-")){					

				List xmlChildren = element.getChildren();
				Element childElement = new Element(XML_PREVIOUSLY_ASSIGNED_PROBE);
				xmlChildren.add(childElement);						
				childElement.setAttribute("value", nodeAttribute.getValue().toString());

			}
			else if (nodeAttribute.getName().startsWith("Server-")){					
				mediator = nodeAttribute.getValue().toString();
			}
			else if (nodeAttribute.getName().startsWith("server connection status-")){
				mediatorConnection = nodeAttribute.getValue().toString();
			}
			else if(nodeAttribute.getName().equals("Error")){
				List xmlChildren = element.getChildren();
				Element childElement = new Element("Error");
				xmlChildren.add(childElement);
				childElement.setAttribute("value", nodeAttribute.getValue().toString());
			}
			else if(nodeAttribute.getName().equals("Warning")){					

				List xmlChildren = element.getChildren();
				Element childElement = new Element("Warning");
				xmlChildren.add(childElement);
				childElement.setAttribute("value", nodeAttribute.getValue().toString());
			}
			else if(nodeAttribute.getName().equals("Run")){					

				List xmlChildren = element.getChildren();
				Element childElement = new Element("Run");
				xmlChildren.add(childElement);
				childElement.setAttribute("value", nodeAttribute.getValue().toString());
			}
			else if(nodeAttribute.getName().equals("Last update (commander time)")){					

				List xmlChildren = element.getChildren();
				Element childElement = new Element(XML_LAST_UPDATE);
				xmlChildren.add(childElement);
				childElement.setAttribute("value", nodeAttribute.getValue().toString());
			}
			else if(nodeAttribute instanceof TimestampedAttribute){
				TimestampedAttribute ta = (TimestampedAttribute)nodeAttribute;
				String logMsg = ta.getValue().toString();

				// Log messages that are not all printable ASCII are dropped, so a message with a
				// newline or tab never reaches the XML.
				if(StringUtils.isAsciiPrintable(logMsg)){
					
					List xmlChildren = element.getChildren();
					Element childElement = new Element(XML_LOG_DATA);
					xmlChildren.add(childElement);

					childElement.setAttribute("value", logMsg);
					childElement.setAttribute(XML_DATE_STRING, ta.getName());
					childElement.setAttribute(XML_MILLIS, new Long(ta.getTimestamp()).toString());	
				}		
			}
			else{					
				// Spaces become underscores ("Events per sec" becomes "Events_per_sec"), and
				// initNodeFromElement reverses this. JDOM rejects names that are not legal XML
				// names, and that exception ends the whole export in getDocument's catch. A later
				// attribute with the same name overwrites an earlier one.
				String key = nodeAttribute.getName().replaceAll(" ", "_");

				element.setAttribute(key, nodeAttribute.getValue().toString());
			}
		}
		if(mediator != null && mediatorConnection != null){
			List xmlChildren = element.getChildren();
			Element childElement = new Element(XML_MEDIATOR_DATA);
			xmlChildren.add(childElement);
			childElement.setAttribute(XML_MEDIATOR, mediator);
			childElement.setAttribute(XML_STATUS, mediatorConnection);
		}

		// Recorded before the caller recurses into children, which is what stops dumpGraphToXML on
		// a cycle.
		writtenNodes.put(node.getNodeID(), node);
	}

	/**
	 * The link element names its child by ID and carries the link's status; link Errors become
	 * child elements and every other link attribute becomes an XML attribute with underscores in
	 * place of spaces.
	 */
	protected void initElementFromLinkAndChildNode(Element element, INodeLink link, INode linkedNode){

		element.setAttribute(XML_ID, linkedNode.getNodeID());	
		element.setAttribute("Status", link.getStatus());

		Iterator linkAttributeIterator = link.getAttributes().iterator();

		while (linkAttributeIterator.hasNext()){
			IAttribute linkAttribute = (IAttribute) linkAttributeIterator.next();					
			String key = linkAttribute.getName().replaceAll(" ", "_");
			if(key.equals("Error")){
				List xmlChildren = element.getChildren();
				Element childElement = new Element("Error");
				xmlChildren.add(childElement);						
				childElement.setAttribute("value", linkAttribute.getValue().toString());
			}				
			else{
				element.setAttribute(key, linkAttribute.getValue().toString());
			}
		}
	}

	/**
	 * Restores the node fields, then turns every XML attribute, ID, Status and Name included, back
	 * into a node attribute with underscores changed back to spaces. Values that parse as numbers
	 * become NumericAttribute, or IntegerAttribute for Port and ProxyPort, e.g. Port="8080"; other
	 * values become plain attributes. Any other failure leaves "<unknown>".
	 */
	protected static void initNodeFromElement(Element element, INode node, Map links){		
		node.setType(element.getName());
		node.setNodeID(element.getAttributeValue("ID"));		
		node.setStatus(element.getAttributeValue("Status"));
		node.setName(element.getAttributeValue("Name"));
		node.setHost(element.getAttributeValue("Host"));
		node.setPort(element.getAttributeValue("Port")); 
		node.setVersion(element.getAttributeValue("Version"));
		if(node.getType().equals("mediator")){
			node.setEPS(element.getAttributeValue("Probe events per sec".replaceAll(" ", "_")));
		}
		else{
			node.setEPS(element.getAttributeValue("Events per sec".replaceAll(" ", "_")));
		}

		Iterator elementAttributeIterator = element.getAttributes().iterator();

		while(elementAttributeIterator.hasNext()) {
			org.jdom.Attribute elementAttribute = (org.jdom.Attribute)elementAttributeIterator.next();
			String key = elementAttribute.getName().replaceAll("_", " ");
			IAttribute nodeAttribute = null;
			try {
				Double.valueOf(elementAttribute.getDoubleValue());
				if (key.equals("Port") || key.equals("ProxyPort")) {
					nodeAttribute = new IntegerAttribute(key, elementAttribute.getValue());
				} else {
					nodeAttribute = new NumericAttribute(key, elementAttribute.getValue());
				}
			} catch(DataConversionException dce) {
				// not numeric, keep the plain value
				nodeAttribute = new Attribute(key, elementAttribute.getValue());
			}
			 catch(Throwable t) {
				// ignore
			}
			if (nodeAttribute == null) {
				nodeAttribute = new Attribute(key, "<unknown>");
			}
			setVisibilityForAttribute(nodeAttribute);
			categorizeAttribute(nodeAttribute);
			node.addAttribute(nodeAttribute);
		}

		List childElements = element.getChildren();
		Iterator iterator = childElements.iterator();

		// In order to sort logs properly, they must be added after all other data
		ArrayList timestampedAttributes = new ArrayList();
		while(iterator.hasNext()){
			Element childElement = (Element)iterator.next();

			IAttribute nodeAttribute = null;

			// Link elements add no attribute; they are stored under this node's ID, keyed by
			// target ID, so parseXMLIntoGraph can connect them and read their status.
			if(childElement.getName().equals(XML_LINK)){	
				Map linkTargets;
				if(links.get(node.getNodeID()) == null){
					linkTargets = new Hashtable();
					links.put(node.getNodeID(), linkTargets);						
				}
				else{
					linkTargets = (Map)links.get(node.getNodeID());
				}					
				linkTargets.put(childElement.getAttributeValue(XML_ID), childElement);
			}
			else if(childElement.getName().equals("generic_attribute")){
				nodeAttribute = new Attribute(childElement.getAttributeValue("name"), 
						childElement.getAttributeValue("value"));					
			}
			else if(childElement.getName().equals("Run")){
				nodeAttribute = new Attribute("Run", childElement.getAttributeValue("value"));
				node.setRun(childElement.getAttributeValue("value"));
			}
			else if(childElement.getName().equals(XML_MEDIATOR_DATA)){
				// Only the mediator name is restored; the connection status written next to it in
				// mediator_data is not read back.
				nodeAttribute = new Attribute("Mediator-data", childElement.getAttributeValue(XML_MEDIATOR));
			}
			else if(childElement.getName().equals(XML_PROBE_DATA)){
				nodeAttribute = new Attribute("Probe-data", childElement.getAttributeValue("value"));
			}
			else if(childElement.getName().equals(XML_PREVIOUSLY_ASSIGNED_PROBE)){
				nodeAttribute = new Attribute("AssignedProbe-data", childElement.getAttributeValue("value"));
			}
			else if(childElement.getName().equals(XML_LAST_UPDATE)){
				nodeAttribute = new Attribute("Last update (commander time)", childElement.getAttributeValue("value"));
			}

			else if(childElement.getName().equals(XML_LOG_DATA)){
				// The millis attribute must be present and numeric, since new Long throws on a
				// null or non-numeric string.
				nodeAttribute = new TimestampedAttribute(childElement.getAttributeValue(XML_DATE_STRING),
						childElement.getAttributeValue("value"),
						new Long(childElement.getAttributeValue(XML_MILLIS)));
				nodeAttribute.addCategory("Log");
			}
			else{
				// Error and Warning elements, and any other unknown element, become attributes
				// named after the element and holding its value attribute.
				nodeAttribute = new Attribute(childElement.getName(), 
						childElement.getAttributeValue("value"));
			}

			if(nodeAttribute != null){
				if(!(nodeAttribute instanceof TimestampedAttribute)){
					node.addAttribute(nodeAttribute);
					setVisibilityForAttribute(nodeAttribute);
					categorizeAttribute(nodeAttribute);
					// Non-log attributes that no table or prefix placed in a category fall into
					// "Miscellaneous".
					if ((nodeAttribute.getCategories() != null) && (nodeAttribute.getCategories().size() == 0)){
						LoggerManager.log("registrar", 5, "Handling unrecognized generic data.");
						nodeAttribute.addCategory("Miscellaneous");
					}
				} else {
					timestampedAttributes.add(nodeAttribute);
				}
			}
		}

		// Sort attributes that are NOT timestamped attributes (which have their own sorting)
		sortAttributesForNode(node);

		// Now add the timestamped attributes (currently just logs)
		iterator = timestampedAttributes.iterator();
		// Logs are appended after the sort, so they keep their document order at the end of the
		// list.
		while (iterator.hasNext()) {
			TimestampedAttribute ta = (TimestampedAttribute) iterator.next();
			node.addAttribute(ta);
			setVisibilityForAttribute(ta);
			categorizeAttribute(ta);
		}
	}

	/**
	 * Always returns a document with a SystemHealth root. Any exception while building or writing
	 * the graph is logged and swallowed, so the caller may get an empty or partly filled root.
	 */
	public Document getDocument(Request request){

		LoggerManager.log("registrar", 5, "Received xml health graph request.");

		INode opalNode = null;
		Document doc = new Document();
		Element rootElement = new Element("SystemHealth");
		doc.setRootElement(rootElement);

		try{
			opalNode = generateGraph(request, registrar);

			if (LoggerManager.isEnabledFor("registrar", 5)){
				LoggerManager.log("registrar", 5, 
						"\n\nGraph for xml complete:\n " + opalNode.dumpGraph());
			}

			Map writtenNodes = new Hashtable();				

			dumpGraphToXML(opalNode, rootElement, writtenNodes);

			writtenNodes.clear();

		} catch (Exception e) {
			LoggerManager.log("registrar", 1, 
					"Exception generating health graph for xml", e);
		}

		return doc;
	}

	/**
	 * With no request no filters apply, so every probe and mediator the default filter accepts is
	 * included.
	 */
	public Document getDocument(){				
		return getDocument(null);
	}
	
}
