/*
 * Reads a probe's XML event stream with StAX and turns host, probe, monitor, metric and info
 * elements into attribute objects that are handed to xmlDataReaderListener. parse walks the top
 * level and sends host elements to populateHostAttributes and probe group elements to
 * populateProbeGroupAttributes, which switches between addProbes and addMonitors until the group's
 * end tag. Every loop peeks at an event before it consumes it, and each populate method returns
 * with its own end tag still unread so that the caller's next step consumes it. Changing that
 * peek-then-advance order would skip or repeat elements. Hosts, probes and monitors all build
 * their metrics through populateMetricAttributes and populateTimedRecordAttributes, which supply
 * the numeric defaults.
 */
package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;

import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Parse XML data streams from probes in the form of XML documents and pass the parsed data to the data reader listener
 */
public class ProbeXmlDataReader extends BaseXmlDataReader {

	/**
	 * These QNames are built without a namespace, and QName.equals compares namespace URI and
	 * local part, so they match only names in no namespace. Despite the _TAG suffix, many of them
	 * are used as attribute names rather than element names.
	 */
	private static final QName TYPE = new QName("type");

	static final QName HOST_TAG = new QName("host");

	private static final QName PROBE_TAG = new QName("probe");

	/**
	 * PROBE_NAME_TAG, HOSTNAME_TAG, NAME_TAG, MONITOR_NAME_TAG and INFO_NAME_TAG all have the
	 * local name "name", so they are interchangeable in lookups.
	 */
	private static final QName PROBE_NAME_TAG = new QName("name");

	private static final QName PROBE_HOSTNAME_TAG = new QName("hostName");

	private static final QName PROBE_TYPE_TAG = new QName("probe_type");

	static final QName PROBE_GROUP_TAG = new QName("probe_group");

	private static final QName RUN_ID_TAG = new QName("runId");

	private static final QName SYSTEM_GROUP_TAG = new QName("system_group");

	private static final QName APP_SERVER_TOPOLOGY_TAG = new QName("app_server_topology");

	private static final QName APP_SERVER_NAME_TAG = new QName("app_server_name");

	private static final QName INSTANCE_NAME_TAG = new QName("instance_name");

	private static final QName PORT_NAME_TAG = new QName("ipport");

	private static final QName PROBE_GROUP_NAME_TAG = new QName("probeGroupName");

	private static final QName HOSTNAME_TAG = new QName("name");

	private static final QName PLATFORM_TAG = new QName("platform");

	private static final QName HOST_MAC_TAG = new QName("mac");

	private static final QName ADDRESS_TAG = new QName("address");

	private static final QName TIME_TAG = new QName("time");

	protected static final QName METRIC_TAG = new QName("metric");

	private static final QName NAME_TAG = new QName("name");

	private static final QName METRIC_COLLECTOR_TAG = new QName("collector");

	private static final QName METRIC_UNITS_TAG = new QName("units");

	private static final QName METRIC_TIMESTAMP_TAG = new QName("timestamp");

	private static final QName METRIC_DURATION_TAG = new QName("duration");

	private static final QName METRIC_COUNT_TAG = new QName("count");

	private static final QName METRIC_VALUE_TAG = new QName("value");

	private static final QName METRIC_MIN_TAG = new QName("min");

	private static final QName METRIC_MAX_TAG = new QName("max");

	private static final QName METRIC_CATEGORY_TAG = new QName("category");

	private static final QName MONITOR_TAG = new QName("monitor");

	private static final QName MONITOR_NAME_TAG = new QName("name");

	/**
	 * Alias of TYPE, so a monitor element must carry a plain "type" attribute.
	 */
	private static final QName MONITOR_TYPE_TAG = TYPE;

	private static final QName MONITOR_COLLECTOR_TAG = new QName("collector");

	private static final QName MONITOR_CATEGORY_TAG = new QName("category");

	private static final QName PROBE_RESPONSES_TAG = new QName("responses");

	private static final QName INFO_TAG = new QName("info");

	private static final QName INFO_NAME_TAG = new QName("name");

	private static final QName INFO_VALUE_TAG = new QName("value");
	
	private static final String DOT_NET_METRIC_PROVIDER = "System Metrics Data Service";

