package com.melsaro.opal.capture.proxy;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A few utility methods to be called by snippets of all sorts.
 */
public class ProbeCodeSnippetHelper extends ProxyBootUtils {


  /* Marker value meaning that the value should not be stored. */
  public static final String DO_NOT_STORE = new String("-NO-STORE-");

  /* Called by generated code that needs to box an integral value.
   */
  public static Object intToInteger (int i) { return new Integer(i); }
  
  /**
   * Support for re-entrency checks in snippets
   */
  private static Hashtable snippetRecurse = new Hashtable();

  /**
   * Test and set the recursive flag for the current (executing) thread
   * Returns true if the flag was already set.
   */
  public static boolean testAndSetRecursiveFlag() {
      // Map keys are Thread objects, so an entry stays until clearRecursiveFlag is called, even
      // after the thread ends.
      Thread myThread = Thread.currentThread();

      // The get and the later put are separate Hashtable calls, but only the current thread uses
      // its own key, so no other thread can race on it.
      if (snippetRecurse.get(myThread) != null) {
	  // Hashtable has a non-null value in it,
	  // so flag is already set for this thread.
	  return true;
      }

      // First time around the block:
      snippetRecurse.put (myThread, new Boolean( true ));
      return false;
  }


  /*
   * Clears the recursive flag for the current (executing) thread
   */
  public static void clearRecursiveFlag() {
	  Thread myThread = Thread.currentThread();

	  // Must be paired with each testAndSetRecursiveFlag call that returned false; otherwise this
	  // thread reports recursion permanently.
	  snippetRecurse.remove(myThread);
  }

  /**
   * Support for thread-local stacks, keyed by an arbitrary object.
   */
  private static final ThreadLocal threadLocalStacks = new ThreadLocal() {
          // Each thread gets its own HashMap, so the stacks need no locking when accessed.
          protected synchronized HashMap initialValue(){
              return new HashMap();
          }
      };
  public static void tlsPush (Object key, Object item) {
    tlsStack(key).push(item);
  }
  /**
   * Popping an empty stack throws EmptyStackException, so pushes and pops must be balanced per
   * key.
   */
  public static Object tlsPop(Object key) {
    return tlsStack(key).pop();
  }
  /**
   * Creates the stack on first use, so a new key gives an empty stack rather than null.
   */
  public static Stack tlsStack(Object key) {
    HashMap threadTLS = (HashMap)threadLocalStacks.get();
    Stack stack = (Stack)threadTLS.get(key);
    if (stack == null) {
      stack = new Stack();
      threadTLS.put(key, stack);
    }
    return stack;
  }

  /**
   * Support for arbitrary global maps of WeakHashMaps.
   */
  private static final HashMap weakHashMaps = new HashMap();
  /**
   * mapPut places an item in a WeakHashMap, using the object mapKey to
   * identify the actual map being used.
   *
   * @param mapKey identifies the actual map being used.
   * @param key the key to use within the map.
   * @param item the item to place in the map.
   */
  public static void mapPut(Object mapKey, Object key, Object item) {
    // Each WeakHashMap is locked on its own because WeakHashMap is not thread-safe.
    WeakHashMap map = weakMap(mapKey);
    synchronized (map) { map.put(key, item); }
  }

  /**
   * mapGet retrieves an item from a WeakHashMap, using the object mapKey to
   * identify the actual map being used.
   *
   * @param mapKey identifies the actual map being used.
   * @param key the key to use within the map.
   *
   * @return whatever's found (or null).
   */
  public static Object mapGet(Object mapKey, Object key) {
    WeakHashMap map = weakMap(mapKey);
    synchronized (map) { return map.get(key); }
  }

  /**
   * mapRemove removes an item from a WeakHashMap, using the object mapKey to
   * identify the actual map being used.
   *
   * @param mapKey identifies the actual map being used.
   * @param key the key to use within the map.
   *
   * @return whatever's found (or null).
   */
  public static Object mapRemove(Object mapKey, Object key) {
    WeakHashMap map = weakMap(mapKey);
    synchronized (map) { return map.remove(key); }
  }
/**
 * The outer map holds its WeakHashMaps strongly, so they live for the life of the class; only
 * their entries are weak.
 */
public static WeakHashMap weakMap(Object mapKey) {
    WeakHashMap map;
    // Lookup and creation run under one lock so that two threads cannot create separate maps for
    // the same mapKey.
    synchronized (weakHashMaps) {
      map = (WeakHashMap)weakHashMaps.get(mapKey);
      if (map == null) {
        map = new WeakHashMap();
        weakHashMaps.put(mapKey, map);
      }
    }
    return map;
  }

