package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.net.link.api.AgentNotFoundException;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.ILinkAgent;
import com.melsaro.diagnostics.common.net.link.api.ILinkServer;
import com.melsaro.diagnostics.common.util.ISocketFactory;
import com.melsaro.diagnostics.common.util.OrderedShutdownManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.RouteSocketFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A cache of all active ILink objects.  Can be used to obtain an ILink to a specific host/port.
 */
public class LinkFactory implements OrderedShutdownManager.ShutdownEvent
{
    private static ISocketFactory socketFactory = null;
    private static LinkFactory linkFactory = null;
    private static boolean initialized = false;
    
    private List linkServers = new ArrayList();
    private List links = new ArrayList();

    /**
     * Get the LinkFactory.  If it does not exist yet, this method creates it
     * and registers it as a shutdown hook.
     * @return the LinkFactory singleton
     */
    public synchronized static LinkFactory getFactory()
    {
        if (linkFactory == null)
        {
            linkFactory = new LinkFactory();
            OrderedShutdownManager.getManager().addShutdownHook(linkFactory);
        }
        
        return linkFactory;
    }

    /**
     * Initialize the LinkFactory.  Must only be called once.
     * @param properties the configuration parameters
     */
    public synchronized static void initialize(final PropertiesUtil properties)
    {
        if (initialized)
        {
            throw new IllegalStateException("already initialized");
        }
        
        initialized = true;
        
        if (socketFactory == null)
        {
            if (properties == null)
            {
                socketFactory = new RouteSocketFactory();
            }
            else
            {
                socketFactory = new RouteSocketFactory(properties);
            }
        }
        
        Link.initialize(properties);
    }

    /**
     * This method always returns 0.
     * <p>
     * {@inheritDoc}
     */
    public int compareTo(final OrderedShutdownManager.ShutdownEvent hook)
    {
        return 0;
    }
    
    /**
     * Shuts down the link factory
     * <p>
     * {@inheritDoc}
     */
    public void run()
    {
        severAllLinks();
    }
    /**
     * Singleton
     */
    private LinkFactory()
    {
        
    }
    /**
     * Bind a port to an agent.
     * @param agent the link agent
     * @param port the port to bind the agent to
     * @throws IOException if something goes wrong
     */
    public synchronized void bind(final ILinkAgent agent, final int port)
    throws IOException
    {
        // it's not ok to have a null agent
        if (agent == null)
        {
            throw new NullPointerException("Agent cannot be null.");
        }
        
        // check to see if already bound on the given port
        for (Iterator i = linkServers.iterator(); i.hasNext();)
        {
            ILinkServer server = (ILinkServer)i.next();
            if (server.getLocalPort() == port)
            {
                // use it
                server.addAgent(agent);
                return;
            }
        }
        
        // create a new socket on the port
        ServerSocket ss = new ServerSocket(port);
        
        // create the link server and add the agent
        ILinkServer server = new LinkServer(ss);
        server.addAgent(agent);
        linkServers.add(server);
    }
    
    /**
     * Connect to a remote host.
     * @param host the host to connect to
     * @param port the port to connect on
     * @return an ILink which can be used to contact the remote link agent
     * @throws IOException if something goes wrong
     */
    public ILink connect(final String host, final int port)
    throws IOException
    {
        final InetAddress address = InetAddress.getByName(host);
        
        return connect(address, port);
    }
    
    /**
     * Connect to a remote host.
     * @param address the address to connect to
     * @param port the port to connect on
     * @return an ILink which can be used to contact the remote link agent
     * @throws IOException if something goes wrong
     */
    public synchronized ILink connect(final InetAddress address, final int port)
    throws IOException
    {
        // see if we have a link that matches the address and port
        for (Iterator i = links.iterator(); i.hasNext();)
        {
            ILink link = (ILink)i.next();
            if (!link.isAlive())
            {
                // not an active link !
                i.remove();
                link.close();
                continue;
            }
            if ((link.getRemotePort() == port) && (link.getRemoteAddress().equals(address)))
            {
                // use it
                return link;
            }
        } 
        
        // otherwise we need to create a new link
        try
        {
            if (socketFactory == null)
            {
                throw new IllegalStateException("not initialized");
            }
            Socket s = socketFactory.createSocket(address, port);
            
            ILink link = Link.createClientLink(s);
        
            // and add it to our links
            links.add(link);
            
            return link;
        }
        catch (ConnectException ce)
        {
            throw new AgentNotFoundException("Connect exception contacting agent");
        }

    }
    
    /**
     * Sever all currently active links.
     */
    public void severAllLinks()
    {
        // close all of the servers
        ILinkServer[] servers = new ILinkServer[0];
        synchronized (linkServers)
        {
            servers = (ILinkServer[])linkServers.toArray(servers);        
        }
        
        for (int i=0 ; i<servers.length ; i++)
        {
            servers[i].close();
        }

        // and close all of the links
        ILink[] linkList = new ILink[0];
        synchronized (links)
        {
           linkList = (ILink[])links.toArray(linkList);        
        }

        for (int i=0 ; i<linkList.length ; i++)
        {
            linkList[i].close();
        }
    }
}