	/**
	 * A static field, so it is shared by every reader built with a module loader. It reports the
	 * same provider name that labels the stream size counter.
	 */
	static IMetricProvider provider = new IMetricProvider() {
		@Override
		public String getMetricProviderName() {
			return DOT_NET_METRIC_PROVIDER;
		}
	};

	/**
	 * Passes the shared provider and a new "XML Stream Size" byte counter to the base class; the
	 * no-loader constructor below passes only the counter.
	 */
	public ProbeXmlDataReader(ModuleLoader moduleLoader) {
		super(moduleLoader, provider, new LongCounterMetric("XML Stream Size", "bytes", DOT_NET_METRIC_PROVIDER));
	}
	
	public ProbeXmlDataReader() {
		super(new LongCounterMetric("XML Stream Size", "bytes", DOT_NET_METRIC_PROVIDER));
	}
	
	/**
	 * Loop through the elements within the document and pass host and
	 * probe group data to the data reader listener
	 */
	@Override
	public void parse(XMLEventReader eventReader) throws XMLStreamException {
		XMLEvent event = null;
		
		// This loop advances only the events that no handler consumed. After a host or probe group
		// handler returns, the continue re-peeks that element's end tag, which matches nothing and
		// is consumed at the bottom of the loop.
		while (eventReader.hasNext()) {
			event = eventReader.peek();
			
			if (XMLStreamConstants.START_ELEMENT == event.getEventType()) {
				
				StartElement element = event.asStartElement();
				QName elemName = element.getName();
				
				//The responses tag may carry an attribute with the time of the data
				if (PROBE_RESPONSES_TAG.equals(elemName)) {
					// The value kept is the one from the most recent responses element, and it is
					// stored before any host or group inside that element is reported.
					timeAttr = getOptionalAttribute(element, TIME_TAG);
				}
				
				if (HOST_TAG.equals(elemName)) {
					// The host start tag is still unread here; populateHostAttributes consumes it
					// on its first pass as a non-metric element.
					HostAttributes hostAttribs = populateHostAttributes(element, eventReader);
					xmlDataReaderListener.addHostAttributeData(hostAttribs, getLongTime());
					continue;
				} 
				
				if (PROBE_GROUP_TAG.equals(elemName)) {
					// The returned group object is discarded; probes and monitors reach the
					// listener from inside addProbes and addMonitors.
					populateProbeGroupAttributes(element, eventReader);
					continue;
				}
			}

			if (eventReader.hasNext()) {
				eventReader.nextEvent();
			}	
		}
				
		// The reader is closed once hasNext is false, so callers must not reuse it after parse
		// returns.
		eventReader.close();
	}
	
	/**
	 * Builds a metric from the attributes of a single metric start element only. It reads no child
	 * events and does not advance any reader, so the caller's loop still has to step past the
	 * element.
	 */
	public MetricAttributes populateMetricAttributes(StartElement element) {
		
		MetricAttributes metricAttributes = new MetricAttributes();
	
		populateTimedRecordAttributes(element, metricAttributes);
		
		// Duration defaults to 1 when the attribute is absent.
		metricAttributes.duration = getInt(element, METRIC_DURATION_TAG, 1);
		
		Attribute attrib = element.getAttributeByName(METRIC_COLLECTOR_TAG);
		if (attrib != null) {
			metricAttributes.collector = attrib.getValue();
		} else {
			metricAttributes.collector = null;
		}
		
		//Heap metrics go to the probe category and paging metrics to the system
		//category; all other metrics use the category attribute if present
		if (metricAttributes.name.startsWith("Heap")) {
			metricAttributes.category = "Probe";
		} else if (metricAttributes.name.equals("PageInsPerSec") || metricAttributes.name.equals("PageOutsPerSec")) {
			metricAttributes.category = "System";
		} else {
			attrib = element.getAttributeByName(METRIC_CATEGORY_TAG);
			if (attrib != null) {
				metricAttributes.category = attrib.getValue();
			} else {
				metricAttributes.category = "ProbeMetrics";
			}
		}
		
		// Missing units become an empty string, unlike collector, which stays null.
		attrib = element.getAttributeByName(METRIC_UNITS_TAG);
		if (attrib != null) {
			metricAttributes.units = attrib.getValue();
		} else {
			metricAttributes.units = "";
		}
		
		return metricAttributes;
	}