  /**
   * Strip the tags out of an XML document.
   *
   */
  public static String stripXmlTags(String str)
  {

    // Text that does not start with '<' after trimming is returned unchanged, untrimmed.
    if (str == null) {
      return null;
    }
    // is the str even XML ?
    if (!str.trim().startsWith("<"))
      return str;
    StringBuffer old_str=new StringBuffer(str);
    StringBuffer new_str=new StringBuffer();

    boolean skip = false;

    // Everything from '<' through the next '>' is dropped, including attributes; for example, "<a
    // x='1'>hi</a>" becomes "hi".
    for (int i=0;i<old_str.length();i++){
        if( old_str.charAt(i)=='<'){
            skip=true;
            continue;
        }
        if(old_str.charAt(i)=='>')
        {
            skip=false;
            continue;
        }

       if(!skip)
        new_str.append(old_str.charAt(i));

       else
           continue;

    }

    //returns new string with white space trimmed off
    return new_str.toString().trim();
  }

    /**
     * Helper routine to obtain the SOAP fault element from a Document
     * <p>
     * @param nodeList  the nodeList from the Document
     * @return List containing Fault Code, Reason and  Detail
     */
    public static List getFaultElementsFromNodeList( NodeList nodeList ) {

            // Only a list whose first item is a Document is used; any other node gives null.
            if ( nodeList == null )
                    return null;

            if( nodeList.getLength() == 0 )
                    return null;

            if( !(nodeList.item(0) instanceof Document ) )
                    return null;

            Document document = (Document)nodeList.item(0);

            return getFaultElementsFromDocument( document );

    } // end getFaultElementFromNodeList()


    /**
     * Helper routine to obtain the SOAP fault element from a Document
     * <p>
     * @param document  Document
     * @return List containing Fault Code, Reason and Detail
     */
    public static List getFaultElementsFromDocument( Document document ) {

            if ( document == null )
                    return null;

            List elements = null;

            // Throwable is swallowed so that malformed SOAP cannot disturb the application; the
            // result is then null.
            try {
                    elements = ProbeDOMHelper.getFaultElements(document);
            } catch ( Throwable t ) {
                    // errors are ignored; no fault elements are returned
            }

            return elements;

    } // end getFaultElementFromDocument()
    
    
    /**
     * Helper routine to obtain the consumer ID from a Document
     * <p>
     * If you add any other possible locations for the consumer ID, you must also remember to respect the
     * search level (an integer, where 1=look just in the immediate children, 2=in children and grandchildren, etc)
     * @param document Document
     * @return The consumer ID string
     */
    public static String getConsumerIdFromDocument( String serviceName, Document document ) {

            if ( document == null )
                    return null;

            String consumerId = null;

            // A config shorter than two characters makes substring throw, which the catch below
            // turns into a null result.
            try {
                    String consumerConfig = ConsumerConfigProxy.getSOAPFieldName( serviceName );
                    int searchLevel = ConsumerConfigProxy.getSearchLevel();

                    // A search level of 0 disables consumer ID lookup entirely.
                    if ((consumerConfig != null) && (searchLevel != 0)) {

                            // the first character selects where to search: 0=header, 1=body, 3=envelope, 9=dump payload
                            if (consumerConfig.charAt(0) == '0' ) {
                                    Element element = ProbeDOMHelper.getHeaderElement( document );
                                    // The 2 below says skip first two characters as they are of the form
                                    // 0,
                                    consumerId = ProbeDOMHelper.findConsumerId( element, consumerConfig.substring(2), searchLevel);

                            } else if (consumerConfig.charAt(0) == '1') {

                                    Element element = ProbeDOMHelper.getBodyElement( document );
                                       // The 2 below says skip first two characters as they are of the form
                                    // 1,
                                    consumerId = ProbeDOMHelper.findConsumerId( element, consumerConfig.substring(2), searchLevel);
                            } else if (consumerConfig.charAt(0) == '3') {
                                      Element element = document.getDocumentElement();
                                       // The 2 below says skip first two characters as they are of the form
                                    // 3,
                                    consumerId = ProbeDOMHelper.findConsumerId( element, consumerConfig.substring(2), searchLevel);
                            } else if (consumerConfig.charAt(0) == '9') {
                                      // The dump option only writes the payload and leaves
                                      // consumerId null.
                                      String payload = ProbeDOMHelper.xmlToString(document);
                                    if (null != payload) {
                                      ConsumerConfigProxy.dumpPayload( payload );
                                  }
                            }
                    }

            } catch ( Throwable t ) {
                    // errors are ignored; no consumer ID is returned
            }

            return consumerId;
    } // end getConsumerIdFromDocument()

