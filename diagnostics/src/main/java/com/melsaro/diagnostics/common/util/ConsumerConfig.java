package com.melsaro.diagnostics.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Responsible for managing all the consumer configurations.
 */
public class ConsumerConfig {

        /**
         * Private variables to hold consumerID properties.
         */
        private String name;
        /**
         * type and location are plain integer codes; the match methods below compare them only
         * against literal values.
         */
        private int type;
        private int location;
        private String consumerField;
        private String consumerName;

        /**
         * Each map is replaced as a whole on reload and never changed in place. Readers copy the
         * reference once, so one lookup sees a single map from start to end.
         */
        private static volatile LinkedHashMap<Pattern, ConsumerConfig> patternMap = null;
        private static volatile LinkedHashMap<String, ConsumerConfig> ipAddressPatternMap = null;

        /**
         * The constructor.
         * @param name the name of this entitlement in the properties file.
         * @param type the consumer type
         * @param location the consumer location
         * @param consumerField Optional. For URI, this is the servlet name.
         * @param consumerName The label to return if this consumer is included and matched.
         * @param pattern Not used.
         */
        public ConsumerConfig (String name, int type, int location, String consumerField, String consumerName,Pattern pattern) {
                this.name = name;
                this.type = type;
                this.location = location;
                this.consumerField = consumerField;
                this.consumerName = consumerName;
        }



        public String toString() {
                return name + "[" + type + "] [" + location + "] [" + consumerField + "] [" + consumerName + "]";
        }
        private String getConsumerField(){
                return this.consumerField;

        }

        private int getLocation() {
                return this.location;

        }

        public int getType(){
                return this.type;
        }


        public String getConsumerName(){
                return this.consumerName;
        }


        /**
         * Loads the pattern and IP address maps used for consumer lookups from the given properties.
         * @param dpu
         */
        public static void loadConsumerMap (OrderedDynamicPropertiesUtil dpu ) {
                final LinkedHashMap<Pattern, ConsumerConfig> tempPatternMap = new LinkedHashMap<Pattern, ConsumerConfig>();
                final LinkedHashMap<String, ConsumerConfig> tempIpAddressPatternMap = new LinkedHashMap<String, ConsumerConfig>();

                // Both maps are filled while still private to this method; readers never see a map
                // that is half loaded.
                OrderedPatternMatcher.loadPatternMaps(dpu,
                        tempPatternMap,
                        tempIpAddressPatternMap);

                // The two maps are swapped one after the other, so a reader between the two
                // assignments can see the new pattern map with the old IP map.
                patternMap = OrderedPatternMatcher.syncConsumerLookups(tempPatternMap);
                ipAddressPatternMap = OrderedPatternMatcher.syncConsumerLookups(tempIpAddressPatternMap);
        }


        /**
         * Look for the uri patterns matches the current uri patterns
         * @param initUri The uri being validated for a server side stack generation
         * @return Stack identifier, Null if there is no matching to back a stack.
         */
        public static String matchOnUri (String initUri ) {
                // The first matching pattern wins, so a consumer whose type or location fits none
                // of the branches hides any later pattern that would have fitted.
                ConsumerConfig consumer = lookupConsumerInMap(initUri);
                if( (null != consumer) ) {
                        if( ( (1 == consumer.getType()) &&
                                ( 5 == consumer.getLocation() ) ) ||
                                ( (2 == consumer.getType() ) &&
                                        ( 7 == consumer.getLocation() ) ) )
                        {
                                return consumer.getConsumerField();
                        }
                        else if( ( (2 == consumer.getType() ) &&
                                ( 8 == consumer.getLocation() ) ) )
                        {
                                // Here the result carries the location prefix, for example "8:" +
                                // field, unlike the branch above, which returns the field alone.
                                return consumer.getLocation() + ":" + consumer.getConsumerField();
                        }
                }
                return null;
        }


        /**
         * Look for the patterns matching the current service name.  This stack id is the value of the
         * location combined with the value of the field, delimited by ':'.
         * @param ejbName String serviceName
         * @return Stack identifier, Null if there is no matching to back a stack.
         */
        public static String matchOnServiceName (String ejbName ) {
                ConsumerConfig consumer = lookupConsumerInMap(ejbName);
                if( (null != consumer) ) {
                        if(1 == consumer.getType() )
                        {
                                return consumer.getLocation() + ":" + consumer.getConsumerField();
                        }
                }
                return null;
        }


        /**
         * Look for the patterns matching the current queue name
         * @param queueName The JMS queue to be validated
         * @return Matching consumerName if found, queueName if there is not.
         */
        public static String matchOnQueueName (String queueName ) {
                ConsumerConfig consumer = lookupConsumerInMap(queueName);
                if( (null != consumer) ) {
                        if( (2 == consumer.getType() ) )
                        {
                                String consumerId = consumer.getConsumerName();
                                // A matching consumer with no name falls back to the queue name
                                // itself; unmatched names are never mapped to null.
                                return (null != consumerId) ? consumerId : queueName;
                        }
                }
                return queueName;
        }


        /**
         * Looks up an entitlement for the entered name
         * @param name
         * @return matching consumerConfig if a match is found, null if not found.
         */
        private static ConsumerConfig lookupConsumerInMap(String name){
                // Read the volatile field once, so a reload in the middle of this loop cannot mix
                // two maps.
                final Map<Pattern,ConsumerConfig> tempPatternMap = patternMap;
                if ( null == tempPatternMap || tempPatternMap.isEmpty() ) {
                        return null;
                }
                else
                {
                        // LinkedHashMap keeps insertion order, so patterns are tried in the order
                        // the loader put them in.
                        for (Map.Entry<Pattern,ConsumerConfig> patternConsumerConfigEntry : tempPatternMap.entrySet())
                        {
                                final Pattern element = patternConsumerConfigEntry.getKey();
                                if (Regex.match(name,element)) {
                                        return patternConsumerConfigEntry.getValue();
                                }
                        }
                }
                return null;
        }

        /**
         * Matches the entered IP address against the IP address patterns
         * @param ipAddress
         * @return the result of the IP address match
         */
        public static String matchOnIP(String ipAddress){
                // A single volatile read, the same as in lookupConsumerInMap.
                final Map<String,ConsumerConfig> tempIpAddressPatternMap = ipAddressPatternMap;
                return OrderedPatternMatcher.matchOnIP(ipAddress, tempIpAddressPatternMap);
        }


        public static void main(String[] argv) {
                String a = "203.0.113.55";
                String b = "15.asdf-233.*.55";
                System.out.println( OrderedPatternMatcher.matches( a, b ) );
        }

}
