package com.melsaro.diagnostics.common.rest.biztxn;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/* SRBeanCollection holds a list of SRBeans together with the customer and granularity they belong to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = Constants.COLLECTION_OF_SRBEANS, propOrder = { "paths", "customer", "granularity" })
@XmlRootElement(name = Constants.COLLECTION_OF_SRBEANS)
public class SRBeanCollection implements Serializable
{
   private static final long serialVersionUID = 6024508409004983963L;

   @XmlElement(name = Constants.SERVER_REQUEST, required = true)
   private List<SRBean> paths = new ArrayList<>();

   @XmlElement(required = true)
   private String customer = Constants.DEFAULT_CLIENT;

   @XmlElement(required = true)
   private String granularity = Constants.DEFAULT_GRANULARITY;

   // This is lazily initialised without synchronisation, the same as in SRBean.
   private static JAXBContext context;

   private static JAXBContext getContextInstance() throws JAXBException
   {
      if (context == null)
      {
         context = JAXBContext.newInstance(SRBeanCollection.class.getPackage().getName());
      }
      return context;
   }

   public static SRBeanCollection unMarshal(String content) throws JAXBException
   {
      Unmarshaller u = SRBeanCollection.getContextInstance().createUnmarshaller();

      return (SRBeanCollection) u.unmarshal(new StringReader(content));

   }

   public static String marshal(SRBeanCollection bean) throws JAXBException
   {
      StringWriter writer = new StringWriter();
      SRBeanCollection.getContextInstance().createMarshaller().marshal(bean, writer);
      return writer.toString();
   }

   /**
    * Copy constructor.
    * 
    * @param txn
    */
   public SRBeanCollection(SRBeanCollection txn)
   {
      this.customer = txn.customer;
      this.granularity = txn.granularity;
      // The copy shares the same paths list as its source.
      this.paths = txn.paths;
   }

   /**
    * No arg constructor only available for JAXB
    */
   public SRBeanCollection()
   {
   }

   /**
    * Constructor defining what data a SRBean has to be persisted.
    * 
    * @param paths - A list of the beans (paths) that make up the possible execution paths defining this Business Txn
    * @param customer - The Customer in question
    */
   public SRBeanCollection(List<SRBean> paths, String customer)
   {
      this(paths, customer, null, false);
   }

   /**
    * Complete constructor.
    * 
    * @param paths
    * @param customer - If null, the default is assigned.
    * @param granularity - If null, the default is assigned.
    * @param topLevel - Not used.
    */
   public SRBeanCollection(List<SRBean> paths, String customer, String granularity, boolean topLevel)
   {
      // At least one path is required. The topLevel argument is ignored.
      if (paths == null || paths.size() == 0)
      {
         throw new RuntimeException("At least on SRBean must be supplied");
      }
      this.paths = paths;

      // Only null falls back to the defaults. Empty strings are kept as they are.
      if (null == customer)
      {
         this.customer = Constants.DEFAULT_CLIENT;
      }
      else
      {
         this.customer = customer;
      }

      if (null == granularity)
      {
         this.granularity = Constants.DEFAULT_GRANULARITY;
      }
      else
      {
         this.granularity = granularity;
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

   public String getGranularity()
   {
      return granularity;
   }

   public void setGranularity(String granularity)
   {
      this.granularity = granularity;
   }

   @Override
   public String toString()
   {
      return " customer=" + customer + " granularity=" + granularity + " paths=" + paths;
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
}