    /**
     * a method that queries the ResourceBundle for the value of the key.
     *
     *@return the resource's value
     * returns null on error
     */
    public static String getStringFromResourceBundle(ResourceBundle theBundle, String key)
    {

      try {
        // Any exception, including a missing key or a null bundle, is mapped to null.
        return theBundle.getString(key);
      } catch (Exception e) {
        return null;
      }

    } // end getStringFromResourceBundle


	  /**
	    * check the passed name to see if it is a prospective Temp JMS queue or topic.
	    * if so then return an appropriate name.
	    */
	   public static String checkForTempName(String name ) {

		   return ObjectContextProxy.renameJMSName(name);

	   } // end checkForTempName()

           
	// Renders the printable bytes as text, trimming after trimLength bytes (0 = no trimming)
	public static String parseBytes(byte[] ba, int trimLength){
		StringBuffer sb = new StringBuffer();
		// ba must not be null; Array.getLength throws on a null argument.
		int length = Array.getLength(ba);
		// A trimLength of 0 means no trimming.
		if(trimLength==0)
			trimLength = length;
		
		for(int i = 0; i < length; i++){
			// Bytes of 31 or less are dropped; a '|' marks a control byte when the byte two
			// positions earlier was printable.
			if ((int) ba[i] > 31)
				sb.append((char) ba[i]);
			else if (i>1 && ((int) ba[i-2]) > 31)
				sb.append("|");
			// The check follows the append, so bytes up to index trimLength + 1 are kept; for
			// example, length 10 and trimLength 3 keeps indices 0 to 4 and reports 5 bytes
			// trimmed.
			if(i > trimLength){
				sb.append("...[" + (length - i - 1) + "BytesTrimmed]...");
				break;
			}
		}
		return sb.toString().trim();
	}
		
	public static String countBytes(byte[] ba){
		return new Integer(Array.getLength(ba)).toString();
	}

	public static String getProbeID(){
		return ProbeEnvironment.probeId;
	}



    public static class ProbeDOMHelper
    {
        private static final String SOAP_11_NS     = "http://schemas.xmlsoap.org/soap/envelope/";
        private static final String SOAP_12_NS     = "http://www.w3.org/2003/05/soap-envelope";

        //
        private static final int    SOAP_VERSION_UNNOWN = 0;
        private static final int    SOAP_VERSION_11     = 1;
        private static final int    SOAP_VERSION_12     = 2;

        /**
         * Helper routine to obtain the SOAP fault element from a Document
         * <p>
         * @param document  Document
         * @return List containing Fault Code, Reason and Detail
         */
        public static List getFaultElements(Document document) {

                List list = null;

                Element faultElement = null;
                // Both the version and the fault element depend on the root namespace; an unknown
                // namespace yields a null fault element and a null result.
                int soapVersion = getSoapVersion(document);
                faultElement = getFaultElementFromDocument( document, soapVersion );

                // Outta here...
                if ( faultElement == null ) {
                        return null;
                }

                String faultCode = getFaultCodeFromElement( faultElement, soapVersion );
                // The list is built only when a fault code exists; the reason and detail in it may
                // still be null.
                if ( faultCode != null ) {
                        list = new ArrayList();
                        list.add( faultCode );
                        list.add( getFaultReasonFromElement( faultElement, soapVersion ) );
                        list.add( getFaultDetailFromElement( faultElement, soapVersion ) );
                }

                return list;

        } // end getFaultElements()


