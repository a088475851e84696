package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Utility class for ordered process of the rest pattern and consumer pattern files. Process to load the
 * conditions in the order they appear and not just in an arbitrary order such as TreeMap or HashMap will do.
 * Hence LinkedHashMap(maps entries using a hash table with a  doubly-linked list running through its entries
 * in the order they were inserted) is used which enables defining conditions and their order of execution.
 * Covers IP & SOAP & REST
 *
 */
public class OrderedPatternMatcher
{
    /**
    * Semicolon delimiter character
    **/
    private static final String  CONSUMER_PROPERTIES_DELIM = ";";
    /**
    * Consumer type HTTP_WS
    **/
    protected static final int HTTP_WS           = 1;
    /**
    * Consumer type JMS_WS
    **/
    protected static final int JMS_WS           = 2;
    /**
    * Consumer type IP
    **/
    protected static final int IP               = 3;
    /**
    * Soap header
    **/
    private static final int SOAP_HEADER        = 0;
    /**
    * Soap body
    **/
    private static final int SOAP_BODY          = 1;
    /**
    * Soap part
    **/
    private static final int SOAP_PART          = 2;
    /**
    * Soap envelope
    **/
    private static final int SOAP_ENVELOPE      = 3;
    /**
    * Soap message
    **/
    private static final int SOAP_MESSAGE       = 4;
    /**
    * Attribute
    **/
    protected static final int ATTRIBUTE               = 5;
    private static final int CONTENT               = 6;
    protected static final int JMS_PROPERTY        = 7;
    protected static final int JMS_HEADER          = 8;
    private static final int DUMP_PAYLOAD        = 9;
    private static final String DUMP_PAYLOAD_STRING = "*dump-payload";
    /**
    * Logging category
    **/
    protected static final String LOGGING_CATEGORY = "com.melsaro.diagnostics.common.util";
	
	/**
	* Loads the existing consumer definitions into a map.
	* @param dpu - DynamicPropertiesUtil instance
	* @param tempIpAddressPatternMap - LinkedHashMap
	**/
    public static void loadIpPatternMap(OrderedDynamicPropertiesUtil dpu,
                                        LinkedHashMap<String, ConsumerConfig> tempIpAddressPatternMap)
    {
        loadPatternMaps(dpu, null, tempIpAddressPatternMap);
    }

