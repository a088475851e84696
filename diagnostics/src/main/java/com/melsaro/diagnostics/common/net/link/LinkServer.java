package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.ILinkAgent;
import com.melsaro.diagnostics.common.net.link.api.ILinkServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

/**
 * Server for links.  Communications over Links are handled by ILinkAgent.
 */
class LinkServer extends AgentContainer implements ILinkServer, Runnable
{
    private ServerSocket server = null;
    
    private LinkedList links = new LinkedList();


    /**
     * Get the local port for this server.  If the server is not currently bound to a port, this
     * method returns -1.
     * @return the local port for this server
     */
    public synchronized int getLocalPort()
    {
        // Returns -1 once close() has cleared the socket.
        if (server == null)
        {
            return -1;
        }
        return server.getLocalPort();
    }
    
    
    /**
     * Add an agent to the list of agents serviced by this server
     * @param agent the agent to add
     */
    public void addAgent(final ILinkAgent agent)
    {
        super.addAgent(agent);
        
        // The agent gets its back-reference only after it is registered in the container.
        agent.setLinkServer(this);
    }


    /**
     * Get the server-side(or unclosed client-side) links currently being serviced
     * @return the server-side links currently being serviced
     */
    public synchronized ILink[] getLinks()
    {
        return (ILink[])links.toArray(new ILink[links.size()]);
    }
    
    /**
     * Close the server and its links
     */
    public void close()
    {
        ILink[] linkList = null;
        // Only the socket and the snapshot are handled under the lock. Links are closed after it
        // is released, so their closing does not hold this monitor, which linkClosed() also needs.
        // A second call returns at once.
        synchronized (this)
        {
            if (server == null)
            {
                return;
            }
            try
            {
                server.close();
                server = null;
            }
            catch (IOException ioe)
            {
                // ignored
            }
            linkList = getLinks();
            // Clearing here turns later linkClosed() calls for these links into no-ops.
            links.clear();
        }
        
        for (int i=0 ; i<linkList.length ; i++)
        {
            linkList[i].close();
        }
    }
    /**
     * Handle a link that is closed by an outside party.  This method is called
     * by Link.
     * @param link the link closed
     */
    public synchronized void linkClosed(final ILink link)
    {
        links.remove(link);
    }

    /**
     * Run method
     */
    public void run()
    {
        if (server == null)
        {
            return;
        }
        try
        {
            while (true)
            {
                ServerSocket localServer = null;
                synchronized (this)
                {
                    if (server == null)
                    {
                        return;
                    }
                    // accept() blocks, so it runs on a local copy outside the lock. close() can
                    // still take the lock and close the socket, which makes accept() throw
                    // SocketException and ends the loop quietly.
                    localServer = server;
                }
                Socket s = localServer.accept();
                
                LoggerManager.log("com.melsaro.opal.common.link", 5,
                                  "Received connection from : " + s.getInetAddress().getHostAddress());
                
                ILink link  = Link.createServerLink(this, s, idsToAgents);
                synchronized (this)
                {
                    links.add(link);
                }
                
                if (server == null)
                {
                    // look like we are being shut down
                    return;
                }
            }
        }
        catch (SocketException se)
        {
            // these are ok
        }
        catch (Throwable t)
        {
            LoggerManager.log("com.melsaro.opal.common.link", 1,
                              "Error serving link connections",
                              t);
        }
       
    }


    /**
     * Construct a LinkServer with the given ServerSocket to answer requests
     * @param ss the ServerSocket
     */
    protected LinkServer(final ServerSocket ss)
    {
        server = ss;
        
        Thread t = new Thread(this, "LinkServer for port " + ss.getLocalPort());
        // Daemon, so an open server does not keep the JVM alive.
        t.setDaemon(true);
        // Accepting begins inside the constructor, before any agent has been added.
        t.start();
    }

}