        /*
         * A name fidelity driven search for the given element.  Note that
        you may specify a qualified name for a DOM element as the "property"
        string.  For example, if there are multiple elements "name1" floating
        around, DOMHelper can find the one that has SOAP prefix "soap" with
        the property "soap:name1".
         *
         * @param parentElement  Element to search as parent
         * @param consumerIdElementName name of child elements to search for
         * @param searchLevel the level to search below the parent (eg, 1=immediate children, 2=children of children, etc)
         * @return value of element or null if not found
         */
        public static String findConsumerId( Element parentElement, String consumerIdElementName, int searchLevel ) {

                // The level counts down per recursion, so 1 checks only direct children of
                // parentElement.
                if ((parentElement == null) || (searchLevel == 0))
                        return null;

                Element child = null;
                if ( parentElement != null ) {
                        NodeList list = parentElement.getChildNodes();
                        for ( int i = 0; i < list.getLength(); i++ ) {
                                Node node = list.item( i );
                                if ( node instanceof Element ) {
                                        child = (Element)node;
                                        String eleName =  child.getTagName();
                                        // Matching ignores case and uses the full tag name, prefix
                                        // included, so "soap:name1" matches only the prefixed
                                        // element.
                                        if (consumerIdElementName.equalsIgnoreCase(eleName)) {
                                                // Yay, found it!
                                                Node valNode = node.getFirstChild();
                                                // A matching element whose first child is not text
                                                // gives no match, and its subtree is not searched.
                                                if ( valNode instanceof Text ) {
                                                        return valNode.getNodeValue();
                                                }
                                        } else {
                                                // Haven't found it yet: is searching allowed deeper in the tree?
                                                if (searchLevel > 1) {
                                                        String consumerId = findConsumerId( (Element) node, consumerIdElementName, searchLevel - 1 );
                                                        if (null != consumerId)
                                                                return consumerId;
                                                }

                                        }
                                }
                        }
                }
                return null;
        }

        /**
         * Helper routine to obtain the Body Element from a Document
         * <p>
         * @param document  Document
         * @return Element
         */
        public static Element getBodyElement(Document document) {

                Element element = null;

                int soapVersion = getSoapVersion(document);
                element = document.getDocumentElement();

                if (soapVersion == SOAP_VERSION_11) {
                        element =  getElement( element, SOAP_11_NS, "Body" );
                        return element;
                } else if (soapVersion == SOAP_VERSION_12) {
                        element =  getElement( element, SOAP_12_NS, "Body" );
                        return element;

                } else {
                        return null;
                }

        } // end getBodyElement()


        /**
         * Helper routine to obtain the Header Element from a Document
         * <p>
         * @param document  Document
         * @return Element
         */
        public static Element getHeaderElement(Document document) {

                Element element = null;

                int soapVersion = getSoapVersion(document);
                element = document.getDocumentElement();

                if (soapVersion == SOAP_VERSION_11) {
                        element =  getElement( element, SOAP_11_NS, "Header" );
                        return element;
                } else if (soapVersion == SOAP_VERSION_12) {
                        element =  getElement( element, SOAP_12_NS, "Header" );
                        return element;

                } else {
                        return null;
                }

        } // end getHeaderElement()

        /**
         * Determine the soap version.  This will return:
         *  SOAP_VERSION_11     = Soap Version 1.1
         *  SOAP_VERSION_12     = Soap Version 1.2
         *  SOAP_VERSION_UNNOWN = Unknown
         */
        private static int getSoapVersion(Document document) {
                int soapVersion = SOAP_VERSION_UNNOWN;

                // The version comes only from the root element's namespace; the comparison ignores
                // case.
                Element element = document.getDocumentElement();

                if( SOAP_11_NS.equalsIgnoreCase(element.getNamespaceURI()) ) {
                        soapVersion = SOAP_VERSION_11;
                } else if( SOAP_12_NS.equalsIgnoreCase(element.getNamespaceURI()) ) {
                        soapVersion = SOAP_VERSION_12;
                }

                return soapVersion;

        } // end getSoapVersion()


        /**
         * Return the given element of the given tree, searching first with
         * the namespace URI ns: if this fails to find the tag, then the
         * search is done without the namespace URI.
         */
        private static Element getElement( Element element, String ns, String tag ) {

                Element returnElement = null;

                NodeList nodeList = null;

                if ( element == null ) {
                        return null;
                }

                // The namespaced search runs first; the unqualified fallback can match a
                // same-named tag in any namespace.
                if( ns != null ) {
                        nodeList = element.getElementsByTagNameNS( ns, tag );

                        if ( (nodeList != null) && (nodeList.getLength() > 0) ) {
                                returnElement =  (Element)nodeList.item( 0 );
                                return returnElement;
                        }
                }

                // getElementsByTagName searches all descendants, not just children, so the first
                // match in document order wins.
                nodeList = element.getElementsByTagName( tag );

                if ( (nodeList != null) && (nodeList.getLength() > 0) )
                        returnElement = (Element)nodeList.item( 0 );

                return returnElement;

        } // end getElement()



