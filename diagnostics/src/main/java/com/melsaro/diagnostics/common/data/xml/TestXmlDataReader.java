/*
 * Turns a StAX event stream of test metric data into attribute objects and hands host data to the
 * inherited listener. parse walks the top-level events: it records the topology time and passes
 * host and probe-group elements to sub-parsers. Probe parsing (the populateProbeAttributes
 * override) collects metric entries and serverRequest entries. Each serverRequest goes by its type
 * attribute to either the web-service parser or the plain server-request parser, and both of these
 * gather nested outboundRequest children. Every parser shares one XMLEventReader and works by
 * peek-then-consume: a nested parser stops on its element's end tag without consuming it, and the
 * caller's nextEvent moves past it.
 */
package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * This class is used only for testing with files of metric data in the ProbeXmlReader format.
 *
 */
public class TestXmlDataReader extends ProbeXmlDataReader {
	/**
	 * Every call to the provider's getMetricProviderName returns this fixed text.
	 */
	private static final String TEST_DATA_METRIC_PROVIDER = "Test XML Data Service";
	
	// ----------------------------------------------------------------------------------------------------------------------------------------------
	//  XML tags specific to TestXmlDataReader (i.e. not in ProbeXMLReader)
	// ----------------------------------------------------------------------------------------------------------------------------------------------
    static final QName CMDBID_TAG                 = new QName("cmdbid");
    /**
     * Package-private, unlike most tags here, so other classes in this package can reuse the same
     * attribute name.
     */
    static final QName GROUP_NAME_TAG             = new QName("group_name");
    /**
     * Same local name as SERVERREQUESTS_TYPE_TAG: this one is read on outboundRequest and
     * web-service elements, and that one is used when routing a serverRequest.
     */
    private static final QName TYPE_TAG             = new QName("type");
    private static final QName FRAGMENT_TARGET_TAG  = new QName("fragmentTarget");
    private static final QName SERVICE_TARGET_TAG   = new QName("serviceTarget");
    private static final QName PROBE_TARGET_TAG     = new QName("probeTarget");
    private static final QName PROBE_TECH_TARGET_TAG= new QName("probeTechTarget");
    private static final QName WS_OPERATION         = new QName("wsOperation");
    private static final QName WS_NAME              = new QName("wsName");
    private static final QName NAMESPACE            = new QName("namespace");
    private static final QName APP_SERVER_TOPOLOGY_TAG = new QName("app_server_topology");
    private static final QName TOPOLOGY_TAG         = new QName("topology");
    /**
     * Read only from a topology start element, into the inherited timeAttr.
     */
    private static final QName TIME_TAG             = new QName("time");
    
    private static final QName SERVERREQUESTS_TAG  = new QName("serverRequest");
    private static final QName OUTBOUND_REQUEST_TAG = new QName("outboundRequest");
    private static final QName URI_TAG           = new QName("uri");
    private static final QName ARGS_TAG          = new QName("args");
    private static final QName APPL_NAME_TAG     = new QName("applicationName");
    private static final QName CPU_TIME_TAG      = new QName("cpuTime");
    private static final QName SUM_TIMES_SQUARED_TAG = new QName("sumTimesSquared");
    private static final QName TIMEOUTS_TAG = new QName("timeouts");
    private static final QName EXCEPTIONS_TAG = new QName("exceptions");
    /**
     * Not a tag name but an attribute value: only a serverRequest whose type equals this exact
     * text, case included, is parsed as a web service.
     */
    private static final String WEB_SERVICE_TAG = "Web Service";
    private static final QName SERVERREQUESTS_TYPE_TAG  = new QName("type");
    private static final QName SERVERREQUESTS_BIZTXN_TAG = new QName("bizTxn");
    private static final QName SERVERREQUESTS_BIZTXN_TS_TAG = new QName("bizTxnTS");
    