	/**
	 * Expects the probe start tag to be consumed already, as addProbes does, and then reads child
	 * events until the matching end tag, which it leaves unread for the caller. Metric children
	 * become MetricAttributes, info children become key/value entries, and all other children are
	 * skipped.
	 */
	public void populateProbeAttributes(StartElement probeElement, 
			XMLEventReader eventReader, ProbeAttributes probeAttributes) throws XMLStreamException {

		populateSimpleProbeAttributes(probeElement, probeAttributes);
		
		XMLEvent event;
		StartElement startElement = null;

		while (eventReader.hasNext()) {			

			event = eventReader.peek();
			
			//Stop when we reach the end of the probe
			if (XMLStreamConstants.END_ELEMENT == event.getEventType()) {
				EndElement endElem = event.asEndElement();
				if (endElem.getName().equals(probeElement.getName())) {
					return;
				}
			}
			
			//Add metrics and info to the probe
			if (XMLStreamConstants.START_ELEMENT == event.getEventType()) {
				startElement = event.asStartElement();
				QName elementName = startElement.getName();
				if (elementName.equals(METRIC_TAG)) {
					MetricAttributes metric = populateMetricAttributes(startElement);
					probeAttributes.metrics.add(metric);
				} else if (elementName.equals(INFO_TAG)) {
					populateInfoAttributes(startElement, probeAttributes);
				}
			}	
			
			// Runs on every event inside the probe, not once per probe, and logs the whole probe
			// as accumulated so far.
			if (Loggers.XML_DATA_PARSING.isEnabledFor(5)) {
				Loggers.XML_DATA_PARSING.debug("populateProbeAttributes()");
				printAttributes(probeElement);
				Loggers.XML_DATA_PARSING.debug(probeAttributes);
			}
			
			if (eventReader.hasNext()) {
				eventReader.nextEvent();
			}	
		}
	}
	
	/**
	 * Reads the host's identity from the host start tag and collects only its metric descendants.
	 * It returns when the host end tag is peeked, leaving that tag unread, or returns the partial
	 * host if the stream ends first. Each missing identity attribute becomes an empty string.
	 */
	public HostAttributes populateHostAttributes(StartElement hostStartElement, 
			XMLEventReader eventReader) throws XMLStreamException {

		HostAttributes hostAttributes = new HostAttributes();

		String hostname = getOptionalAttribute(hostStartElement, HOSTNAME_TAG, "");
		// With lowercase hostnames enabled, HostA becomes hosta; populateSimpleProbeAttributes
		// applies the same flag to probe host names.
		if (HostData.shouldUseLowercaseHostnames()) {
			hostAttributes.name = hostname.toLowerCase();
		} else {
			hostAttributes.name = hostname;
		}
		
		hostAttributes.platform = getOptionalAttribute(hostStartElement, PLATFORM_TAG, "");

		//System group is part of the host entity
		hostAttributes.systemGroupName = getOptionalAttribute(hostStartElement, SYSTEM_GROUP_TAG, "");
		
		hostAttributes.macAddresses = getOptionalAttribute(hostStartElement, HOST_MAC_TAG, "");
		hostAttributes.address = getOptionalAttribute(hostStartElement, ADDRESS_TAG, "");

		hostAttributes.metrics  = new ArrayList<MetricAttributes>();

		XMLEvent event;
		StartElement startElement = null;

		while (eventReader.hasNext()) {			

			event = eventReader.peek();
			
			//Stop when we reach the end of the host
			if (XMLStreamConstants.END_ELEMENT == event.getEventType()) {
				EndElement endElem = event.asEndElement();
				if (endElem.getName().equals(hostStartElement.getName())) {
					return hostAttributes;
				}
			}
			
			//Add metrics to the host
			if (XMLStreamConstants.START_ELEMENT == event.getEventType()) {
				startElement = event.asStartElement();
				if (startElement.getName().equals(METRIC_TAG)) {
					MetricAttributes metric = populateMetricAttributes(startElement);
					hostAttributes.metrics.add(metric);
				}
			}				

			if (Loggers.XML_DATA_PARSING.isEnabledFor(5)) {
				Loggers.XML_DATA_PARSING.debug("popoulateHostAttributes()");
				printAttributes(hostStartElement);
				Loggers.XML_DATA_PARSING.debug(hostAttributes);
			}

			if (eventReader.hasNext()) {
				eventReader.nextEvent();
			}	
		}

		return hostAttributes;
	}
	