        private final static String getNodeValue( Element element ) {

                String value = null;

                if ( element == null )
                        return null;

                // Returns the first non-blank text; an element child is descended into and ends
                // the search, even when it holds no text.
                NodeList nodelist = element.getChildNodes();
                for ( int i = 0; i < nodelist.getLength(); i++ ) {
                        Node node = nodelist.item( i );
                        if ( node.getNodeType() == Node.TEXT_NODE ) {
                                value = ((Text)node).getNodeValue();
                                if ( value.trim().length() > 0 )
                                         return value;
                        }
                        if ( node.getNodeType() == Node.ELEMENT_NODE )
                                return getNodeValue( (Element)node );
                }

                // This may be a whitespace-only string when only blank text children were seen.
                return value;

        } // end getNodeValue()


        /**
         * Helper routine to obtain the Fault Element from a Document
         * <p>
         * @param document  Document
         * @return Fault Element
         */
        private static Element getFaultElementFromDocument(Document document, int soapVersion) {

                Element element = null;

                if (soapVersion == SOAP_VERSION_11) {
                        element = document.getDocumentElement();
                        element =  getElement( element, SOAP_11_NS, "Body" );
                        element =  getElement( element, SOAP_11_NS, "Fault" );
                } else if (soapVersion == SOAP_VERSION_12) {
                        element = document.getDocumentElement();
                        element =  getElement( element, SOAP_12_NS, "Body" );
                        element =  getElement( element, SOAP_12_NS, "Fault" );
                }

                return element;

        } // end getFaultElementFromDocument()


        /**
         * Helper routine to obtain the Fault Code from the Fault Element
         * <p>
         * @param element  Element to search as parent
         * @return String Fault Code
         */
        private static String getFaultCodeFromElement( Element element, int soapVersion ) {

                String s = null;

                if (soapVersion == SOAP_VERSION_11) {
                        element =  getElement( element, SOAP_11_NS, "faultcode" );
                        s = getNodeValue( element );
                } else if (soapVersion == SOAP_VERSION_12) {
                        element =  getElement( element, SOAP_12_NS, "Code" );
                        element =  getElement( element, SOAP_12_NS, "Value" );
                        s = getNodeValue( element );
                }

                return s;

        } // end GetFaultCodeFromElement()

        /**
         * Helper routine to obtain the Fault Reason from the Fault Element
         * <p>
         * @param element  Element to search as parent
         * @return String Fault Reason
         */
        private static String getFaultReasonFromElement( Element element, int soapVersion ) {

                String s  = null;

                if (soapVersion == SOAP_VERSION_11) {
                        element =  getElement( element, SOAP_11_NS, "faultstring" );
                        s = getNodeValue( element );
                } else if (soapVersion == SOAP_VERSION_12) {
                        element =  getElement( element, SOAP_12_NS, "Reason" );
                        element =  getElement( element, SOAP_12_NS, "Text" );
                        s = getNodeValue( element );
                }

                return s;

        } // end GetFaultReasonFromElement()


        /**
         * Helper routine to obtain the Fault Detail from the Fault Element
         * <p>
         * @param element  Element to search as parent
         * @return String Detail
         */
        private static String getFaultDetailFromElement( Element element, int soapVersion ) {

                String s  = null;

                if (soapVersion == SOAP_VERSION_11) {
                        element =  getElement( element, SOAP_11_NS, "detail" );
                        s = getNodeValue( element );
                } else if (soapVersion == SOAP_VERSION_12) {
                        element =  getElement( element, SOAP_12_NS, "Detail" );
                        s = getNodeValue( element );
                }

                return s;

        } // end GetFaultDetailFromElement()

    /**
     * Serialize XML document to a string.  If the argument is something other
     * than a Document, it will do its best to convert it, which may result in
     * a String that is NOT a valid XML document.
     *
     * @return null if there is any sort of error.
     */
    public static String xmlToString(Node node) {
	// Any transformer failure gives null; callers check for it before use.
	try {
	    Source source =
		new DOMSource(node);
	    StringWriter stringWriter = new StringWriter();
	    Result result =
		new StreamResult(stringWriter);
	    TransformerFactory factory = TransformerFactory.newInstance();
	    Transformer transformer = factory.newTransformer();
	    transformer.transform(source, result);
	    return stringWriter.getBuffer().toString();
	} catch (TransformerConfigurationException e) {
	    return null;
	} catch (TransformerException e) {
	    return null;
	}
    }

    } // end class ProbeDOMHelper


