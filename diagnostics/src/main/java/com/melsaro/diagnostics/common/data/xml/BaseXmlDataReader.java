/*
 * Base for streaming XML readers: parse(InputStream) checks that a listener is attached,
 * optionally logs a full copy of the input, wraps the stream in a byte counter, hands a StAX event
 * reader to the subclass's parse(XMLEventReader) and then records the byte count in a counter
 * metric. Static helpers read typed attributes with defaults and copy streams. Subclasses react to
 * configuration through propertiesChanged(), which runs once when a DynamicPropertiesUtil is set
 * and again on each change notification. addXmlDataReaderListener must be called before parse, or
 * parsing is refused.
 */
package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.MonitorModule;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

import org.apache.commons.io.input.CountingInputStream;

/**
 * BaseXmlDataReader is a base class which has logic to stream parse
 * input from the passed in InputStream.  
 * 
 */
public abstract class BaseXmlDataReader implements DynamicPropertiesUtil.Listener
{
	private static final String XML_DATA_LOG = "xml_data";

	/**
	 * Built in each constructor with external entity support turned off, so the parser does not
	 * resolve entities that refer outside the document.
	 */
	protected XMLInputFactory factory;
	/**
	 * Only one listener is kept; a second addXmlDataReaderListener call replaces the first, and
	 * null here makes parse(InputStream) throw.
	 */
	protected XmlDataReaderListener xmlDataReaderListener = null;
	
	protected static final String METRIC_NAME = "XML Stream Size";
	private final String METRIC_COLLECTOR = "Diagnostics Server";
	/**
	 * Receives the byte count of each parsed stream through set().
	 */
	private final LongCounterMetric inputStreamSizeMetric;
	
	/**
	 * Size of the buffer used when copying input streams.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 2048;
	
	/**
	 * The time reported in XML data can be a wide variety of strings,
	 * so the string is kept as-is.
	 */
	protected String timeAttr;

	protected DynamicPropertiesUtil propertiesUtil;
	
	/**
	 * Same factory setup as the other constructor, plus registration of the size metric with the
	 * monitor.
	 */
	protected BaseXmlDataReader(ModuleLoader loader, IMetricProvider provider, LongCounterMetric inputStreamSizeMetric)
	{ 
		factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		this.inputStreamSizeMetric = inputStreamSizeMetric;
		initCounterMetrics(loader, provider,inputStreamSizeMetric);
	}
	
	/**
	 * Keeps the metric without registering it with any monitor.
	 */
	protected BaseXmlDataReader(LongCounterMetric inputStreamSizeMetric)
	{ 
		factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		this.inputStreamSizeMetric = inputStreamSizeMetric;
	}

	private void initCounterMetrics(ModuleLoader loader, IMetricProvider provider, LongCounterMetric inputStreamSizeMetric)
	{
		// Either lookup may return null; registration is then skipped without any error.
		MonitorModule monitorModule = loader.getModule(MonitorModule.class);
		if(null != monitorModule)
		{
			IMonitor monitor = monitorModule.getObjectByType(IMonitor.class);
			if(null != monitor)
				monitor.addMetric(provider, inputStreamSizeMetric);
		}
	}
	
	/**
	 * Add a xmlDataReaderListener to receive events
	 */
	public void addXmlDataReaderListener(XmlDataReaderListener xmlDataReaderListener)
	{
		this.xmlDataReaderListener =  xmlDataReaderListener;
	}

	/**
	 * Parse the XML data in the passed in stream.  This will handle debugging
	 * and readers, etc... and then call the abstract "parse(XMLEventReader)"
	 * routine implemented by different reader versions.
	 */
	public void parse(InputStream xmlStream) throws XMLStreamException
	{
		if(xmlDataReaderListener == null) 
			throw new XMLStreamException("Configuration error, No XmlReaderListener attached.");

		// When the xml_data logger is enabled for level 5 the stream is copied and logged;
		// otherwise it is read only once, by the parser.
		if (Loggers.XML_DATA.isEnabledFor(5))
		{
			// If we are in debug mode
			Date streamStartTime = new Date(System.currentTimeMillis());
			try 
			{
				// The whole stream is buffered in memory so it can be both logged and parsed; the
				// original is closed and replaced by a byte-array stream over the copy, since
				// reading it used it up.
				byte[] bytes = getBytes(xmlStream);
				xmlStream.close();
				xmlStream = new ByteArrayInputStream(bytes);
				Loggers.XML_DATA.debug("<!-- [" + streamStartTime + "] Begining of stream  -->");
				// Bytes become text with the platform default charset, which affects only the log
				// output, not parsing.
				Loggers.XML_DATA.debug(new String(bytes));
				Loggers.XML_DATA.debug("<!-- [" + streamStartTime + "] End of stream  -->");
			} 
			catch (IOException ioe) 
			{
				throw new XMLStreamException("Debugging Failure when copying XML input Stream. ", ioe);
			}
		}
		// Counting wraps whichever stream is current, so in debug mode it counts the buffered
		// copy, which has the same length.
		CountingInputStream countingInputStream = new CountingInputStream(xmlStream);
		XMLEventReader eventReader = factory.createXMLEventReader(countingInputStream);
		parse(eventReader);
		countingInputStream.getByteCount();
		// Recorded only after the subclass parse returns normally, so an XMLStreamException leaves
		// the metric unchanged; the count covers bytes the parser pulled, which can be fewer than
		// the whole stream if parsing stops early.
		inputStreamSizeMetric.set(countingInputStream.getByteCount());
	}
	