	/**
	 * Shared static provider whose one overridden method returns TEST_DATA_METRIC_PROVIDER.
	 */
	static IMetricProvider provider = new IMetricProvider() {
		@Override
		public String getMetricProviderName() {
			return TEST_DATA_METRIC_PROVIDER;
		}
	};
	
    /**
     * Constructor: create new instance of class within the given module loader context
     */
    public TestXmlDataReader(ModuleLoader moduleLoader) {
        super(moduleLoader);
    }
    
    /**
     * Constructor: create new empty instance of class, for use with test code, when we don't have a module loader context.
     */
    public TestXmlDataReader() {
	}

    @Override
	public void parse(XMLEventReader eventReader) throws XMLStreamException {
        XMLEvent event = null;
        while( eventReader.hasNext() ) {
            event = eventReader.peek();
            if ( XMLEvent.START_ELEMENT == event.getEventType()) {
            	StartElement element = event.asStartElement();
                QName elemName = element.getName();
                
                if ( TOPOLOGY_TAG.equals( elemName ) ) {
                	// No continue follows, so the topology start element is consumed by the
                	// nextEvent below and its children are visited by this same loop.
                	timeAttr = getOptionalAttribute(element, TIME_TAG);
                }
                
                if ( HOST_TAG.equals( elemName ) ) {
                	// Only peek has run, so the host start element is still in the reader when the
                	// host parser starts reading.
                	HostAttributes hostAttribs = populateHostAttributes(element, eventReader);
                	xmlDataReaderListener.addHostAttributeData(hostAttribs, this.getLongTime());
                	// Skips the nextEvent below: the callee is relied on to move the reader past
                	// the host element, or this loop would peek the same start element again.
                	continue;
                }
                else if ( PROBE_GROUP_TAG.equals( elemName ) ) {
                    populateProbeGroupAttributes(element, eventReader);
                    continue;
                }
            }
            if( eventReader.hasNext() ) { // when done processing an XML node, go on to next node.
                eventReader.nextEvent();
            }
        }
        // Closes the reader once its events run out, so no caller should read from it afterwards.
        eventReader.close();
    }
    
    /**
     * Runs the base host parser first, then adds cmdbid, passing an empty-string default for hosts
     * without one.
     */
    @Override
	public HostAttributes populateHostAttributes(StartElement hostStartElement, XMLEventReader eventReader) throws XMLStreamException {
    	HostAttributes hostAttributes = super.populateHostAttributes(hostStartElement, eventReader);
    	hostAttributes.cmdbid = getOptionalAttribute( hostStartElement, CMDBID_TAG, "");
        return hostAttributes;
    }


    /**
     * Scans the probe's children until the end tag with the probe's own name. Metric children go
     * straight into the metric list. The first serverRequest hands the rest of the probe to
     * addServerRequests, which also gathers any later metrics.
     */
    @Override
	public void populateProbeAttributes(StartElement probeElement, XMLEventReader eventReader, ProbeAttributes probeAttributes) throws XMLStreamException {
    	populateSimpleProbeAttributes(probeElement, probeAttributes);
    	
        probeAttributes.appServerCmdbid    = getOptionalAttribute(probeElement, CMDBID_TAG, "");
        probeAttributes.groupName          = getOptionalAttribute(probeElement, GROUP_NAME_TAG, "");

        StartElement startElement = null;
        XMLEvent event = null;
        while( eventReader.hasNext() ) {  // while not just loop forever if this isn't terminated somewhere in the middle.
            event = eventReader.peek();
            if( XMLEvent.END_ELEMENT == event.getEventType() ) {
            	EndElement endElem = event.asEndElement();
            	if ( endElem.getName().equals(probeElement.getName())) {
            		// Returns without consuming the end tag, so the caller's own loop sees it
            		// next.
            		return;
            	}
            }
            if ( XMLEvent.START_ELEMENT == event.getEventType()) {
            	startElement = event.asStartElement();
            	if ( startElement.getName().equals(METRIC_TAG)) {
            		MetricAttributes metric = populateMetricAttributes(startElement);
                 	probeAttributes.metrics.add(metric);
                }
            	// Web Service has server request inside serverRequest. Check and populate this at probe level
            	if( startElement.getName().equals( SERVERREQUESTS_TAG )){
            		// addServerRequests returns while peeking this probe's end tag or another
            		// probe's start, and continue re-peeks that event here. Example: for probe >
            		// metric, serverRequest, metric, /probe, the first metric is added here, the
            		// second inside addServerRequests, and then the end tag triggers the return
            		// above.
            		addServerRequests(probeElement, eventReader, probeAttributes);
            		continue;
            	}
                // Once per child start element, and only at level 5, logs the probe element and
                // the attributes gathered so far.
                if ( Loggers.XML_DATA_PARSING.isEnabledFor( 5 ) ) {
		            Loggers.XML_DATA_PARSING.debug("populateProbeAttributes()");
		            printAttributes( probeElement );
		            Loggers.XML_DATA_PARSING.debug(probeAttributes);
	            }
            }
            if( eventReader.hasNext() ) { // when done processing an XML node, go on to next node.
                eventReader.nextEvent();
            }
        }
    }