  public static String getPathAndQuery(URI uri) {
    // A null URI yields the literal text "null", not a null reference.
    if (uri == null) return "null";
    String path = uri.getPath();
    String query = uri.getQuery();
    if (path == null) path = "";
    // An empty query is dropped, so "/a" with an empty query gives "/a" rather than "/a?".
    if (query == null || query.length() == 0) return path;
    return path + "?" + query;
  }

    /**
     * Prepend an envelope to message to carry the coloring of this
     * activity for the diagnostics proxy.
     * @param coloring color of this activity; if null, then no
     * coloring is attached.
     *
     */
    public static String createDiagEnvelope(String coloring, String originalMessage) {
	// A null message stays null even when a coloring is given.
	String retval = null;
	if (originalMessage != null) {
	    if (coloring != null) {
		// The layout is cookie + coloring + ":" + message; for example, coloring "red" and message
		// "m" give "HP_DIAG1_red:m".
		retval = DIAG_CROSS_VM_ENVELOPE1_MAGIC_COOKIE + coloring +
		    DIAG_CROSS_VM_ENVELOPE1_SEPARATOR + originalMessage;
	    } else {
		retval = originalMessage;
	    }
	}
	return retval;
    }

    /** Extract the coloring, or return null if none. */
    public static String extractColoringFromDiagEnvelope(String envelope) {
	if (envelope == null ||
	    !envelope.startsWith(DIAG_CROSS_VM_ENVELOPE1_MAGIC_COOKIE)) return null;
	String partial = envelope.substring(DIAG_CROSS_VM_ENVELOPE1_MAGIC_COOKIE.length());
	// A coloring that contains ":" would be cut short here, since the first separator is taken as
	// its end.
	int ix = partial.indexOf(DIAG_CROSS_VM_ENVELOPE1_SEPARATOR);
	if (ix < 0) return null; // more complicated than we thought...
	return partial.substring(0, ix);
    }

    /** Extract the original message, assuming that an envelope is indeed there,
     * or return the original message verbatim, if no envelope. */
    public static String extractOriginalMessageFromDiagEnvelope(String envelope) {
	if (envelope == null ||
	    !envelope.startsWith(DIAG_CROSS_VM_ENVELOPE1_MAGIC_COOKIE)) return envelope;
	// Takes the first ':' after the cookie, matching extractColoringFromDiagEnvelope; with no
	// separator, ix is -1 and the whole envelope is returned.
	int ix = envelope.indexOf(DIAG_CROSS_VM_ENVELOPE1_SEPARATOR);
	return envelope.substring(ix + 1);
    }

    private static final String DIAG_CROSS_VM_ENVELOPE1_MAGIC_COOKIE = "HP_DIAG1_";
    private static final String DIAG_CROSS_VM_ENVELOPE1_SEPARATOR = ":";

    /* Get the default WS operation name, or DO_NOT_STORE if there is none */
    public static String defaultWsOperationName(){
		String s = RemoteCaptureProxy.getDefaultWsOperationName();
		// The callers compare the result against DO_NOT_STORE; it is built with new String so it
		// is a distinct instance and can be told apart from an equal literal by reference.
		return s == null ? DO_NOT_STORE : s;
    }
    
    // String conversions for primitive values, which do not come in as Java Objects...
    public static String primitiveToString(boolean  x) { return Boolean.toString(x);   }
    public static String primitiveToString(char     x) { return Character.toString(x); }
    public static String primitiveToString(byte     x) { return Byte.toString(x);      }
    public static String primitiveToString(short    x) { return Short.toString(x);     }
    public static String primitiveToString(int      x) { return Integer.toString(x);   }
    public static String primitiveToString(long     x) { return Long.toString(x);      }
    public static String primitiveToString(float    x) { return Float.toString(x);     }
    public static String primitiveToString(double   x) { return Double.toString(x);    }
    
        /** Prints a stack trace carrying the given message. */
    public static void genStackTrace(String arg) {
        new RuntimeException(arg).printStackTrace();
    } 


} // end ProbeCodeSnippetHelper