	/**
	 * Abstract parse which eventreader based parsing routines will implement.
	 */
	public abstract void parse(XMLEventReader reader) throws XMLStreamException;

	/**
	 * Print attributes of the start element (useful when getting an unexpected start element and 
	 * getting an exception / warning).
	 */
	public static void printAttributes(StartElement element) 
	{
		Loggers.XML_DATA_PARSING.debug(getAttributesAsString(element));
	}

	/**
	 * Builds "ElementName:" plus the local name, then one line per attribute; an element <m a="1">
	 * gives "ElementName:m" followed by "\n Attribute:a=1".
	 */
	public static String getAttributesAsString(StartElement element) 
	{
		String elemName = element.getName().getLocalPart();

		StringBuilder buffer = new StringBuilder("ElementName:" + elemName);

		Iterator<Attribute> iter = element.getAttributes();
		while(iter.hasNext()) 
		{
			Attribute type = iter.next();
			buffer.append("\n Attribute:" + type.getName() + "=" + type.getValue());
		}
		return buffer.toString();
	}

	/**
	 * Time this stream started.
	 */
	public String getTime() { return timeAttr; }
	
	public long getLongTime() 
	{ 
		try 
		{
			// Null or non-numeric time text gives 0 instead of an exception.
			return Long.parseLong(timeAttr);
		} 
		catch(NumberFormatException nfe) 
		{
			return 0L;
		} 
	}

	/**
	 * These routines will get a value from an attribute and convert it to a given type.
	 * If the given attribute is null, they return the passed in default value.
	 */
	public static double getDouble(StartElement element, QName attribute, double defaultValue)
	{
		Attribute attribVal = element.getAttributeByName(attribute);
		if (attribVal == null)
		{
			return defaultValue;
		}
		else
		{
			// A present but malformed value throws NumberFormatException; the default applies only
			// when the attribute is missing, and the same holds for getLong and getInt.
			return Double.parseDouble(attribVal.getValue());
		}
	}
	
	public static long getLong(StartElement element, QName attribute, long defaultValue)
	{
		Attribute attrib = element.getAttributeByName(attribute);
		if (attrib == null)
		{
			return defaultValue;
		}
		else
		{
			return Long.parseLong(attrib.getValue());
		}
	}
	
	public static int getInt(StartElement element, QName metric_duration_tag, int defaultValue)
	{
		Attribute attrib = element.getAttributeByName(metric_duration_tag);
		if (attrib == null)
		{
			return defaultValue;
		}
		else
		{
			return Integer.parseInt(attrib.getValue());
		}
	}
	
	public static String getOptionalAttribute(StartElement element, QName attributeName)
	{
		// A missing attribute yields null.
		return getOptionalAttribute( element, attributeName, null );
	}
	
	public static String getOptionalAttribute(StartElement element, QName attributeName, String defaultValue)
	{
		Attribute attrib = element.getAttributeByName(attributeName);
		if (attrib == null)
		{
			return defaultValue;
		}
		else
		{
			return attrib.getValue();
		}
	}
	
	public static void copy(InputStream input, OutputStream output) throws IOException
    {
        // Reads in chunks of DEFAULT_BUFFER_SIZE until read returns -1, writing exactly the bytes
        // read each time; neither stream is closed here.
        final byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
        int bytesRead = input.read(buf);
        while (bytesRead != -1)
        {
            output.write(buf, 0, bytesRead);
            bytesRead = input.read(buf);
        }

        // Flushing passes the last chunk through any buffering output stream before the caller
        // uses it.
        output.flush();
    }
	
	public static byte[] getBytes(InputStream input)
	throws IOException
	{
        // Reads the input to its end into memory but leaves it open, which is why parse closes it
        // itself.
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        copy( input, result );
        result.close();
        return result.toByteArray();
	}
	
	public PropertiesUtil getPropertiesUtil() {
		// Returned as the base PropertiesUtil type; null until setPropertiesUtil is called.
		return propertiesUtil;
	}

	public void setPropertiesUtil(DynamicPropertiesUtil propertiesUtil) 
	{
		// The field is stored before the first propertiesChanged() call so the subclass hook can
		// read the new properties from it.
		this.propertiesUtil = propertiesUtil;
		propertiesChanged();
		this.propertiesUtil.addListenerWithImmediateCallback(this, 30);
	}
	
	public abstract void propertiesChanged();

	/**
	 * Change notifications are routed to the no-argument hook, ignoring which instance sent them.
	 */
	@Override
	public void propertiesChanged(DynamicPropertiesUtil props) {
		propertiesChanged();
	}

	/**
	 * Scan notifications are ignored; only change notifications reach subclasses.
	 */
	@Override
	public void propertiesScanned(DynamicPropertiesUtil props) {
		// NOP
	}

}
