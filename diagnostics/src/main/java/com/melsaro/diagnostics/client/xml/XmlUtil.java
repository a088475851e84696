package com.melsaro.diagnostics.client.xml;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.collections.ArrayListSet;
import com.rc.retroweaver.runtime.ClassLiteral;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * XmlUtil is a class used to deal with xml in the client.
 */
public class XmlUtil implements SolutionElement {

    // Tags in the Client xml
    public static final String VERSION_TAG = "Version";

    public static final String CLIENT_TAG = "Client";

    public static final String SCREEN_TAG = "Screen";

    public static final String FEATURES_TAG = "Features";

    public static final String FEATURE_TAG = "Feature";

    public static final String DATA_HANDLE_TAG = "DataHandle";

    public static final String DEFAULT_DATA_HANDLE_TAG = "DefaultDataHandle";

    public static final String CONTROLS_TAG = "Controls";

    public static final String CONTROL_TAG = "Control";

    public static final String PROPERTIES_TAG = "Properties";

    public static final String PARAM_TAG = "Param";

    public static final String VALUE_TAG = "Value";

    public static final String ID_TAG = "Id";

    public static final String ALIAS_TAG = "Alias";

    public static final String VIEWS_TAG = "Views";

    public static final String VIEW_TAG = "View";

    public static final String FILTER_TAG = "Filter";

    public static final String NODE_DATA_TAG = "ControlNodeData";

    public static final String STATE_TAG = "State";

    public static final String TITLE_TAG = "Title";

    // Common XML attributes
    public static final String NAME_ATTRIB = "name"; // Actual class name

    public static final String ALIAS_ATTRIB = "alias";

    public static final String TYPE_ATTRIB = "type";

    public static final String VALUE_ATTRIB = "value";

    public static final String ID_ATTRIB = "id";

    public static final String REFID_ATTRIB = "refid";

    public static final String CLASS_ATTRIB = "class";

    public static final String QUERY_ATTRB = "query";

    public static final String QUERY_TYPE_ATTRIB = "queryType";

    public static final String ACTION_PARAMS_ATTRIB = "actionparams";

    public static final String PRIOIRTY_ATTRIB = "priority";

    public static final String FLAVOR_ATTRIB = "flavor";

    public static final String USER_NAME_ATTRIB = "userDefinedName";

    public static final String XML_STANDALONE_FLAVOR = "SA";

    // Client Maps
    protected final HashMap<String, Class> aliasToClassMap = new HashMap<String, Class>();

    /**
     * Constructor that will load up the mapping for this XmlUtil.
     */
    public XmlUtil() {

        final InputStream inputStream = ClassLiteral.getClass("com/melsaro/diagnostics/client/xml/XmlUtil").getResourceAsStream(
                "Mapping.properties"); //NON-NLS-1$
        final Properties map = new Properties();
        try {
            map.load(inputStream);
            Iterator mapIterator = map.entrySet().iterator();
            Map.Entry next;
            while (mapIterator.hasNext()) {
                next = (Map.Entry) mapIterator.next();
                try {
                    final Class aliasedClass = Class.forName((String) next.getValue());
                    this.aliasToClassMap.put((String) next.getKey(), aliasedClass);
                } catch (ClassNotFoundException e) {
                    Loggers.USER_INTERFACE.severe("Unable to locate alias or load class for key '" + next.getKey() + "'; class name is '" + next.getValue() + "'", e); //NON-NLS-1$
                }
            }
        } catch (IOException e) {
            Loggers.USER_INTERFACE.severe("Unable to load mapping.properties. Many things will probably fail."); //NON-NLS-1$
        }
    }

    /**
     * Lookup alias.
     * 
     * @param alias
     *            the alias name
     * @return the class mapped to the alias, or null
     */
    public Class<?> lookupAlias(String alias) {
        return this.aliasToClassMap.get(alias);
    }

    /**
     * sets up XStream with the aliases for all the classes in this XmlUtil, and lets it read the
     * product's own classes back
     * 
     * @param xstream
     *            the XStream to configure
     */
    public void initializeXStream(XStream xstream) {

        final Iterator<Map.Entry<String, Class>> aliasIterator = this.aliasToClassMap.entrySet().iterator();
        Map.Entry next;
        while (aliasIterator.hasNext()) {
            next = (Map.Entry) aliasIterator.next();
            xstream.alias((String) next.getKey(), (Class) next.getValue());
        }
        xstream.allowTypesByWildcard(new String[] {"com.melsaro.diagnostics.**"});
        // the metric sets are written element by element, without reflection into java.util (closed on Java 17)
        xstream.registerConverter(new CollectionConverter(xstream.getMapper(), ArrayListSet.class));
    }

    /**
     * Serializes an object to XML.
     * 
     * @param object
     *            the object to serialize
     * @param elementName
     *            the root element name
     * @return the XML, or null if serialization failed
     */
    public String getObjectXML(Object object, String elementName) {
        try {
            final StringBuffer xml = new StringBuffer();

            final StringWriter stringWriter = new StringWriter();

            final XStream xstream = new XStream();

            this.initializeXStream(xstream);

            final ObjectOutputStream out = xstream.createObjectOutputStream(new PrettyPrintWriter(stringWriter), elementName);

            out.writeObject(object);

            out.close();

            xml.append(stringWriter.getBuffer().toString());

            xml.append("\n");

            return xml.toString();
        } catch (Exception e) {
            Loggers.USER_INTERFACE.severe("Unable to serialize " + elementName + " " + object, e);
        }

        return null;
    }
}