    /**
    * Loads the existing consumer definitions into maps.
    * @param dpu - DynamicPropertiesUtil instance
    * @param tempPatternMap
    * @param tempIpAddressPatternMap
    **/
    protected static void loadPatternMaps(OrderedDynamicPropertiesUtil dpu,
                                          LinkedHashMap<Pattern, ConsumerConfig> tempPatternMap,
                                          LinkedHashMap<String, ConsumerConfig> tempIpAddressPatternMap)
    {
        // Key format is name;type;pattern and value format is consumer or location;field. Keys
        // without a semicolon are skipped without a warning.
        Enumeration entries = dpu.ownPropertyNames();

        while(entries.hasMoreElements())
        {
            String element = (String)entries.nextElement();

            if(!element.contains(CONSUMER_PROPERTIES_DELIM))
                continue;
            // each key is of the format name;type(http_ws, ws, jms_ws, ip);pattern
            // the value holds the consumer name or location;field
            String name = null;
            String type = null;
            String consumerName = null;
            String consumerField = null;
            String rulePattern = null;
            int consumerType = -1;
            int consumerLocation = -1;
            Pattern fieldPattern = null;

            StringTokenizer tokenizer = new StringTokenizer(element, CONSUMER_PROPERTIES_DELIM);

            // StringTokenizer collapses empty fields, so "a;;b" counts as 2 tokens and is rejected
            // here.
            if(3 == tokenizer.countTokens())
            {
                name = tokenizer.nextToken();
                type = tokenizer.nextToken();
                rulePattern = tokenizer.nextToken();

                if( null == rulePattern || 0 >= rulePattern.length())
                {
                    continue;
                }

                tokenizer = new StringTokenizer(dpu.getProperty(element), CONSUMER_PROPERTIES_DELIM);

                // An IP rule needs exactly one value token, the consumer name; the raw pattern
                // string is the map key.
                if(null != tempIpAddressPatternMap && "IP".equalsIgnoreCase(type) && 1 == tokenizer.countTokens())
                {
                    consumerType = IP;
                    consumerName = tokenizer.nextToken();
                    tempIpAddressPatternMap.put(rulePattern , new ConsumerConfig(name,consumerType,consumerLocation,consumerField,
															 consumerName,fieldPattern));
                }

                if(null != tempPatternMap)
                {
                    // JMS_WS value is either a consumer name or the special dump-payload marker (1
                    // token), or location;field (2 tokens).
                    if("JMS_WS".equalsIgnoreCase(type) && 2 >= tokenizer.countTokens())
                    {
                        consumerType = JMS_WS;

                        if(1 == tokenizer.countTokens())
                        {
                            consumerName = tokenizer.nextToken();

                            if(consumerName.equalsIgnoreCase(DUMP_PAYLOAD_STRING))
                            {
                                consumerName = null;
                                consumerLocation = DUMP_PAYLOAD;
                                consumerField = "dump";
                            }

                        }
                        else if(2 == tokenizer.countTokens())
                        {
                            consumerLocation = getLocation(tokenizer);
                            consumerField = tokenizer.nextToken();
                        }
                        Pattern pattern = Regex.createPattern(rulePattern);
                        tempPatternMap.put(pattern, new ConsumerConfig(name,consumerType,consumerLocation,consumerField,
                                                                     consumerName,fieldPattern));
                    }
                    // HTTP_WS and WS are treated alike. The first value token is always read as a
                    // location; a dump-payload location needs no field token.
                    if((("HTTP_WS".equalsIgnoreCase(type)) || ("WS".equalsIgnoreCase(type))) && 4 >= tokenizer.countTokens())
                    {
                        consumerType = HTTP_WS;
                        consumerLocation = getLocation(tokenizer);
                        if(consumerLocation == DUMP_PAYLOAD)
                        {
                            consumerField = "dump";
                        }
                        else if(tokenizer.hasMoreTokens())
                        {
                            consumerField = tokenizer.nextToken();
                        }
                        else
                        {
                            LoggerManager.warning(LOGGING_CATEGORY,"Invalid consumer configuration for: " + element);
                            continue;
                        }

                        // A token starting with "/" announces that the next token is a regex
                        // applied to the field.
                        if(tokenizer.countTokens() > 1 && tokenizer.nextToken().startsWith("/"))
                        {
                            fieldPattern = Regex.createPattern(tokenizer.nextToken());
                        }
                        Pattern pattern = Regex.createPattern(rulePattern);
                        tempPatternMap.put(pattern, new ConsumerConfig(name,consumerType,consumerLocation,consumerField,
                                                                     consumerName,fieldPattern));
                    }
                }

            }
            else{
				LoggerManager.warning(LOGGING_CATEGORY,"Invalid consumer configuration for: " + element);
            }

        }

    }

    /**
     * Maps a location keyword, ignoring case, to its constant, or -1 if the keyword is unknown.
     */
    private static int getLocation(StringTokenizer tokenizer) {

        int returnvalue = -1;
        String location = tokenizer.nextToken();

        if ("attribute".equalsIgnoreCase(location))
            returnvalue = ATTRIBUTE;
        else if ("content".equalsIgnoreCase(location))
            returnvalue = CONTENT;
        else if ("soap-header".equalsIgnoreCase(location))
            returnvalue = SOAP_HEADER;
        else if ("soap-body".equalsIgnoreCase(location))
            returnvalue = SOAP_BODY;
        else if ("soap-part".equalsIgnoreCase(location))
            returnvalue = SOAP_PART;
        else if ("soap-envelope".equalsIgnoreCase(location))
            returnvalue = SOAP_ENVELOPE;
        else if ("soap-message".equalsIgnoreCase(location))
            returnvalue = SOAP_MESSAGE;
        else if ("jms-property".equalsIgnoreCase(location))
            returnvalue = JMS_PROPERTY;
        else if ("jms-header".equalsIgnoreCase(location))
            returnvalue = JMS_HEADER;
        else if(DUMP_PAYLOAD_STRING.equalsIgnoreCase(location))
            returnvalue = DUMP_PAYLOAD;

        return returnvalue;
    }