	public ProbeGroupAttributes populateProbeGroupAttributes(
			StartElement probeGroupElement, 
			XMLEventReader eventReader) throws XMLStreamException {

		if (Loggers.XML_DATA_PARSING.isEnabledFor(5)) {
			Loggers.XML_DATA_PARSING.debug("populateProbeGroupAttributes()");
			printAttributes(probeGroupElement);
		}

		ProbeGroupAttributes probeGroupAttributes = new ProbeGroupAttributes();

		// The probeGroupName attribute is required: when it is absent, getAttributeByName returns
		// null and getValue throws NullPointerException.
		probeGroupAttributes.setProbeGroupName(
				probeGroupElement.getAttributeByName(PROBE_GROUP_NAME_TAG).getValue());

		XMLEvent event = null;
		// On entry the group start tag has been peeked but not consumed, so the first pass matches
		// neither probe nor monitor and advances past it.
		while (eventReader.hasNext()) {			

			event = eventReader.peek();

			// Stop when we reach the end of the probe group
			if (XMLStreamConstants.END_ELEMENT == event.getEventType()) {
				EndElement endElem = event.asEndElement();
				// The loop stops on the fixed probe_group name rather than the element's own name.
				// addProbes and addMonitors return at this same tag, so after either of them this
				// check ends the group. They also return at the first element of the other kind
				// (addProbes at a monitor, addMonitors at a probe), which the checks below then
				// hand to the other method.
				if (endElem.getName().equals(PROBE_GROUP_TAG)) {
					return probeGroupAttributes;
				}
			}

			if (XMLStreamConstants.START_ELEMENT == event.getEventType()) {
				StartElement element = event.asStartElement();
				QName elemName = element.getName();
			
				// Add probes and monitors to the probe group
				if (PROBE_TAG.equals(elemName)) {
					addProbes(probeGroupAttributes, eventReader);
					// addProbes returns at the probe group end tag or at the first monitor, which
					// the check below then hands to addMonitors.
					continue;
				}
			
				if (MONITOR_TAG.equals(elemName)) {
					addMonitors(probeGroupAttributes, probeGroupElement, eventReader);
					continue;
				}
			}

			if (eventReader.hasNext()) {
				event = eventReader.nextEvent();
			}
		}


		return probeGroupAttributes;
	}
			
	/**
	 * Fills the fields shared by every timed record; for metric elements, populateMetricAttributes
	 * adds duration, collector, category and units afterwards.
	 */
	protected TimedRecordAttributes populateTimedRecordAttributes(StartElement element,
			TimedRecordAttributes record) {
		
		record.name = getOptionalAttribute(element, NAME_TAG, "");
		record.timestamp = getLong(element, METRIC_TIMESTAMP_TAG, 0);
		record.value = getDouble(element, METRIC_VALUE_TAG, 0);
		//Default count to 0 if we have no value for the metric.
		record.count = getLong(element, METRIC_COUNT_TAG, record.value != 0 ? 1 : 0);
		// if no count, set min/max to be the same as the value processed or 0
		record.min = getDouble(element, METRIC_MIN_TAG, (record.count != 0)?(record.value / record.count):record.value);
		record.max = getDouble(element, METRIC_MAX_TAG, (record.count != 0)?(record.value / record.count):record.value);
		
		return record;
	}
	
