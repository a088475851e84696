package com.melsaro.diagnostics.common.rest.biztxn;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/* SRBean encapsulates a unique 'server' identity and an associated Tier/GroupBy 'path'.  The purpose of SRBean is to Persist
 * Business Transaction information.  
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server_request", propOrder = { "path", "server", "displayName", "atomId", "probe", "probeGroup", "type",
      "probeType", "classAndMethodName" })
@XmlRootElement(name = "server_request")
public class SRBean implements Comparable, Serializable
{
   private static final long serialVersionUID = 7512909945407839896L;

   // These markers join atomId, server and type into one string, for example "a/server=s1/type=t".
   private static final String SERVER = "/server=";

   private static final String TYPE = "/type=";

   // Stored URL-encoded; getPath() decodes it
   @XmlElement(required = true)
   private String path;

   @XmlElement(required = true)
   private String server = null;

   @XmlElement(required = true)
   private String displayName;

   @XmlElement(required = true)
   private String atomId;

   @XmlElement(required = false)
   private String probe;

   @XmlElement(required = false)
   private String probeType;

   @XmlElement(required = false)
   private String probeGroup = null;

   @XmlElement(required = false)
   private String type = null;

   @XmlElement(required = false)
   private String classAndMethodName = null;

   // The context is created lazily without synchronisation, so concurrent first calls may each
   // build one. The last one assigned wins.
   private static JAXBContext context;

   private static JAXBContext getContextInstance() throws JAXBException
   {
      if (context == null)
      {
         context = JAXBContext.newInstance(SRBean.class.getPackage().getName());
      }
      return context;
   }

   public static SRBean unMarshal(String content) throws JAXBException
   {
      Unmarshaller u = SRBean.getContextInstance().createUnmarshaller();

      return (SRBean) u.unmarshal(new StringReader(content));

   }

   public static String marshal(SRBean bean) throws JAXBException
   {
      StringWriter writer = new StringWriter();
      SRBean.getContextInstance().createMarshaller().marshal(bean, writer);
      return writer.toString();
   }

   /**
    * Copy constructor.
    * 
    * @param srBean
    */
   public SRBean(SRBean srBean)
   {
      // The raw encoded path and atomId are copied as they are, with no second encoding.
      this.path = srBean.path;
      this.server = srBean.server;
      this.atomId = srBean.atomId;
      this.displayName = srBean.displayName;
      this.probe = srBean.probe;
      this.probeGroup = srBean.probeGroup;
      this.type = srBean.type;
      this.probeType = srBean.probeType;
      this.classAndMethodName = srBean.classAndMethodName;

   }

   /**
    * No arg constructor only available for JAXB
    */
   public SRBean()
   {
   }

   /**
    * Constructor defining what data a SRBean has to be persisted.
    * 
    * @param path - The path to the node
    * @param server - The server in which the node lives
    * @param displayName - The DisplayName if the fragment
    * @param atomId - The atom under which this fragment lives (this is the top most atom if nagging is involved).
    * @param probeGroup - The ProbeGroup
    * @param probe - The Probe
    * @param type - Thh FragmentType
    * @param classAndMethodName - Of the associated fragment
    */
   public SRBean(String path, String server, String displayName, String atomId, String probeGroup, String probe, String type,
         String classAndMethodName)
   {
      // Only classAndMethodName may be null. Every other argument throws when null, but empty
      // strings are accepted.
      if (path == null)
      {
         throw new RuntimeException("A path must be supplied");
      }

      if (server == null)
      {
         throw new RuntimeException("A server must be supplied");
      }

      if (displayName == null)
      {
         throw new RuntimeException("A display name must be supplied");
      }

      if (probeGroup == null)
      {
         throw new RuntimeException("A probeGroup must be supplied");
      }

      if (probe == null)
      {
         throw new RuntimeException("A probe must be supplied");
      }

      if (type == null)
      {
         throw new RuntimeException("A type must be supplied");
      }

      try
      {
         this.path = URLEncoder.encode(path, Constants.UTF8);
      }
      catch (UnsupportedEncodingException e)
      {
         // TODO: build API for resolving relationship between runtime exceptions and REST layer code
         throw new RuntimeException(e);
      }

      this.server = server;
      this.displayName = displayName;
      this.probeGroup = probeGroup;
      this.probe = probe;
      this.type = type;
      this.classAndMethodName = classAndMethodName;

      // The atomId passed in is extended with the server and type markers and then URL-encoded,
      // for example "a" with s1 and t becomes "a/server=s1/type=t" before encoding.
      setAtomId(atomId + SRBean.SERVER + this.server + SRBean.TYPE + this.type);
   }

   public String getAtomId()
   {
      try
      {
         // The stored atomId must be non-null. The no-arg constructor leaves it null, so this
         // throws a NullPointerException until an atomId is set.
         return URLDecoder.decode(atomId, Constants.UTF8);
      }
      catch (UnsupportedEncodingException e)
      {
         // TODO: build API for resolving relationship between runtime exceptions and REST layer code
         throw new RuntimeException(e);
      }
   }

   private void setAtomId(String atomId)
   {
      try
      {
         this.atomId = URLEncoder.encode(atomId, Constants.UTF8);
      }
      catch (UnsupportedEncodingException e)
      {
         // TODO: build API for resolving relationship between runtime exceptions and REST layer code
         throw new RuntimeException(e);
      }
   }

   void setAtomId()
   {
      // Unlike the private setter, this one stores the atomId unencoded, but getAtomId() still
      // decodes it. A literal "%" or "+" in a part therefore comes back changed.
      atomId = probeGroup + '/' + probe + '/' + displayName + SERVER + server + TYPE + type;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public void setDisplayName(String displayName)
   {
      this.displayName = displayName;
   }

   public String getPath()
   {
      try
      {
         return URLDecoder.decode(path, Constants.UTF8);
      }
      catch (UnsupportedEncodingException e)
      {
         // TODO: build API for resolving relationship between runtime exceptions and REST layer code
         throw new RuntimeException(e);
      }
   }

   public void setPath(String path)
   {
      try
      {
         this.path = URLEncoder.encode(path, Constants.UTF8);
      }
      catch (UnsupportedEncodingException e)
      {
         // TODO: build API for resolving relationship between runtime exceptions and REST layer code
         throw new RuntimeException(e);
      }
   }

   public String getServer()
   {
      return server;
   }

   public void setServer(String server)
   {
      this.server = server;
   }

   public String getProbe()
   {
      return probe;
   }

   public void setProbe(String probe)
   {
      this.probe = probe;
   }

   public String getProbeGroup()
   {
      return probeGroup;
   }

   public void setProbeGroup(String probeGroup)
   {
      this.probeGroup = probeGroup;
   }

   public String getType()
   {
      return type;
   }

   public void setType(String type)
   {
      this.type = type;
   }

   public String getProbeType()
   {
      return probeType;
   }

   public void setProbeType(String probeType)
   {
      this.probeType = probeType;
   }

   public String getClassAndMethodName()
   {
      return classAndMethodName;
   }

   public void setClassAndMethodName(String classAndMethodName)
   {
      this.classAndMethodName = classAndMethodName;
   }

   @Override
   public String toString()
   {
      return "SRBean - [Path=" + getPath() + "] [Server=" + server + "]";
   }

   public String getPathQueryString()
   {
      // getPath() is decoded here, so the path appears in the query unencoded.
      return "&server=" + server + "&path=" + getPath();
   }

   public String getGraphURN(String customer)
   {
      String url = Constants.SR_TOPOLOGY_URL.replace("{customer}", customer);
      // This uses the raw, still-encoded path field. Note that the key is SERVER_NAME, "Server
      // Name", including its space.
      url = url + '?' + Constants.PATH + '=' + path + '&' + Constants.SERVER_NAME + '=' + server;
      return "rest" + url;
   }

   /**
    * Overrites Object.equals to provide equality at the value level.
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object object)
   {
      if (object instanceof SRBean)
      {
         SRBean inBean = (SRBean) object;
         // Equality rests only on the encoded path and the server, which matches hashCode. A bean
         // with a null path or server throws a NullPointerException here.
         if (inBean.path.equals(this.path) && inBean.server.equals(this.server))
         {

            return true;
         }
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      return path.hashCode() + server.hashCode();
   }

   @Override
   public int compareTo(Object o)
   {
      // Ordering is by displayName only, so it can call two beans equal that equals() treats as
      // different. A null displayName or a non-SRBean argument throws.
      return displayName.compareTo(((SRBean) o).displayName);
   }
}
