/*
 * Describes UCMDB configuration-item types, their attributes and their data types as shared
 * constant objects, and reads cmdb ids and topology attributes back out of node data. CiType
 * instances form a single-parent chain through extendsType; isA, baseType and isPrimaryKey walk
 * that chain. A static name-to-type registry turns string keys stored in node info, such as
 * "cmdb_id_websphereas" or "websphereas:name", back into types. The static helpers scan node info
 * maps and resolve those keys through the registry. OsToCiType parses a semicolon-separated list
 * of /regex/name/ pairs into host-node subtypes, registers them, and later maps an OS platform
 * string to a CiType; initialize must run before get can use any configured mapping.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Data structures specific to integrations into UCMDB.
 */
public class Ucmdb {


  /**
   * Built once at class load from the server index; the code here uses it in OsToCiType log
   * messages.
   */
  public static final String UCMDB_CI_PROPERTIES = "etc" + ServerId.getServerIndex() + "+/ucmdbCi.properties";
  public static final String CMDB_NIIKEY = "cmdb_id";
  /**
   * Evaluates to "cmdb_id_"; a node info key is this prefix plus a CiType name, as toNIIKey builds
   * it, e.g. "cmdb_id_host_node".
   */
  public static final String CMDB_NIIKEY_PREFIX = CMDB_NIIKEY+"_";
  /**
   * Separates the type and attribute parts of a topology key built by getTopologyKey, e.g.
   * "websphereas:name"; the parsers below split on a literal ":", which must stay equal to this.
   */
  public static final String NIITypeAttributeDelimiter = ":";
  public static final String NIINodeIdDelimiter = ".";

  public static final String CMDB_OBJECT_CREATED_BY = "Diagnostics";
  public static final String CMDB_OBJECT_MONITORED_BY = "Diagnostics";
  public static final String CMDB_DISCOVERED_PRODUCT_DIAG = "Diagnostics Agent";
  public static final boolean PRIMARY_KEY = true;

  public static final String CMDB_PRODUCT_NAME_WEBSPHERE = "websphere_application_server";
  public static final String CMDB_PRODUCT_NAME_WEBLOGIC = "weblogic_application_server";
  public static final String CMDB_PRODUCT_NAME_ORACLE = "oraclei_application_server";
  public static final String CMDB_PRODUCT_NAME_SAPJ2EE = "sap_j2ee_application_server";
  public static final String CMDB_PRODUCT_NAME_SAPABAP = "sap_abap_application_server";
  public static final String CMDB_PRODUCT_NAME_JBOSS = "jboss_application_server";

  /**
   * Data types used in CI attributes.
   */
  public static class CiDataType implements Serializable {
    private static final long serialVersionUID = 7335469726614047236L;

    /**
     * The constructor is package-private, so these seven shared instances are the data types this
     * file defines; equals compares names, so a deserialized copy still equals its constant.
     */
    public static CiDataType booleanType = new CiDataType("booleanType");
    public static CiDataType integer = new CiDataType("integer");
    public static CiDataType longType = new CiDataType("longType");
    public static CiDataType rcontainer = new CiDataType("rcontainer");
    public static CiDataType string = new CiDataType("string");
    public static CiDataType xml = new CiDataType("xml");
    public static CiDataType stringListType = new CiDataType("stringListType");