	/**
	 * Builds one outbound request purely from the element's attributes; it reads no events, so the
	 * caller's nextEvent moves past it.
	 */
	private OutboundRequestAttributes populateOutboundRequestAttributes(StartElement outboundElement) {
		if ( Loggers.XML_DATA_PARSING.isEnabledFor( 5 ) ) {
            Loggers.XML_DATA_PARSING.debug("populateOutboundRequestAttributes()");
            printAttributes( outboundElement );
        }
		OutboundRequestAttributes outboundRequestAttributes = new OutboundRequestAttributes();
		populateTimedRecordAttributes(outboundElement, outboundRequestAttributes);

		// probeTarget, probeTechTarget and type take no default, so each must be present:
		// getAttributeByName returns null for an absent attribute, and getValue would then throw
		// NullPointerException.
		outboundRequestAttributes.probeTarget = outboundElement.getAttributeByName(PROBE_TARGET_TAG).getValue();
		outboundRequestAttributes.probeTechTarget = outboundElement.getAttributeByName(PROBE_TECH_TARGET_TAG).getValue();	
		outboundRequestAttributes.serviceTarget = getOptionalAttribute(outboundElement, SERVICE_TARGET_TAG, "");
		outboundRequestAttributes.fragmentTarget = getOptionalAttribute(outboundElement, FRAGMENT_TARGET_TAG, "");
		outboundRequestAttributes.type = outboundElement.getAttributeByName(TYPE_TAG).getValue();

		return outboundRequestAttributes;
	}

