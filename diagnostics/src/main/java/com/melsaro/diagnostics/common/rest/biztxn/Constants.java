/*
 * Gathers fixed strings for the business-transaction REST code, along with a nested enum of
 * topology levels. The strings cover URL templates with a {customer} placeholder, query parameter
 * names, transaction id prefixes and display defaults. The class holds no state beyond these
 * values and has no methods.
 */
package com.melsaro.diagnostics.common.rest.biztxn;

public class Constants
{
   /**
    * The value is used as the XML element name for SRBean and for the list entries of the
    * collections. Changing it changes the persisted XML.
    */
   public static final String SERVER_REQUEST = "server_request";
   public static final String BIZ_TXN = "biztxn";
   public static final String START_TIME = "starttime";
   public static final String END_TIME = "endtime";
   /**
    * The value contains a "{customer}" placeholder that callers replace with String.replace. It
    * ends in "/".
    */
   public static final String TXNS_URL = "/biztxns/customer/{customer}/";
   /**
    * Like TXNS_URL, this template carries a {customer} placeholder and ends in "/".
    */
   public static final String SR_TOPOLOGY_URL = "/data/customer/{customer}/fragment/topology/";
   public static final String GRAPH_URL = "graph";
   public static final String GRANULARITY = "granularity";
   public static final String APPID = "appid";
   public static final String JVIEWS_TXN = "jviewsTxn";
   public static final String JVIEWS_MIME_TYPE = "application/x-jviews";
   // In the form of %xx
   public static final String JVIEWS_MIME_TYPE_URL_SAFE = "application%2Fx-jviews";
   public static final String NODE_DATA = "nodedata";
   public static final String ACTION_ARG = "action";

   public static final String DEFAULT_CLIENT = "Default Client";
   public static final String DEFAULT_GRANULARITY = "1h";
   /**
    * DEFAULT_GRANULARITY equals the first entry of this array, "1h".
    */
   public static final String[] DEFAULT_GRANULARITIES = { "1h", "7d" };

   public static final String BUSINESS_TRANSACTION = "Business Transaction";

   public static final String GROUPBY = "groupby";

   public static final String PROBENAME = "probename";

   public static final String PROBEGROUP = "probegroup";

   public static final String CUSTOMER = "customer";

   public static final String PROBETYPE = "probetype";

   /**
    * The default for unset BizTxnCRUDBean fields. Equality and the URLs treat it as an ordinary
    * value.
    */
   public static final String NOT_ASSIGNED = "NOT ASSIGNED";

   public static final String PATH = "path";

   public static final String FRAG_SEARCH_URI_PART = "search/fragment";

   public static final String UTF8 = "UTF-8";

   public static final String FRAG_URI = "/fragment/";

   public static final String TOP_LEVEL_URI_PART = "toplevel";

   public static final String COLLECTION_OF_SRBEANS = "SRBeans";

   public static final String CMDBID = "cmdbid";

   public static final String ID = "id";

   public static final String ID_EQUALS = "id=";

   /**
    * Built from CMDBID, so the two constants stay in step.
    */
   public static final String CMDBID_EQUALS = CMDBID + "=";

   /**
    * This constant is package-private, and its leading "&" means it can only follow an earlier
    * query parameter.
    */
   static final String ALT = "&alt=";

   public static final String DATA = "data";

   /**
    * The three id prefixes are each one letter followed by ":", so a prefix is always two
    * characters long.
    */
   public static final String DIAG_BIZTXNID_PREFIX = "d:";

   public static final String BAC_TXNID_PREFIX = "b:";

   public static final String RULES_TXNID_PREFIX = "r:";

   /**
    * This constant is package-private and differs from CMDBID by its underscore, so the two are
    * not interchangeable.
    */
   static final String CMDB_ID = "cmdb_id";

   public static final String GRAPH_LINKS_REQUESTED = "graphlinks";

   public static final String TOPOLOGY_LEVEL = "topologylevel";

   public static final String SERVER = "server";

   /**
    * This string is a dotted key name rather than a display value or URL part.
    */
   public static final String BIZTXN_TOP_LEVEL_SEARCH_GRANULARITIES = "biztxn.top.level.search.granularities";

   public static final String DATABASE = "Database";

   public static final String SR_NAME = "SR Name";
   public static final String APPL_NAME = "Appl. Name";
   public static final String SERVER_NAME = "Server Name";
   public static final String UNKNOWN = "UNKNOWN";
   public static final String HOST_NAME = "Host Name";
   public static final String UNKNOWN_APPLICATION = "Unknown Application";

   /**
    * The queue and topic prefixes are each a lowercase word followed by ":".
    */
   public static final String JMS_QUEUE_FRAGMENT_ARC_TARGET_PREFIX = "queue:";

   public static final String JMS_TOPIC_FRAGMENT_ARC_TARGET_PREFIX = "topic:";

   public static final String VUTXNNAME = "vutxnname";

   /**
    * The constant names are lower case, so TOPO_LEVEL.server.name() returns "server", the same
    * text as SERVER, and valueOf accepts those lowercase strings.
    */
   public enum TOPO_LEVEL
   {
      host, server, appl, sr;
   }
}
