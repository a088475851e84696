package com.melsaro.diagnostics.common.modules.webserver.proxy;

import com.melsaro.infra.channels.NoCSChannelClient;
import com.melsaro.infra.channels.TCPChannelClient;
import com.melsaro.infra.xdr.XDRException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages a pool of TCP and NoCS channels between a proxy and a target host,
 * keyed by channel type, host and port.  Channels left idle longer than a configured
 * timeout are discarded by a background thread.
 */
public class XDRChannelPool
    implements Runnable
{
    /**
     * Idle channels waiting to time out, in the order they were released.
     */
    private List timeouts = new ArrayList();
    /**
     * Map containing all the channels.
     */
    private Map channels = new HashMap();
    /**
     * How long a released channel is kept before it is discarded.
     */
    private long timeout = 60000;
    /**
     * Timeout thread, started in constructor.
     */
    private Thread timeoutThread;
    /**
     * Whether to stop - ending thread execution.
     */
    private boolean stop = false;

    /**
     * Signals the thread should end execution, wakes up any waiting threads.
     */
    public synchronized void stop()
    {
        stop = true;
        notifyAll();
    }

    /**
     * Returns a tracked channel for the given type, host and port. Be sure
     * to call releaseChannel() with the returned object regardless of exceptions.
     *
     * @param channelType The type of channel, either TYPE_NOCS or TYPE_TCP.
     * @param targetHost  The target host to send to.
     * @param targetPort  The target port to send to.
     * @return A channel that should eventually be released via releaseChannel().
     */
    public synchronized ChannelData getChannel(byte channelType, String targetHost, int targetPort) throws IOException, XDRException
    {
        String key = getKey(channelType, targetHost, targetPort);
        ChannelData channelData = (ChannelData) channels.get(key);

        if (channelData == null)
        {
            channelData = new ChannelData(channelType, timeout, targetHost, targetPort);
            channels.put(key, channelData);
        }
        else
        {
            timeouts.remove(channelData);
        }
        // Count this user of the channel.
        channelData.adjustUseCount(1);
        return channelData;
    }

    /**
     * Returns the channel to the pool, queuing it for timeout once unused.
     *
     * @param channelData Channel data containing a channel.
     * @param errorToExpose The error that occurred using the channel - if not null, the channel
     *   is dropped from the pool.
     */
    public synchronized void releaseChannel(ChannelData channelData, Throwable errorToExpose)
    {
        channelData.adjustUseCount(-1);
        if (errorToExpose != null)
        {
            channels.remove(channelData.key);
            timeouts.remove(channelData);
            if (channelData.getUseCount() == 0)
            {
                closeChannel(channelData);
            }
            return;
        }
        if (channelData.getUseCount() == 0)
        {
            channelData.timeoutTime = System.currentTimeMillis() + timeout;
            timeouts.add(channelData);
            notify();
        }
    }

    /**
     * The run method executing on a separate thread, handling XDR channel cleanup.
     */
    public synchronized void run()
    {
        while (!stop || (timeouts.size() > 0))
        {
            long timeToWait = 0;
            ChannelData channelDataToUse = null;

            while (timeouts.size() > 0)
            {
                channelDataToUse = (ChannelData) timeouts.get(0);
                timeToWait = channelDataToUse.timeoutTime - System.currentTimeMillis();
                if ((timeToWait > 0) && !stop)
                {
                    break;
                }
                // release the ChannelData.
                channels.remove(channelDataToUse.key);
                timeouts.remove(0);
                closeChannel(channelDataToUse);
                timeToWait = 0;
            }

            if (!stop)
            {
                try
                {
                    wait(timeToWait);
                }
                catch (InterruptedException ie)
                {
                    // wake up - return to loop.
                }
            }
        }
    }

    /**
     * Closes the ChannelData's NoCS or TCP channel, whichever it has, and clears it.
     */
    private static void closeChannel(ChannelData channelData)
    {
        try
        {
            if (channelData.noCSChannel != null)
            {
                channelData.noCSChannel.close();
            }
            else if (channelData.tcpChannel != null)
            {
                channelData.tcpChannel.close();
            }
        }
        catch (IOException ioe)
        {}
        finally
        {
            channelData.noCSChannel = null;
            channelData.tcpChannel = null;
        }
    }

    /**
     * Returns the formatted key used for the map for channels.
     */
    private static String getKey(byte channelType, String host, int port)
    {
        return new StringBuffer().append(channelType).append("-").append(host).append(":").append(port).toString();
    }

    /**
     * Constructor, specifying how long to keep a channel open between uses.
     */
    public XDRChannelPool(long timeout)
    {
        this.timeout = timeout;
        timeoutThread = new Thread(this);
        timeoutThread.setDaemon(false);
        timeoutThread.start();
    }

    /**
     * Returned by getChannel() and sent to releaseChannel().
     */
    public class ChannelData
    {
        /**
         * NoCS Channel, set based on channel type.
         */
        protected NoCSChannelClient noCSChannel = null;
        /**
         * TCP Channel, set based on channel type.
         */
        protected TCPChannelClient tcpChannel = null;
        /**
         * Key describing the type of channel and target to connect to.
         */
        protected String key;
        /**
         * Timeout time used by the ChannelData once returned to the pool.
         */
        protected long timeoutTime = Long.MIN_VALUE;
        /**
         * Number of current users of this channel, adjusted in adjustUseCount().
         */
        protected int useCount = 0;

        /**
         * Returns how many users currently hold this ChannelData, may be called
         * from other threads.
         *
         * @return The usage count for this channel.
         */
        public synchronized int getUseCount()
        {
            return useCount;
        }

        /**
         * Adjusts the use count for this ChannelData.
         *
         * @param amount Amount to add to the use count.
         */
        public synchronized void adjustUseCount(int amount)
        {
            useCount += amount;
        }

        /**
         * Returns the NoCS channel or null if this is a TCP channel.
         */
        public NoCSChannelClient getNoCSChannel()
        {
            return noCSChannel;
        }

        /**
         * Returns the TCP channel or null if this is a NoCS channel.
         */
        public TCPChannelClient getTCPChannel()
        {
            return tcpChannel;
        }

        /**
         * Constructor
         */
        protected ChannelData(byte channelType, long timeout, String host, int port) throws IOException, XDRException
        {
            if ((channelType != RemoteXDRProxy.TYPE_TCP) && (channelType != RemoteXDRProxy.TYPE_NOCS))
            {
                throw new IllegalArgumentException("unknown channel type");
            }
            timeoutTime = timeout;
            key = getKey(channelType, host, port);
            switch (channelType)
            {
                case RemoteXDRProxy.TYPE_TCP:
                    tcpChannel = new TCPChannelClient(host, port);
                    break;
                case RemoteXDRProxy.TYPE_NOCS:
                    noCSChannel = new NoCSChannelClient(host, port);
                    break;
            }
        }
    }
}