	/**
	 * Fills a server request from attributes, then consumes events up to its own end tag,
	 * collecting each outboundRequest child. The end tag is peeked but left for the caller's
	 * nextEvent.
	 */
	private ServerRequestAttributes populateServerRequestAttributes(StartElement parentElement, XMLEventReader eventReader) throws XMLStreamException {
        ServerRequestAttributes serverRequestAttributes = new ServerRequestAttributes();
        populateTimedRecordAttributes( parentElement, serverRequestAttributes );

    	// These lookups pass no default; the null test on bizTxn below treats null as an absent
    	// attribute.
    	serverRequestAttributes.uri                = getOptionalAttribute(parentElement, URI_TAG);
        serverRequestAttributes.args               = getOptionalAttribute(parentElement, ARGS_TAG);
        serverRequestAttributes.applicationName    = getOptionalAttribute(parentElement, APPL_NAME_TAG);
        serverRequestAttributes.appServerTopology  = getOptionalAttribute(parentElement, APP_SERVER_TOPOLOGY_TAG);
        // cpuTime falls back to -1 while the three counters below fall back to 0, so a missing
        // cpuTime stays apart from a measured zero.
        serverRequestAttributes.cpuTime            = getLong(parentElement, CPU_TIME_TAG, -1 );
        serverRequestAttributes.sumTimesSquared    = getLong(parentElement, SUM_TIMES_SQUARED_TAG, 0 );
        serverRequestAttributes.timeouts           = getLong(parentElement, TIMEOUTS_TAG, 0 );
        serverRequestAttributes.exceptions         = getLong(parentElement, EXCEPTIONS_TAG, 0 );
        serverRequestAttributes.type               = getOptionalAttribute(parentElement, TYPE_TAG);
        serverRequestAttributes.fragmentTarget     = getOptionalAttribute(parentElement, FRAGMENT_TARGET_TAG);
        serverRequestAttributes.serviceTarget      = getOptionalAttribute(parentElement, SERVICE_TARGET_TAG);
        serverRequestAttributes.probeTarget        = getOptionalAttribute(parentElement, PROBE_TARGET_TAG);

        serverRequestAttributes.bizTxn             = getOptionalAttribute(parentElement, SERVERREQUESTS_BIZTXN_TAG);
        serverRequestAttributes.bizTxnTS           = getOptionalAttribute(parentElement, SERVERREQUESTS_BIZTXN_TS_TAG);

        // Note: This code is a copy-paste of similar code in populateWebServiceAttributes
        if ( serverRequestAttributes.bizTxn != null && serverRequestAttributes.bizTxnTS == null ) {  // warn user that bizTxn won't be used due to no timestamp
            // Example: bizTxn="checkout" with no bizTxnTS gives "bizTxn=checkout was specified
            // without a bizTxnTS.  bizTxn will be ignored.", because QName.toString of a name
            // without a namespace is its local part. The same text is passed as the logger key.
            String errorKey = SERVERREQUESTS_BIZTXN_TAG + "=" + serverRequestAttributes.bizTxn + " was specified without a " + SERVERREQUESTS_BIZTXN_TS_TAG + ".  bizTxn will be ignored.";
            serverRequestAttributes.bizTxn = null;
            InfrequentLogger.getInfrequentLogger(Loggers.DATAIN, errorKey, null, Long.MAX_VALUE).severe(errorKey);
       }

        // A new list each time, so a request without outboundRequest children ends with an empty
        // list rather than null.
        serverRequestAttributes.outboundRequests = new ArrayList<OutboundRequestAttributes>();
        XMLEvent event = null;
        while( eventReader.hasNext() ) {  // while not just loop forever if this isn't terminated somewhere in the middle.
            event = eventReader.peek();
            if( XMLEvent.END_ELEMENT == event.getEventType() ) {
            	EndElement endElem = event.asEndElement();
            	if ( endElem.getName().equals(parentElement.getName())) {
            		break;
            	}
            }

            if( XMLEvent.START_ELEMENT == event.getEventType() ) {
            	StartElement element = event.asStartElement();
                QName elemName = element.getName();
            	if ( OUTBOUND_REQUEST_TAG.equals( elemName ) ) {
            		OutboundRequestAttributes outboundRequestAttributes = populateOutboundRequestAttributes(element);
            		serverRequestAttributes.outboundRequests.add(outboundRequestAttributes);
            	}
            }
            // Every other event is consumed, including the outboundRequest start just parsed.
            eventReader.nextEvent();
        }

		if ( Loggers.XML_DATA_PARSING.isEnabledFor( 5 ) ) {
            Loggers.XML_DATA_PARSING.debug("populateServerRequestAttributes()");
            printAttributes( parentElement );
            Loggers.XML_DATA_PARSING.debug(serverRequestAttributes);
        }
        return serverRequestAttributes;
    }
	