	/**
	 * Reads consecutive probes of one group and reports each one to the listener with the group as
	 * context. It returns with the stopping event unread: either the group end tag, or a monitor
	 * start tag that populateProbeGroupAttributes then passes to addMonitors.
	 */
	private void addProbes(ProbeGroupAttributes probeGroupAttributes, XMLEventReader eventReader) throws XMLStreamException {
		EndElement endElem = null;
		StartElement startElement = null;
		XMLEvent event = null;
						
		while (eventReader.hasNext()) {					
			event = eventReader.peek();

			//Stop when we reach the end of the probe group
			if (XMLStreamConstants.END_ELEMENT == event.getEventType()) {
			    endElem = event.asEndElement();
			    // The loop exits at the enclosing probe group end tag or at a monitor, not at each
			    // probe end, so it collects every following probe up to that point.
			    if (endElem.getName().equals(PROBE_GROUP_TAG)) {
			    	return;
			    }
			}
			if (XMLStreamConstants.START_ELEMENT == event.getEventType()) {
				startElement = event.asStartElement();
				if (MONITOR_TAG.equals(startElement.getName())) {
					return;
				}
				if (startElement.getName().equals(PROBE_TAG)) {
					eventReader.nextEvent(); //Advance the event reader because we peeked
					ProbeAttributes probe = new ProbeAttributes();
					populateProbeAttributes(startElement, eventReader, probe);	
					// Each probe reaches the listener as soon as its end tag is peeked. The
					// continue then lets the bottom of the loop consume that end tag.
					xmlDataReaderListener.addProbeAttributeData(probe, probeGroupAttributes, getLongTime());

					if (Loggers.XML_DATA_PARSING.isEnabledFor(5)) {
						Loggers.XML_DATA_PARSING.debug("addProbes()");
						printAttributes(startElement);
						Loggers.XML_DATA_PARSING.debug(probe);		    			
					}
					continue;
				}	
			}

			if (eventReader.hasNext()) {
				eventReader.nextEvent();
			}
		}		
	}
	
	/**
	 * Works like addProbes but for monitors: each monitor start tag goes unread to
	 * populateMonitorAttributes, which returns at the monitor end tag. It stops at the group end
	 * tag or at a probe start tag and leaves that event unread.
	 */
	private void addMonitors(ProbeGroupAttributes probeGroupAttributes, StartElement parentElement, XMLEventReader eventReader) throws XMLStreamException {
		EndElement endElem = null;
		StartElement startElement = null;
		MonitorAttributes monitorAttributes = null;
		XMLEvent event = null;
		
		while (eventReader.hasNext()) {					
			
			event = eventReader.peek();
			
			// Stop when we reach the end of the probe group
			if (XMLStreamConstants.END_ELEMENT == event.getEventType()) {
				endElem = event.asEndElement();
			    if (endElem.getName().equals(PROBE_GROUP_TAG)) {
			    	return;
			    }
			}
			
			if (XMLStreamConstants.START_ELEMENT == event.getEventType()) {
				startElement = event.asStartElement();
				
				if (PROBE_TAG.equals(startElement.getName())) {
					return;
				}
				if (MONITOR_TAG.equals(startElement.getName())) {
					monitorAttributes = populateMonitorAttributes(startElement, eventReader);
					xmlDataReaderListener.addMonitorAttributeDataByTime(monitorAttributes, probeGroupAttributes, getLongTime());
					
					if (Loggers.XML_DATA_PARSING.isEnabledFor(5)) {
						Loggers.XML_DATA_PARSING.debug("addMonitors()");
						printAttributes(startElement);
						Loggers.XML_DATA_PARSING.debug(monitorAttributes);
					}
				}
			}
						
			// The loop condition has just confirmed that an event exists, so this consumes the
			// peeked event, which right after a monitor is the monitor's end tag.
			eventReader.nextEvent();
		}
	}
	

