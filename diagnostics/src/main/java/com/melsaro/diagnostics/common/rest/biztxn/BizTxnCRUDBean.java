package com.melsaro.diagnostics.common.rest.biztxn;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so the XML element order comes from propOrder and not from the
 * getters. Renaming a field changes the XML element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "biztxn", propOrder = { "paths", "customer", "id", "cmdbid", "name", "applName", "applCmdbId", "applId" })
@XmlRootElement(name = "biztxn")
/** POJO to represent result of CRUD operations on Business Transactions.
 * 
 */
public class BizTxnCRUDBean implements Serializable
{
   public String getApplId()
   {
      return applId;
   }

   public void setApplId(String applId)
   {
      this.applId = applId;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getApplName()
   {
      return applName;
   }

   public void setApplName(String applName)
   {
      this.applName = applName;
   }

   public String getApplCmdbId()
   {
      return applCmdbId;
   }

   public void setApplCmdbId(String applCmdbId)
   {
      this.applCmdbId = applCmdbId;
   }

   public void setPaths(List<SRBean> paths)
   {
      this.paths = paths;
   }

   public void setId(String id)
   {
      this.id = id;
   }

   private static final long serialVersionUID = 9091390290698008613L;

   // One JAXBContext is built per class load and shared. A failure to build it turns into a
   // RuntimeException, so the class then fails to initialise.
   private static final JAXBContext ctx;

   static
   {
      try
      {
         // The context is built from the package name rather than from this class, so it covers
         // the beans this package declares to JAXB, not just this type.
         ctx = JAXBContext.newInstance(BizTxnCRUDBean.class.getPackage().getName());

      }
      catch (JAXBException e)
      {
         // TODO: Handle this more sensibly...
         throw new RuntimeException(e);
      }
   }

   // Each path is written as a repeated server_request element, the same name SRBean uses for its
   // own root.
   @XmlElement(name = Constants.SERVER_REQUEST, required = true)
   private List<SRBean> paths = new ArrayList<>();

   // This can be left blank - it is primarily used for GUI display
   @XmlElement(required = false)
   private String id = Constants.NOT_ASSIGNED;

   // Every optional string starts as NOT_ASSIGNED instead of null. This is what lets equals() call
   // .equals on these fields without a null check.
   @XmlElement(required = false)
   private String cmdbid = Constants.NOT_ASSIGNED;

   // This can be left blank - it is primarily used for GUI display
   @XmlElement(required = false)
   private String customer = Constants.NOT_ASSIGNED;

   @XmlElement(required = true)
   private String name = Constants.NOT_ASSIGNED;

   @XmlElement(required = false)
   private String applName = Constants.NOT_ASSIGNED;

   @XmlElement(required = false)
   private String applCmdbId = Constants.NOT_ASSIGNED;

   @XmlElement(required = false)
   private String applId = Constants.NOT_ASSIGNED;

   // When valid, this is the URI that enables REST access to this puppy
   // For use inside GUI applications only
   // Isn't persisted
   @XmlTransient
   private String baseUri = null;

   /**
    * Copy constructor.
    * 
    * @param txn
    */
   public BizTxnCRUDBean(BizTxnCRUDBean txn)
   {
      // The copy constructor does not copy baseUri, so the copy keeps its default.
      // The paths list is shared with the source rather than duplicated.
      this.id = txn.id;
      this.customer = txn.customer;
      this.name = txn.name;
      this.paths = txn.paths;
      this.cmdbid = txn.cmdbid;
      this.applCmdbId = txn.applCmdbId;
      this.applName = txn.applName;
      this.applId = txn.applId;
   }

   /**
    * No arg constructor necessary due to internally assigning default values to member variables.
    */
   public BizTxnCRUDBean()
   {
   }

   /**
    * Constructor defining what data a BizTxn has to be persisted.
    * 
    * @param paths - A list of the beans (paths) that make up the possible execution paths defining this Business Txn.
    * @param customer - The customer with which this Business Txn is associated
    * @param bizTxnId - The id / alias for this Business Txn
    * @param cmdbId - The cmdbId assigned to this biztxn as a result of being persisted
    * @param name - The name for this biz txn
    * @param applName - One of the applNames that this biztxn is associated with
    * @param applCmdbId - The applCmdbId associated with the applName
    */
   public BizTxnCRUDBean(List<SRBean> paths, String customer, String bizTxnId, String cmdbid, String name, String applName,
         String applCmdbId)
   {
      // A null paths argument keeps the default empty list, so getPaths() and addPath() still have
      // a list to work with.
      if (paths != null)
      { // We keep the default of an empty list
         this.paths = paths;
      }

      // Customer, id and name must be non-empty, otherwise construction throws. The cmdbid and
      // appl fields are optional and keep NOT_ASSIGNED when they are null or empty.
      if (customer == null || customer.length() == 0)
      {
         throw new RuntimeException("Customer must be supplied.");
      }
      this.customer = customer;

      if (bizTxnId == null || bizTxnId.length() == 0)
      {
         throw new RuntimeException("Business Txn Id must be supplied.");
      }
      this.id = bizTxnId;

      if (name == null || name.length() == 0)
      {
         throw new RuntimeException("Business Txn Name must be supplied.");
      }
      this.name = name;

      if (cmdbid != null && cmdbid.length() > 0)
      {
         this.cmdbid = cmdbid;
      }

      if (applName != null && applName.length() > 0)
      {
         this.applName = applName;
      }

      if (applCmdbId != null && applCmdbId.length() > 0)
      {
         this.applCmdbId = applCmdbId;
      }
   }

   public String getCustomer()
   {
      return customer;
   }

   public void setCustomer(String customer)
   {
      this.customer = customer;
   }

   public void setCmdbid(String cmdbid)
   {
      this.cmdbid = cmdbid;
   }

   public String getCmdbid()
   {
      return cmdbid;
   }

   public String getId()
   {
      return id;
   }

   @Override
   public String toString()
   {
      try
      {
         // Printing the bean gives its formatted XML. If marshalling fails, toString returns the
         // exception message, which may be null.
         return marshal(this, true);
      }
      catch (Exception e)
      {
         return e.getMessage();
      }
   }

   public List<SRBean> getPaths()
   {
      return paths;
   }

   public void addPath(SRBean srBean)
   {
      paths.add(srBean);
   }

   public void setPath(List<SRBean> paths)
   {
      this.paths = paths;
   }

   /**
    * Overrites Object.equals to provide equality at the value level.
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object object)
   {
      if (object instanceof BizTxnCRUDBean)
      {
         BizTxnCRUDBean inBean = (BizTxnCRUDBean) object;
         // Only id, customer, applCmdbId and cmdbid are compared, along with the paths. Name,
         // applName and applId are ignored. Any of the four compared fields set to null through a
         // setter makes this throw a NullPointerException.
         if (inBean.id.equals(this.id) && inBean.customer.equals(this.customer) && inBean.applCmdbId.equals(this.applCmdbId)
               && inBean.cmdbid.equals(this.cmdbid))
         {
            // Paths are compared as equal size plus containment, so order does not matter.
            // Duplicates are not counted: [a,a,b] equals [a,b,b].
            if (this.paths.size() == inBean.paths.size())
            {
               for (SRBean thisSRBean : this.paths)
               {
                  if (!inBean.paths.contains(thisSRBean))
                  {
                     return false;
                  }
               }
               return true; // The two instances are the same, member variable for member variable.
            }
         }
      }
      return false;
   }

   public List<String> getNodeDataQuery()
   {
      // The result holds one query string per path, in the same order as the paths.
      return getFullyQualifiedQuery(Constants.NODE_DATA);
   }

   public List<String> getFullyQualifiedQuery(String action)
   {
      List<String> queryPaths = new ArrayList<>(paths.size());

      for (SRBean path : paths)
      {
         queryPaths.add(getFullyQualifiedQueryString(action, path));
      }

      return queryPaths;
   }

   public static String getFullyQualifiedQueryString(String action, SRBean srBean)
   {
      // The path's own query string starts with "&", so joining it after the action gives, for
      // example, "?action=nodedata&server=s1&path=p&response_format=html". No values are
      // URL-encoded here.
      return "?action=" + action + srBean.getPathQueryString() + "&response_format=html";
   }

   public String getUrlId()
   {
      // TXNS_URL already ends in "/", so adding another one gives a double slash. For customer c
      // and id 7 the result is "/biztxns/customer/c//id=7".
      return Constants.TXNS_URL.replace("{customer}", customer) + "/" + Constants.ID_EQUALS + id;
   }

   public String getUrlCmdbId()
   {
      return Constants.TXNS_URL.replace("{customer}", customer) + "/" + Constants.CMDBID_EQUALS + cmdbid;
   }

   public String getGraphURN()
   {
      // With customer c and id 7 the result is "rest/biztxns/customer/c/graph/id=7".
      String url = Constants.TXNS_URL.replace("{customer}", customer) + Constants.GRAPH_URL + "/";
      return "rest" + url + Constants.ID_EQUALS + id;
   }

   /**
    * This method is primarily useful for code running within GUI applications.
    * 
    * @param baseUri
    */
   public void setBaseUri(String baseUri)
   {
      this.baseUri = baseUri;
   }

   /**
    * This method is primarily useful for code running within GUI applications
    * 
    * @return
    */
   public String getBaseUri()
   {
      return baseUri;
   }

   /**
    * Unmarshals a BizTxnCRUDBean from its XML form.
    * 
    * @param content
    * @return
    * @throws Exception
    */
   public static BizTxnCRUDBean unMarshal(String content) throws Exception
   {
      Unmarshaller u = ctx.createUnmarshaller();
      // Content whose root element is not biztxn fails the cast with a ClassCastException.
      return (BizTxnCRUDBean) u.unmarshal(new StringReader(content));
   }

   public static String marshal(BizTxnCRUDBean bean) throws Exception
   {
      return marshal(bean, false);
   }

   /**
    * Marshals a BizTxnCRUDBean to its XML form.
    * 
    * @param bean
    * @param formatted - Format the result in a human readable form.
    * @return
    * @throws Exception
    */
   public static String marshal(BizTxnCRUDBean bean, boolean formatted) throws Exception
   {
      StringWriter writer = new StringWriter();
      // A new Marshaller is created on every call.
      Marshaller mashaller = ctx.createMarshaller();
      if (formatted)
      {
         mashaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      }
      mashaller.marshal(bean, writer);
      return writer.toString();
   }

   public static JAXBContext getCtx()
   {
      return ctx;
   }

}