	/**
	 * Same flow as populateServerRequestAttributes, used for a serverRequest typed as a web
	 * service. It adds four required attributes, cmdbid and app-server topology.
	 */
	private WebServicesAttributes populateWebServiceAttributes(StartElement element, XMLEventReader eventReader) throws XMLStreamException {
		WebServicesAttributes webServicesAttributes = new WebServicesAttributes();
		populateTimedRecordAttributes( element, webServicesAttributes );
		
		// namespace, wsName, wsOperation and type must be present, since getValue on the null
		// returned for a missing attribute throws.
		webServicesAttributes.namespace  		   = element.getAttributeByName(NAMESPACE).getValue();
		webServicesAttributes.wsName  			   = element.getAttributeByName(WS_NAME).getValue();
		webServicesAttributes.wsOperation  		   = element.getAttributeByName(WS_OPERATION).getValue();
		webServicesAttributes.type  		       = element.getAttributeByName(TYPE_TAG).getValue();
		webServicesAttributes.cpuTime  			   = getLong(element, CPU_TIME_TAG, -1 );
		webServicesAttributes.uri  			   	   = getOptionalAttribute(element, URI_TAG);
		webServicesAttributes.args  			   = getOptionalAttribute(element, ARGS_TAG);
		webServicesAttributes.applicationName      = getOptionalAttribute(element, APPL_NAME_TAG);
		webServicesAttributes.sumTimesSquared      = getLong(element, SUM_TIMES_SQUARED_TAG, 0 );
		webServicesAttributes.timeouts             = getLong(element, TIMEOUTS_TAG, 0 );
		webServicesAttributes.exceptions           = getLong(element, EXCEPTIONS_TAG, 0 );
	    webServicesAttributes.fragmentTarget       = getOptionalAttribute(element, FRAGMENT_TARGET_TAG);
        webServicesAttributes.serviceTarget        = getOptionalAttribute(element, SERVICE_TARGET_TAG);
        webServicesAttributes.probeTarget          = getOptionalAttribute(element, PROBE_TARGET_TAG);
        webServicesAttributes.appServerTopology    = getOptionalAttribute(element, APP_SERVER_TOPOLOGY_TAG);
        webServicesAttributes.cmdbid    		   = getOptionalAttribute(element, CMDBID_TAG, "");

        webServicesAttributes.bizTxn             = getOptionalAttribute(element, SERVERREQUESTS_BIZTXN_TAG);
        webServicesAttributes.bizTxnTS           = getOptionalAttribute(element, SERVERREQUESTS_BIZTXN_TS_TAG);

        // Note: This code is a copy-paste of similar code in populateServerRequestAttributes
        if ( webServicesAttributes.bizTxn != null && webServicesAttributes.bizTxnTS == null ) {  // warn user that bizTxn won't be used due to no timestamp
            // Builds the same text as the server-request warning, so both paths use one logger key
            // for the same bizTxn value.
            String errorKey = SERVERREQUESTS_BIZTXN_TAG + "=" + webServicesAttributes.bizTxn + " was specified without a " + SERVERREQUESTS_BIZTXN_TS_TAG + ".  bizTxn will be ignored.";
            webServicesAttributes.bizTxn = null;
            InfrequentLogger.getInfrequentLogger(Loggers.DATAIN, errorKey, null, Long.MAX_VALUE).severe(errorKey);
       }

		webServicesAttributes.outboundRequests = new ArrayList<OutboundRequestAttributes>();
		XMLEvent event = null;
        while( eventReader.hasNext() ) {  // while not just loop forever if this isn't terminated somewhere in the middle.
            event = eventReader.peek();
            if( XMLEvent.END_ELEMENT == event.getEventType() ) {
            	EndElement endElem = event.asEndElement();
            	if ( endElem.getName().equals(element.getName())) {
            		break;
            	}
            }

            if( XMLEvent.START_ELEMENT == event.getEventType() ) {
            	StartElement startElement = event.asStartElement();
                QName elemName = startElement.getName();
            	if ( OUTBOUND_REQUEST_TAG.equals( elemName ) ) {
            		OutboundRequestAttributes outboundRequestAttributes = populateOutboundRequestAttributes(startElement);
            		webServicesAttributes.outboundRequests.add(outboundRequestAttributes);
            	}
            }
            eventReader.nextEvent();
        }

		if ( Loggers.XML_DATA_PARSING.isEnabledFor( 5 ) ) {
                Loggers.XML_DATA_PARSING.debug("populateWebServiceAttributes()");
                printAttributes( element );
                Loggers.XML_DATA_PARSING.debug(webServicesAttributes);
        }
        return webServicesAttributes;
	}

