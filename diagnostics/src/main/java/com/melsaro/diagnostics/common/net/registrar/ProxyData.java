package com.melsaro.diagnostics.common.net.registrar;

import com.melsaro.diagnostics.common.util.HtmlHelper;

import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;

import mercury.picocontainer.PicoContainer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class contains the data for proxies
 */
public class ProxyData extends RegistrarData
{
    /** local lan id of the proxy */
    private String localLanId;
    /** user id to be used for the proxy */
    private String userId;
    /** password to be used for the proxy */
    private String password;
    /** proxy used to get connections to a given component */
    private final Proxy connectionProxy;

    /**
     * Constructor for this class
     * 
     * @param objectHost
     *            the hostname/ip address of the proxy
     * @param objectPort
     *            the port number of the proxy
     * @param localLanId
     *            the local lan id of the proxy
     * @param protocol
     *            the protocol of the proxy
     * @param userId
     *            the user name to use on the proxy
     * @param password
     *            the password to use on the proxy
     */
    public ProxyData( String objectHost, int objectPort, String localLanId, String protocol, String userId,
            String password )
    {
        // The proxy form uses the type constant for id, LAN and name, so every proxy built here
        // shares the OID "proxy::null" until a component type is set.
        super(ObjectType.PROXY, ObjectType.PROXY, ObjectType.PROXY, objectHost, objectPort, protocol);
        this.localLanId = localLanId;
        this.userId = userId;
        this.password = password;
        // Built last, after super has stored host, port and protocol; the result is final and does
        // not follow later host or port changes.
        this.connectionProxy = initProxy(objectHost, objectPort, protocol);
    }

    /**
     * Constructor using the http protocol.
     * 
     * @param objectID
     * @param lanID
     * @param objectName
     * @param objectHost
     * @param objectPort
     */
    public ProxyData( String objectID, String lanID, String objectName, String objectHost, int objectPort )
    {
        super(objectID, lanID, objectName, objectHost, objectPort);
        // The http constructor always yields an HTTP proxy, regardless of any later setProtocol
        // call.
        this.connectionProxy = initProxy(objectHost, objectPort, "http");
    }

    /**
     * Constructor
     * 
     * @param objectID
     * @param lanID
     * @param objectName
     * @param objectHost
     * @param objectPort
     * @param protocol
     */
    public ProxyData( String objectID, String lanID, String objectName, String objectHost, int objectPort,
            String protocol )
    {
        super(objectID, lanID, objectName, objectHost, objectPort, protocol);
        this.connectionProxy = initProxy(objectHost, objectPort, protocol);
    }

    /**
     * Constructor for the ProxyData.
     * @param pico PicoContainer
     * @param objectID Object ID
     * @param lanID Lan ID
     * @param objectName NAme of the Object
     * @param objectHost Object Host
     * @param objectPort Object Port
     * @param protocol protocol in use
     */
    public ProxyData( PicoContainer pico, String objectID, String lanID, String objectName, String objectHost,
            int objectPort, String protocol )
    {
        super(objectID, lanID, objectName, objectHost, objectPort, protocol);
        connectionProxy = initProxy(objectHost, objectPort, protocol);
    }
    
    /**
     * Creates a proxy when initializing a ProxyData
     *
     * @param objectHost Object Host
     * @param objectPort Object Port
     * @param protocol protocol in use
     *
     * @return The created proxy
     */
    private Proxy initProxy(String objectHost, int objectPort, String protocol)
    {
        // Any protocol other than exactly "http" (case-sensitive, and null included) gives a
        // direct connection.
        Proxy result = Proxy.NO_PROXY;
        if ("http".equals(protocol))
        {
            // InetSocketAddress resolves the host name when it is built, so lookup happens during
            // construction.
            result = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(objectHost, objectPort));
        }
        return result;
    }
    
    /**
     * Get the proxy used to open connections to the owning component.
     *
     * @return The connection proxy.
     */
    public Proxy getProxyConnection()
    {
        return this.connectionProxy;
    }
    
    /**
     * gets the local LAN
     * 
     * @return LAN of the proxy
     */
    public String getLocalLanID()
    {
        return localLanId;
    }

    /**
     * sets the local LAN
     * @param localLanId lan ID
     */
    public void setLocalLanID( String localLanId )
    {
        this.localLanId = localLanId;
    }

    /**
     *
     * @return user id of the proxy
     */
    public String getUserId()
    {
        return userId;
    }

    /**
     * gets the password to be used for the proxy
     *
     * @return password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * performs some sort of heartbeat to the proxy
     *
     * @return boolean flag for heartbeat
     */
    public boolean ping()
    {
        // Always reports alive; keep-alive checks never drop a proxy.
        return true;
    }

    /**
     * compares the host of this proxy and superMediator
     * 
     * @param registrarData Registrar Data
     * @return boolean result from comparison
     */
    public boolean isHostPortCompatible( RegistrarData registrarData )
    {
        // Only super mediators are taken as compatible; host and port are not compared, and a null
        // component type throws NullPointerException.
        return registrarData.getComponentType().equals(ObjectType.SUPER_MEDIATOR);
    }

    /**
     * This method is used to persist the data in an XML format.
     * @param output PrintWriter to persist the data
     */
    public void persistEntry( PrintWriter output )
    {
        super.persistEntry(output);

        // The password is written only when a user id is present, so a password without a user id
        // is not persisted.
        if (userId != null)
        {
            // Values are XML-escaped, so characters such as '<' or '&' do not
            // corrupt the output.
            output.println("    <userid>"+HtmlHelper.encode(userId)+"</userid>");
            if (password != null)
                output.println("    <password>"+HtmlHelper.encode(password)+"</password>");
        }
    }

    /**
     * This method parses the XML element provided to it. 
     * @param entry XML element containing the data for a given component 
     */
    public void parseXMLEntry( Element entry )
    {
        super.parseXMLEntry(entry);
        // childText returns an empty string, not null, for a missing element, so after
        // parsing persistEntry always writes both tags.
        userId = childText(entry, "userid");
        password = childText(entry, "password");
    }

    private static String childText( Element entry, String tag )
    {
        NodeList nodes = entry.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }
}