    /**
    * Matching logic on IP address.
    * @param ipAddress - host machine ip address
    * @param tempIpAddressPatternMap - map of IP patterns to consumer configurations
    * @return the consumer name of the first matching IP rule, or <code>null</code> if none matches.
    **/
    protected static String matchOnIP(String ipAddress, Map<String, ConsumerConfig> tempIpAddressPatternMap)
    {
        // A null or empty map yields no consumer.
        if(null == tempIpAddressPatternMap || true == tempIpAddressPatternMap.isEmpty())
        {
            return null;
        }

        //---------------------------------
        // First match, returns the value.
        // Invalid patterns are removed from the map.
        //---------------------------------
        Iterator<Map.Entry<String, ConsumerConfig>> iter = tempIpAddressPatternMap.entrySet().iterator();
        // Evaluated in insertion order, so the first rule in the file wins.
        while(iter.hasNext())
        {
            Map.Entry<String, ConsumerConfig> entry = iter.next();
            String expression = entry.getKey();
            boolean ipMatched;
            try
            {
                 ipMatched = OrderedPatternMatcher.matches(ipAddress, expression);
            }
            catch(Throwable t)
            {
				LoggerManager.severe(LOGGING_CATEGORY,"Invalid consumer configuration for: "+ expression);
                // A pattern that throws, for example a non-numeric range bound, is dropped from
                // the map for good, so it is only logged once.
                iter.remove();
                continue;
            }
            if(ipMatched)
            {
                //---------------------------------
                // Return config
                //---------------------------------
                ConsumerConfig consumer	= entry.getValue();
                // A matching entry that is not of type IP is passed over and the search continues.
                if(null != consumer && IP == consumer.getType())
                {
                    return consumer.getConsumerName();
                }
            }
        }
        return null;
    }

    /**
    * Logic to compare ip against the expressions.
    * @param ip - host machine ip address
    * @param exp - consumer ip address(pattern)
    **/
    public static boolean matches(String ip, String exp)
    {
            String[] parts = ip.split("\\.");
            String[] exps = exp.split("\\.");
            if (parts.length == 4 && exps.length == 4)
            {
                    for (int i = 0; i < parts.length; i++)
                    {
                            if ("*".equals(exps[i]) == true)
                            {
                                    continue;
                            }
                            else if (parts[i].equals(exps[i]) == false)
                            {
                                    int dash = exps[i].indexOf("-");

                                    // a range such as 10-20 matches any value within its bounds
                                    if (dash != -1)
                                    {
                                            String str = exps[i].substring(0,dash);
                                            int start = Integer.parseInt(str);
                                            str = exps[i].substring(dash + 1, exps[i].length());
                                            int end = Integer.parseInt(str);
                                            // A non-numeric IP octet here throws
                                            // NumberFormatException to the caller.
                                            int num = Integer.parseInt(parts[i]);
                                            if (start <= num && num <= end)
                                            {
                                                    continue;
                                            }
                                    }

                                    return false;
                            }
                    }

                    return true;
            }

            return false;
    }

    /**
     * Synchronize look ups.
     *  @param newMap Lookup map
     * @return  a map
     */
    protected static <K, V> LinkedHashMap<K, V> syncConsumerLookups(LinkedHashMap<K, V> newMap)
    {
        // The lock is released on return, so this gives the caller no lasting synchronization.
        synchronized(newMap)
        {
            return newMap;
        }
    }
}