    private final String name;
    CiDataType(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof CiDataType) {
        CiDataType ciDataType = (CiDataType) o;
        return name.equals(ciDataType.name);
      }
      return false;
    }
  }


  /**
   * Attributes of CI types.
   */
  public static class CiAttribute implements Serializable {
    private static final long serialVersionUID = 3735146394347487309L;

    /**
     * Each Java field name matches its attribute string. valueOf depends on this because it looks
     * attributes up by field name, so a new attribute whose field and string differ would not
     * round-trip through getAttributeValue.
     */
    public static CiAttribute TenantOwner = new CiAttribute(CiDataType.string, "TenantOwner");
    public static CiAttribute administration_domain = new CiAttribute(CiDataType.string, "administration_domain");
    public static CiAttribute allow_keep_alive = new CiAttribute(CiDataType.booleanType, "allow_keep_alive");
    public static CiAttribute anonymous_password_sync = new CiAttribute(CiDataType.booleanType, "anonymous_password_sync");
    public static CiAttribute app_id = new CiAttribute(CiDataType.longType, "app_id");
    public static CiAttribute app_domain_id = new CiAttribute(CiDataType.integer, "app_domain_id");
    public static CiAttribute app_pool_id = new CiAttribute(CiDataType.string, "app_pool_id");
    public static CiAttribute app_root = new CiAttribute(CiDataType.string, "app_root");
    public static CiAttribute app_server_host = new CiAttribute(CiDataType.string, "app_server_host");
    public static CiAttribute application_name = new CiAttribute(CiDataType.string, "application_name");
    public static CiAttribute authoritative_dns_name = new CiAttribute(CiDataType.string, "authoritative_dns_name");
    public static CiAttribute application_port = new CiAttribute(CiDataType.string, "application_port");
    public static CiAttribute clr_version = new CiAttribute(CiDataType.string, "clr_version");
    public static CiAttribute data_source = new CiAttribute(CiDataType.string, "data_source");
    public static CiAttribute data_updated_by = new CiAttribute(CiDataType.string, "data_updated_by");
    public static CiAttribute discovered_product_name = new CiAttribute(CiDataType.string, "discovered_product_name");
    public static CiAttribute container_name = new CiAttribute(CiDataType.string, "container_name");
    public static CiAttribute display_label = new CiAttribute(CiDataType.string, "display_label");
    public static CiAttribute dynamic_directory = new CiAttribute(CiDataType.string, "dynamic_directory");
    public static CiAttribute host_dnsname = new CiAttribute(CiDataType.string, "host_dnsname");
    public static CiAttribute host_hostname = new CiAttribute(CiDataType.string, "host_hostname");
    public static CiAttribute host_iscomplete = new CiAttribute(CiDataType.booleanType, "host_iscomplete");
    public static CiAttribute host_key = new CiAttribute(CiDataType.string, "host_key");
    public static CiAttribute host_manufacturer = new CiAttribute(CiDataType.string, "host_manufacturer");
    public static CiAttribute host_isvirtual = new CiAttribute(CiDataType.booleanType, "host_isvirtual");
    public static CiAttribute bios_uuid = new CiAttribute(CiDataType.string, "bios_uuid");
    public static CiAttribute hp_agent_version = new CiAttribute(CiDataType.string, "hp_agent_version");
    public static CiAttribute ipserver_address = new CiAttribute(CiDataType.string, "ipserver_address");
    public static CiAttribute os_family = new CiAttribute(CiDataType.string, "os_family");
    public static CiAttribute host_osrelease = new CiAttribute(CiDataType.string, "host_osrelease");
    public static CiAttribute host_osversion = new CiAttribute(CiDataType.string, "host_osversion");
    public static CiAttribute j2eeserver_servername = new CiAttribute(CiDataType.string, "j2eeserver_servername");
    public static CiAttribute name = new CiAttribute(CiDataType.string, "name");
    public static CiAttribute mac_address = new CiAttribute(CiDataType.string, "mac_address");
    public static CiAttribute message_protocol = new CiAttribute(CiDataType.string, "message_protocol");
    public static CiAttribute monitored_by = new CiAttribute(CiDataType.stringListType, "monitored_by");
    public static CiAttribute operation_name = new CiAttribute(CiDataType.string, "operation_name");
    public static CiAttribute path = new CiAttribute(CiDataType.string, "path");
    public static CiAttribute probe_group_name = new CiAttribute(CiDataType.string, "probe_group_name");
    public static CiAttribute probe_instance = new CiAttribute(CiDataType.string, "probe_instance");
    public static CiAttribute process_cmdline = new CiAttribute(CiDataType.string, "process_cmdline");
    public static CiAttribute primary_dns_name = new CiAttribute(CiDataType.string, "primary_dns_name");
    public static CiAttribute product_name = new CiAttribute(CiDataType.string, "product_name");
    public static CiAttribute real_threshold_value = new CiAttribute(CiDataType.longType, "real_threshold_value");
    public static CiAttribute relative_search_path = new CiAttribute(CiDataType.string, "relative_search_path");
    public static CiAttribute resource_path = new CiAttribute(CiDataType.string, "resource_path");
    public static CiAttribute root_container = new CiAttribute(CiDataType.rcontainer, "root_container");
    public static CiAttribute root_container_name = new CiAttribute(CiDataType.string, "root_container_name");
    public static CiAttribute root_enableageing = new CiAttribute(CiDataType.string, "root_enableageing");
    public static CiAttribute service_name = new CiAttribute(CiDataType.string, "service_name");
    public static CiAttribute shadow_copy_files = new CiAttribute(CiDataType.booleanType, "shadow_copy_files");
    public static CiAttribute target_namespace = new CiAttribute(CiDataType.string, "target_namespace");
    public static CiAttribute threshold_value = new CiAttribute(CiDataType.longType, "threshold_value");
    public static CiAttribute web_service_name = new CiAttribute(CiDataType.string, "web_service_name");
    public static CiAttribute websphere_cellname = new CiAttribute(CiDataType.string, "websphere_cellname");
    public static CiAttribute websphere_platformversion = new CiAttribute(CiDataType.string, "websphere_platformversion");
    public static CiAttribute interface_macaddr = new CiAttribute(CiDataType.string, "interface_macaddr");
    public static CiAttribute ip_address = new CiAttribute(CiDataType.string, "ip_address");

    public static CiAttribute ipport_number = new CiAttribute(CiDataType.integer, "ipport_number");
    public static CiAttribute routing_domain = new CiAttribute(CiDataType.string, "routing_domain");

    public static CiAttribute bound_to_ip_address = new CiAttribute(CiDataType.string, "bound_to_ip_address");
    public static CiAttribute network_port_number = new CiAttribute(CiDataType.integer, "network_port_number");
    public static CiAttribute port_type = new CiAttribute(CiDataType.string, "port_type");
    public static CiAttribute mqsenderchannel_channeltype = new CiAttribute(CiDataType.string, "mqsenderchannel_channeltype");
    public static CiAttribute mqchannel_type = new CiAttribute(CiDataType.string, "mqchannel_type");
    public static CiAttribute mqreceiverchannel_channeltype = new CiAttribute(CiDataType.string, "mqreceiverchannel_channeltype");
    public static CiAttribute data_name = new CiAttribute(CiDataType.string, "data_name");

    private final String attributeName;
    private final CiDataType dataType;

    CiAttribute(CiDataType dataType, String attributeName) {
      this.attributeName = attributeName;
      this.dataType = dataType;
    }

    public CiDataType getDataType() {
      return dataType;
    }

    /**
     * Resolves a name by reflection on this class's declared fields, so "host_key" returns the
     * host_key constant. An unknown name, a field that is not a CiAttribute (serialVersionUID
     * fails the cast) or any other exception yields null rather than throwing.
     */
    public static CiAttribute valueOf(String attributeAsString) {
      try {
        Field field = CiAttribute.class.getDeclaredField(attributeAsString);
        return (CiAttribute) field.get(null);
      } catch (Exception e) {
        return null;
      }
    }

    @Override
    public String toString() {
      return attributeName;
    }

    @Override
    public boolean equals(Object o) {
      // Equality is by attribute string only; the data type is not compared.
      if (o instanceof CiAttribute) {
        CiAttribute ciAttribute = (CiAttribute) o;
        return attributeName.equals(ciAttribute.attributeName);
      }
      return false;
    }
  }


  /**
   * CI classes that we care about.
   */
  public static class CiType implements Serializable {
    private static final long serialVersionUID = -7320607594761824927L;

    /**
     * Name-to-type registry read by valueOf; it is declared before the constants so it exists when
     * the static block below fills it. Constructors never add to it, so a CiType built elsewhere
     * stays invisible to valueOf until addType is called.
     */
    private static HashMap<String,CiType> ciTypeSet = new HashMap<String,CiType>();

    /**
     * Indentation here does not set inheritance; only the extendsType argument does. For example,
     * asp_dot_net_web_application, though indented under application_server, has no parent, so
     * isA(application_server) is false for it. Each parent is declared above its children so it is
     * already assigned when a child is built.
     */
    public static CiType infrastructure_element = new CiType("infrastructure_element");
        public static CiType running_software = new CiType("running_software", infrastructure_element);
            /**
             * primaryKey true here is inherited: isPrimaryKey is true for j2eeserver, jbossas and
             * sap_j2ee_app_server even though they pass false.
             */
            public static CiType application_server = new CiType("application_server", running_software, true);
                public static CiType asp_dot_net_web_application = new CiType("asp_dot_net_web_application");

            public static CiType business_element = new CiType("business_element");
                public static CiType business_transaction = new CiType("business_transaction", business_element);
                public static CiType business_transaction_flow = new CiType("business_transaction_flow");
                    public static CiType business_application = new CiType("business_application", business_element); // this is like a leaf

        public static CiType composition = new CiType("composition");
            public static CiType container_f = new CiType("container_f");

            public static CiType contains = new CiType("contains");
                public static CiType containment = new CiType("containment");

        public static CiType database = new CiType("database", infrastructure_element);
        public static CiType dependency = new CiType("dependency");
            public static CiType depend = new CiType("depend");
            public static CiType depends_on = new CiType("depends_on");

        public static CiType deployed = new CiType("deployed");
            public static CiType diag_txn_monitor = new CiType("diag_txn_monitor");
            public static CiType diagnostics_probegroup = new CiType("diagnostics_probegroup", null, true); // this is like a leaf
            public static CiType diagnosticsprobe = new CiType("diagnosticsprobe", infrastructure_element, true); // this is like a leaf
            public static CiType diagnostics_webservice_monitor = new CiType("diagnostics_webservice_monitor");

        public static CiType execution_environment = new CiType("execution_environment", dependency);
            public static CiType dot_net_app_domain = new CiType("dot_net_app_domain");
            public static CiType host_node = new CiType("host_node", infrastructure_element, true);
            public static CiType iis = new CiType("iis", infrastructure_element);
                public static CiType iisapppool = new CiType("iisapppool");
                    public static CiType iiswebservice = new CiType("iiswebservice");
                public static CiType iiswebdir = new CiType("iiswebdir", infrastructure_element);
                    public static CiType iisvirtualdir = new CiType("iisvirtualdir", iiswebdir);
                public static CiType iiswebsite = new CiType("iiswebsite");
            /**
             * Only entry whose UCMDB name differs from its Java name: toString gives
             * "interface_t", toUcmdbString gives "interface", and the registry keys it under
             * "interface_t".
             */
            public static CiType interface_t = new CiType("interface_t", null, false, "interface");
            public static CiType j2eeserver = new CiType("j2eeserver", application_server);
                public static CiType j2eeapplication = new CiType("j2eeapplication", infrastructure_element);
                public static CiType j2eedomain = new CiType("j2eedomain");
                public static CiType jbossas = new CiType("jbossas", j2eeserver);
            public static CiType logical_application = new CiType("logical_application");
                public static CiType membership = new CiType("membership");

        public static CiType mqqueuemanager = new CiType("mqqueuemanager");
            public static CiType mqresource = new CiType("mqresource");
                public static CiType mqqueue = new CiType("mqqueue", mqresource, true);
            public static CiType mqchannel = new CiType("mqchannel");
                public static CiType mqreceiverchannel = new CiType("mqreceiverchannel", mqchannel, true);
                public static CiType mqsenderchannel = new CiType("mqsenderchannel", mqchannel, true);

        public static CiType sqldatabase = new CiType("sqldatabase", database, true); // this is like a leaf

        public static CiType nt = new CiType("nt", host_node);
        public static CiType netappdomain = new CiType("netappdomain", infrastructure_element, true); // this is like a leaf

        public static CiType oracleias = new CiType("oracleias", j2eeserver, true); // this is like a leaf
        public static CiType oracle = new CiType("oracle", database, true); // this is like a leaf


        public static CiType process = new CiType("process", infrastructure_element);
            public static CiType sap_r3_server = new CiType("sap_r3_server", j2eeserver);

                public static CiType sap_j2ee_app_server = new CiType("sap_j2ee_app_server", application_server);

            public static CiType sqlserver = new CiType("sqlserver", database, true);
            public static CiType unix = new CiType("unix", host_node);
            public static CiType use = new CiType("use");
                public static CiType usage = new CiType("usage");

        public static CiType weblogicas = new CiType("weblogicas", j2eeserver, true); // this is like a leaf
                public static CiType webservice = new CiType("webservice");

                public static CiType webservice_operation = new CiType("webservice_operation", infrastructure_element, true); // this is like a leaf

        public static CiType websphereas = new CiType("websphereas", j2eeserver, true); // this is like a leaf

        public static CiType webspheremq = new CiType("webspheremq", infrastructure_element, true); // this is like a leaf


        public static CiType ip_address = new CiType("ip_address");
        public static CiType ip_service_endpoint = new CiType("ip_service_endpoint");
        public static CiType vmware_esx_server = new CiType("vmware_esx_server", host_node);

    // Host node hierarchy for virtualization.
    public static CiType hypervisor = new CiType("hypervisor", running_software);
        public static CiType virtualization_layer = new CiType("virtualization_layer", hypervisor);

    // Registers every CiType declared above by name.
    static {
        try {
            Field[] fields = CiType.class.getDeclaredFields();
            for (Field field : fields) {
                Object object = field.get(null);
                if (object instanceof CiType) {
                    CiType ciType = (CiType) object;
                    // Keyed by name, not ucmdbName, matching how toNIIKey builds node info keys.
                    ciTypeSet.put(ciType.name, ciType);
                }
            }
        } catch (Exception e) {
        }
    }



    /**
     * Replaces any registered type with the same name. OsToCiType uses this so its OS types can be
     * found by valueOf, e.g. when getCmdbId parses "cmdb_id_Windows_7".
     */
    public static void addType(CiType ciType) {
        ciTypeSet.put(ciType.name, ciType);
    }


    private final String name;
    private final String ucmdbName;
    private final boolean primaryKey;
    private final CiType extendsType;

    public CiType(String name) {
      this(name, null, false);
    }

    public CiType(String name, CiType extendsType) {
      this(name, extendsType, false);
    }

    public CiType(String name, CiType extendsType, boolean primaryKey) {
      this(name, extendsType, primaryKey, name);
    }

    public CiType(String name, CiType extendsType, boolean primaryKey, String uCmdbName) {
      this.name = name;
      this.ucmdbName = uCmdbName;
      this.extendsType = extendsType;
      this.primaryKey = primaryKey;
    }

    /**
     * Builds a type from text. The parent is looked up in the registry, so an unknown or
     * unregistered parent name gives a root type, and Boolean.parseBoolean makes anything but
     * "true" (any case) false.
     */
    public CiType(String name, String extendsType, String primaryKey) {
      this(name, valueOf(extendsType), Boolean.parseBoolean(primaryKey));
    }

    @Override
    public String toString() {
      return name;
    }


    public String toUcmdbString() {
      return ucmdbName;
    }

    public String getName() {
      return name;
    }

    @Override
    public boolean equals(Object o) {
      // Identity is the name alone, so a type re-created with the same name but another parent
      // still equals the constant; isA depends on this, and deepEquals compares the rest.
      if (o instanceof CiType) {
        CiType ciType = (CiType) o;
        return name.equals(ciType.name);
      }
      return false;
    }

    /** Compares the complete definitions including inheritance. */
    public final boolean deepEquals(CiType other) {
      // The scalar fields are compared first; the parent chain is walked only if they all agree.
      if (other == null || primaryKey != other.primaryKey || !name.equals(other.name) || !ucmdbName.equals(other.ucmdbName) ) {
        return false;
      }
      // The same reference, including both null, ends the walk; otherwise the parents are compared
      // recursively, so two chains match only if every level agrees. For example, a new nt
      // extending host_node deep-equals the constant nt.
      if (extendsType == other.extendsType) {
        return true;
      }
      return extendsType != null && extendsType.deepEquals(other.extendsType);
    }

    /** Returns the full attribution including the parent type. */
    public final String deepString() {
      // Output looks like "CiType[websphereas,j2eeserver,true]"; the /ucmdbName part appears only
      // when it differs, as in "CiType[interface_t/interface,null,false]". The parent is printed
      // through its toString, i.e. its name only.
      StringBuilder buf = new StringBuilder("CiType[");
      buf.append(name);
      if (!name.equals(ucmdbName)) {
        buf.append('/');
        buf.append(ucmdbName);
      }
      buf.append(',').append(extendsType).append(',').append(primaryKey);
      buf.append(']');
      return buf.toString();
    }

    /**
     * @param parentype - the parent type of interest
     * @return true if this CiType is of the same type or derived from this type
     */
    public boolean isA(CiType parentype) {
      // Walks up the extendsType chain comparing names: websphereas.isA(application_server) checks
      // websphereas, then j2eeserver, then application_server, and returns true. A null argument
      // never equals, so the walk returns false after reaching the root.
      if (equals(parentype)) {
        return true;
      }
      if (extendsType == null) {
        return false;
      }
      return extendsType.isA(parentype);
    }

    /**
     * @return the parent type of this CiType object, or null if there is none
     */
    public CiType superType() {
      return extendsType;
    }

    /**
     * Follows the chain to the root: websphereas resolves through j2eeserver, application_server
     * and running_software to infrastructure_element, and a type with no parent returns itself.
     */
    public CiType baseType() {
      if (extendsType == null) {
        return this;
      }
      return extendsType.baseType();
    }

    public boolean isPrimaryKey() {
      // True if this type or any ancestor was declared with primaryKey, so jbossas inherits it
      // from application_server two levels up.
      if (primaryKey) {
        return true;
      }
      if (extendsType != null) {
        return extendsType.isPrimaryKey();
      }
      return false;
    }

    /**
     * Looks up by name in the registry; returns null for names never registered, including
     * UCMDB-only names such as "interface".
     */
    public static CiType valueOf(String typeAsString) {
        return ciTypeSet.get(typeAsString);
    }

    public String toNIIKey() {
      return CMDB_NIIKEY_PREFIX + name;
    }

    /**
     * @param nodeData - data to retrieve the CMDB ID from
     * @return the cmdb_id for this CiType or one of its descendants
     */
    public String getCmdbId(AbstractNodeData nodeData) {
      // Scans every cmdb_id key of the node and returns the id of the first one whose type is this
      // type or a descendant, so application_server.getCmdbId finds a "cmdb_id_websphereas" entry.
      // When several keys match, the HashMap's iteration order decides which one wins.
      Map<String,String> infoMap = getAllCmdbIds(nodeData);
      for (String niiKey : infoMap.keySet()) {
        if (niiKey.startsWith(CMDB_NIIKEY_PREFIX)) {
          // A bare "cmdb_id" key fails the prefix test above; each remaining key is stripped to
          // its type name, and unregistered names are skipped.
          CiType mType = CiType.valueOf(niiKey.substring(CMDB_NIIKEY_PREFIX.length()));
          if (mType != null && mType.isA(this)) {
            // The value is read again from the node rather than taken from infoMap, under the same
            // unspecified path key that getAllCmdbIds used.
            return nodeData.getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, niiKey);
          }
        }
      }
      return null;
    }

  }


  /**
   * Checks only that the id is 32 characters long; the characters themselves are not examined.
   */
  public static boolean isValidUcmdbId(String cmdbId){
	  return (cmdbId.length() == 32);
  }

  /**
   * @param ciType type of object whose attribute you need to retrieve
   * @param ciAtt the attribute name which you need its value from CMDB of type ciType
   * @param nodeData the node data containing all the information including the cmdb item for the type of interest
   * @return the attribute value that is being requested for the specific ciType otherwise null
   */
  public static String getAttributeValue(CiType ciType, CiAttribute ciAtt, AbstractNodeData nodeData)
  {
         // Keys in the app_server_topology map have the form type:attribute, as getTopologyKey
         // builds them. A key matches when its type is the requested type or a subtype and its
         // attribute resolves by field name to an equal attribute; asking j2eeserver for name
         // returns the value of "websphereas:name". The first match in iteration order is
         // returned, or null if none matches.
         Map<String,String> map = nodeData.getInfoMap(0L,NIIKey.app_server_topology);
        for ( String key : map.keySet() ) {
            String[] typeAttr = key.split(":");
            CiType mType = CiType.valueOf(typeAttr[0]);
            if (mType != null && mType.isA(ciType))
            {
                CiAttribute attr = CiAttribute.valueOf(typeAttr[1]);
				if(attr != null && attr.equals(ciAtt))
                    return map.get(key);
            }
        }
    return null;
  }

  /**
   * @param probeData the probe data object to locate info in
   * @return name of app server ci in UCMDB form for use in app_server property of RuntimeData topology, or null.
   */
  public static String getAppServerCiTypeAsString(ProbeData probeData) {
    // Returns the UCMDB form of the name, which differs from the Java name only for interface_t.
    CiType mType = getAppServerCiType(probeData);
    return mType == null ? null : mType.toUcmdbString();
  }

  /**
   * @param probeData the probe data object to locate info in
   * @return app server ci type or null
   */
  public static CiType getAppServerCiType(ProbeData probeData) {
    // Picks the first topology key whose type part is application_server or a descendant, so a
    // "weblogicas:name" key yields weblogicas. Attribute parts are ignored, and a key without a
    // colon yields its whole text as the type name.
    Map<String,String> map = probeData.getInfoMap(0L,NIIKey.app_server_topology);
    for ( String key : map.keySet() ) {
      String[] typeAttr = key.split(":");
      CiType mType = CiType.valueOf(typeAttr[0]);
      if (mType != null && mType.isA(CiType.application_server)) {
        return mType;
      }
    }
    return null;
  }

  public static Map<String,String> getAllCmdbIds(AbstractNodeData nodeData) {
    // Builds a fresh map on each call from the node's unspecified-path info. Keys are matched on
    // "cmdb_id" without the underscore, so a bare "cmdb_id" key is included too; callers that need
    // a type then filter on the longer prefix. A null info map yields an empty result.
    Map<String,String> cmdbIdMap = new HashMap<String,String>();
    Map<String,Object> infoMap = nodeData.getPathedInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, false);
    if (infoMap != null) {
      for (String niiKey : infoMap.keySet()) {
        if (niiKey.startsWith(CMDB_NIIKEY)) {
          // Values are cast to String, so every cmdb_id entry is expected to hold a string.
          cmdbIdMap.put(niiKey,(String)infoMap.get(niiKey));
        }
      }
    }
    return cmdbIdMap;
  }

  public static EventInfo getEventInfo(AbstractNodeData nodeData ) {
    // Unlike getCmdbId, the loop does not stop at a match: each key whose type or an ancestor is a
    // primary key replaces eventInfo. The last one in iteration order is therefore returned, or
    // null if none qualifies. The type is recorded by name, not by UCMDB name.
    EventInfo eventInfo = null;
    Map<String,String> infoMap = getAllCmdbIds(nodeData);
    for (String niiKey : infoMap.keySet()) {
      if (niiKey.startsWith(CMDB_NIIKEY_PREFIX)) {
        CiType mType = CiType.valueOf(niiKey.substring(CMDB_NIIKEY_PREFIX.length()));
        if (mType != null && mType.isPrimaryKey()) {
          eventInfo = new EventInfo(mType.name, infoMap.get(niiKey));
        }
      }
    }
    return eventInfo;
  }



  /**
   * Immutable pair of a CI type name and its cmdb id, produced by getEventInfo.
   */
  public static class EventInfo {
    public final String ciType;
    public final String cmdbId;
    EventInfo(String ciType, String cmdbId) {
      this.ciType = ciType;
      this.cmdbId = cmdbId;
    }
  }

    /**
     * Uses the UCMDB name and the attribute's string form, so websphereas and name give
     * "websphereas:name".
     */
    public static String getTopologyKey(CiType ciType, CiAttribute ciAttr)
    {
         return ciType.toUcmdbString()+NIITypeAttributeDelimiter+ciAttr;
    }

    /**
     * Maps OS platform names to CI types.
     */
    public static class OsToCiType {

        /**
         * Names the configuration property whose value is passed to initialize; warnings refer to
         * it.
         */
        public static final String PROPERTY_NAME = "os.platform.to.ci.type.mappings";
        /**
         * Tests whether a whole segment is blank; a zero-length string matches too.
         */
        private static final Pattern IS_ALL_SPACES = Pattern.compile("^\\p{Space}*$");
        private static final Pattern SEMI_SPLITTER = Pattern.compile(";");
        /**
         * Splits a /regex/name/ pair on slashes and absorbs the whitespace around each. "/Windows
         * 7/Windows_7/" gives "", "Windows 7" and "Windows_7", because split drops the trailing
         * empty part. A regex or name containing a slash yields more parts and is rejected.
         */
        private static final Pattern PAIR_SPLITTER = Pattern.compile("\\p{Space}*/\\p{Space}*");

        /**
         * Shared by all callers and set by initialize; while it is null, info and warn discard
         * messages and get skips debug logging.
         */
        private static Logger logger = null;
        private static String previousPropertyValue = null;
        /**
         * Ordered configured mappings, replaced wholesale by initialize. The list is null until
         * the first initialize, so before then getImpl uses only the fallback rules.
         */
        private static List<OsToCiType> osToCiTypes = null;

        private final Pattern pattern;
        private final CiType ciType;

         /* Examples:
          *
          *   /Windows 7/Windows_7/;/Windows 7 Enterprise/Windows_7_Enterprise/;/7600.16385/Windows_7_7600.16385/
          *   /Windows Vista/Windows_Vista/;/Windows Vista Enterprise/Windows_Vista_Enterprise/
          *   /Windows Server 2003 R2/Windows_Server_2003_R2/;/Windows Server 2003/Windows_Server_2003/;/enterprise edition/Windows_Server_2003_Enterprise_Edition/;/Standard Edition/Windows_Server_2003_Standard_Edition/
          *
          */


        public OsToCiType(final String osRegEx, final String osName) {
            // Compiled first so that a bad regex throws PatternSyntaxException before any CiType
            // is created; processPair catches it.
            this.pattern = Pattern.compile(osRegEx);
            // Every configured OS type extends host_node with primaryKey false, so isPrimaryKey
            // still reaches true through host_node.
            final CiType newCiType = new CiType(osName, CiType.host_node);
            final CiType oldCiType = CiType.valueOf(osName);
            if (oldCiType == null) {
                this.ciType = newCiType;
            } else {
                // An identical registered definition is reused, so repeated initialize calls keep
                // the same instance. A differing one is warned about and replaced when processPair
                // calls addType. An example is the name "host_node", whose built-in version
                // extends infrastructure_element as a primary key.
                if(oldCiType.deepEquals(newCiType)) {
                    this.ciType = oldCiType;
                } else {
                    warn("Previouly existing CI type [" + oldCiType.deepString() + "] is being overwritten by an OS Platform CI Type [" + newCiType.deepString() + "] that is defined in " + UCMDB_CI_PROPERTIES + '.');
                    this.ciType = newCiType;
                }
            }
        }

        /**
         * Resolves through getImpl. When the logger allows it, the result is logged through an
         * InfrequentLogger keyed by the platform string, with a 300 000 ms interval passed to it.
         */
        public static CiType get(final String osPlatform) {
            final CiType ciType = getImpl(osPlatform);
            if (logger != null && logger.isEnabledFor(5)) {
                final int fiveMin = 300 * 1000;
                InfrequentLogger.getInfrequentLogger(logger, osPlatform, null, fiveMin).debug("Returning " + ciType.deepString() + " for OS platform [" + osPlatform + ']');
            }
            return ciType;
        }

        private static CiType getImpl(final String osPlatform) {
            // An empty platform and the literal "unknown" give the plain host_node. Configured
            // patterns are tried first in configuration order and must match the whole string, so
            // /Windows 7/ does not match "Windows 7 Enterprise".
            if (StringHelper.isEmpty(osPlatform)) {
                return CiType.host_node;
            }
            if (osToCiTypes != null) {
                for (final OsToCiType osToCiType : osToCiTypes) {
                    if (osToCiType.pattern.matcher(osPlatform).matches()) {
                        return osToCiType.ciType;
                    }
                }
            }
            if (osPlatform.equals("unknown")) {
                return CiType.host_node;
            }

            // Hard-coded fallback when no configured mapping matches.
            if (osPlatform.contains("windows") || osPlatform.contains("Windows")) {
                // The check is case-sensitive on two spellings only: "Windows 10" and "windows"
                // give nt, while "WINDOWS" and "Linux" give unix.
                return CiType.nt;
            } else {
                return CiType.unix;
            }
        }

        public static void initialize(final Logger logger, final String propertyValue) {
            // The logger is stored before parsing so that warnings from processPair are reported.
            OsToCiType.logger = logger;
            // An empty value clears all mappings and forgets the previous value, so a later
            // non-empty value is always reparsed; types registered earlier stay in the CiType
            // registry.
            if (StringHelper.isEmpty(propertyValue)) {
                osToCiTypes = Collections.emptyList();
                previousPropertyValue = null;
                return;
            }
            // Reparses only on the first call or when the text has changed. The new list is
            // assigned before processPair runs because processPair appends to it. Blank segments,
            // such as the one after a trailing ';', are skipped silently.
            if (osToCiTypes == null || !propertyValue.equals(previousPropertyValue)) {
                final String[] pairs = SEMI_SPLITTER.split(propertyValue);
                osToCiTypes = new ArrayList<OsToCiType>(pairs.length);
                for (final String pair : pairs) {
                    if (!IS_ALL_SPACES.matcher(pair).matches()) {
                        processPair(pair);
                    }
                }
                previousPropertyValue = propertyValue;
            }
        }

        private static void processPair(final String pair) {
            // A pair is valid only as three parts: an empty or blank first part, then a non-blank
            // regex and a non-blank name. Anything else, such as "Windows 7/Windows_7" without the
            // leading slash, is warned about and dropped.
            final String[] parts = PAIR_SPLITTER.split(pair);
            if (!areValidPairParts(parts)) {
                warn("The " + PROPERTY_NAME + " property in " + UCMDB_CI_PROPERTIES + " contains an invalid /regex/name/ pair: [" + pair + ']');
                return;
            }
            OsToCiType oneOsToCiType;
            try {
                oneOsToCiType = new OsToCiType(parts[1], parts[2]);
                info("Match '" + parts[1] + "' to " + oneOsToCiType.ciType.deepString());
            } catch (PatternSyntaxException pse) {
                warn("The " + PROPERTY_NAME + " property in " + Ucmdb.UCMDB_CI_PROPERTIES + " contains invalid regular expression syntax: [" + parts[1] + ']');
                return;
            }
          // Added to both the ordered match list and the CiType registry, so the name resolves
          // through CiType.valueOf as well as through get.
          osToCiTypes.add(oneOsToCiType);
          CiType.addType(oneOsToCiType.ciType);
        }

        private static boolean areValidPairParts(final String[] parts) {
          return parts.length == 3 && IS_ALL_SPACES.matcher(parts[0]).matches() && !IS_ALL_SPACES.matcher(parts[1]).matches() && !IS_ALL_SPACES.matcher(parts[2]).matches();
        }

        private static void info(final String msg) {
            if (logger != null) {
                logger.info(msg);
            }
        }

        private static void warn(final String msg) {
            if (logger != null) {
                logger.warning(msg);
            }
        }
    }


}