	/**
	 * Requires name and type attributes on the monitor; if either is missing, getValue is called
	 * on null. Collector and category use getOptionalAttribute without a default. The start tag is
	 * consumed on the loop's first pass as a non-metric element, and the method returns at the
	 * monitor end tag without consuming it.
	 */
	public MonitorAttributes populateMonitorAttributes(StartElement monitorElement, XMLEventReader eventReader) throws XMLStreamException {
		if (Loggers.XML_DATA_PARSING.isEnabledFor(5)) {
			Loggers.XML_DATA_PARSING.debug("populateMonitorAttributes()");
			printAttributes(monitorElement);
		}

		MonitorAttributes monitorAttributes = new MonitorAttributes();
		monitorAttributes.name = monitorElement.getAttributeByName(MONITOR_NAME_TAG).getValue();
		monitorAttributes.type = monitorElement.getAttributeByName(MONITOR_TYPE_TAG).getValue();
		monitorAttributes.collector = getOptionalAttribute(monitorElement, MONITOR_COLLECTOR_TAG);
		monitorAttributes.category = getOptionalAttribute(monitorElement, MONITOR_CATEGORY_TAG);

		monitorAttributes.metrics  = new ArrayList<MetricAttributes>();

		XMLEvent event;
		StartElement startElement = null;

		while (eventReader.hasNext()) {			

			event = eventReader.peek();

			//Stop when we reach the end of the monitor
			if (XMLStreamConstants.END_ELEMENT == event.getEventType()) {
				EndElement endElem = event.asEndElement();
				if (endElem.getName().equals(monitorElement.getName())) {
					return monitorAttributes;
				}
			}

			//Add metrics to the monitor
			if (XMLStreamConstants.START_ELEMENT == event.getEventType()) {
				startElement = event.asStartElement();
				if (startElement.getName().equals(METRIC_TAG)) {
					MetricAttributes metric = populateMetricAttributes(startElement);
					monitorAttributes.metrics.add(metric);
				}
			}				

			if (Loggers.XML_DATA_PARSING.isEnabledFor(5)) {
				Loggers.XML_DATA_PARSING.debug("populateMonitorAttributes()");
				printAttributes(monitorElement);
				Loggers.XML_DATA_PARSING.debug(monitorAttributes);
			}

			if (eventReader.hasNext()) {
				eventReader.nextEvent();
			}	
		}

		return monitorAttributes;
	}
	
	/**
	 * Reads only the attributes of the probe start tag and sets up empty metric and server request
	 * lists; child events are left to populateProbeAttributes.
	 */
	protected void populateSimpleProbeAttributes(StartElement probeElement,
			ProbeAttributes probeAttributes) throws XMLStreamException {
		
		// The name and hostName attributes are required; if either is missing, getValue is called
		// on null.
		probeAttributes.name = probeElement.getAttributeByName(PROBE_NAME_TAG).getValue();
		
		String type = null;
		Attribute probeTypeAttribute = probeElement.getAttributeByName(PROBE_TYPE_TAG);
		if (probeTypeAttribute != null) { 
			type = probeElement.getAttributeByName(PROBE_TYPE_TAG).getValue();
		}
		
		// An absent probe_type and an empty one both become "unknown".
		if ((type == null) || (type.length() == 0)) {
		    type = "unknown";
		}
		probeAttributes.type=type;
		
		String hostName = probeElement.getAttributeByName(PROBE_HOSTNAME_TAG).getValue();
		if (HostData.shouldUseLowercaseHostnames()) {
			probeAttributes.hostName = hostName.toLowerCase();
		} else {
			probeAttributes.hostName = hostName;
		}
		
		probeAttributes.systemGroupName = getOptionalAttribute(probeElement, SYSTEM_GROUP_TAG, "");
		probeAttributes.runId = getOptionalAttribute(probeElement, RUN_ID_TAG, "");
		
		probeAttributes.metrics = new ArrayList<MetricAttributes>();
		
		probeAttributes.serverRequests = new ArrayList<ServerRequestAttributes>();
		
		probeAttributes.appServerTopology = getOptionalAttribute(probeElement, APP_SERVER_TOPOLOGY_TAG, "");
		probeAttributes.appServerName = getOptionalAttribute(probeElement, APP_SERVER_NAME_TAG, "");
		probeAttributes.instanceName = getOptionalAttribute(probeElement, INSTANCE_NAME_TAG, "");
		probeAttributes.port = getOptionalAttribute(probeElement, PORT_NAME_TAG, "");
		
	}

	
	/**
	 * Helper method to populate the info collection for a probe
	 * @param element - The StartElement to use to load attributes
	 * @param probeAttributes - The probe object to add the info to
	 */
	public void populateInfoAttributes(StartElement element, ProbeAttributes probeAttributes) {
		Attribute name = element.getAttributeByName(INFO_NAME_TAG);
		Attribute value = element.getAttributeByName(INFO_VALUE_TAG);
		
		// An info element without a name is ignored; one that has a name but no value is stored
		// with a null value.
		if (name != null) {
			if (value != null) {
				probeAttributes.addInfo(name.getValue(), value.getValue());
			} else {
				probeAttributes.addInfo(name.getValue(), null);
			}
		}
	}

	/**
	 * Property changes have no effect on this reader.
	 */
	@Override
	public void propertiesChanged() {
        // no-op
    }

}