	// Add metrics and server requests to probe attributes for this probe. 
	private void addServerRequests(StartElement probeElement, XMLEventReader eventReader, ProbeAttributes probeAttributes) throws XMLStreamException {
		// The probe's element name bounds the scan: its end tag, or a start tag with the same
		// name, ends the method with that event still unconsumed.
		QName parentElementName = probeElement.getName();
		XMLEvent event = null;
	    while( eventReader.hasNext() ) {
	
	        event = eventReader.peek();
	        if( XMLEvent.END_ELEMENT == event.getEventType() ) {
	        	EndElement endElem = event.asEndElement();
	        	if ( endElem.getName().equals(parentElementName)) {
	        		return;
	        	}
	        }
	
	        if( XMLEvent.START_ELEMENT == event.getEventType() ) {
	        	StartElement element = event.asStartElement();
	        	QName elemName = element.getName();
	
	            if ( elemName.equals(parentElementName) ) { // When we reach the start of another Probe, we are done here.
	        		return;
	        	}

	            if( SERVERREQUESTS_TAG.equals( elemName ) ) {
	            	// Routing uses the type value exactly: type="Web Service" goes to the
	            	// web-service parser, while "web service", any other value, or no type at all
	            	// selects the plain parser.
	            	String requestType = getOptionalAttribute(element, SERVERREQUESTS_TYPE_TAG);
	            	ServerRequestAttributes serverRequest = null;
	            	if (requestType != null && requestType.equals( WEB_SERVICE_TAG)) {
	            			// Both parsers return with the request's end tag unconsumed, and the
	            			// nextEvent at the bottom of this loop moves past it.
	            			serverRequest = populateWebServiceAttributes(element, eventReader);
	            	} else {
	            	   serverRequest = populateServerRequestAttributes(element, eventReader);
	                }
	            	// An invalid request is logged and is not added below, so downstream code never
	            	// sees it.
	            	if (!serverRequest.isValid()) {
	        			// Example: name "GET /cart" on host "hostA" gives the key "Dropping
	        			// serverRequest from GET /cart-hostA metrics push"; the request's full
	        			// text is added only to the logged message.
	        			String errorKey = 
	        						"Dropping serverRequest from " + serverRequest.name +
	        								"-" + probeAttributes.hostName + " metrics push";
	        			InfrequentLogger.getInfrequentLogger(Loggers.DATAIN, errorKey, null, Long.MAX_VALUE).
	        				severe( errorKey + " that sent invalid serverRequest data - " + serverRequest );	
	        		} else {
	            		probeAttributes.serverRequests.add(serverRequest);
	            	}
	            	 if ( Loggers.XML_DATA_PARSING.isEnabledFor( 5 ) ) {
	 	            	Loggers.XML_DATA_PARSING.debug(serverRequest);
	            	 }
	            }
	            
	            // Checked independently of the serverRequest test, so metrics after the first
	            // serverRequest still reach the probe's metric list.
	            if( METRIC_TAG.equals( element.getName() ) ) {
	            	MetricAttributes metric = populateMetricAttributes(element);
                 	probeAttributes.metrics.add(metric);
                }
	            
	        }
	        event = eventReader.nextEvent();
	    }
	}
			
}
