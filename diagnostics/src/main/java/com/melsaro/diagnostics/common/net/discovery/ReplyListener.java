package com.melsaro.diagnostics.common.net.discovery;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gathers discovery replies that arrive on the request's own UDP socket, until maxReplies is
 * reached or the wait ends.
 */
class ReplyListener extends UdpPacketHandler {

    /**
     * Seeded from the clock so sequence numbers differ across VM restarts; incremented under the
     * class lock so concurrent listeners never share one.
     */
    private static long unique_sequence = System.currentTimeMillis();
    private final long seq;

    private final ServerSocket socket;
    private final DatagramSocket udpReplySocket;
    private UdpPacketListeningThread udpThread;
    private final Set<DiscoveredComponent> results = new HashSet<DiscoveredComponent>();
    private final int maxReplies;
    private Thread initiatingThread;

    /**
     * Constructs a ReplyListener object for use with the UDP DiscoveryService.
     *
     * @param maxReplies the maximum number of replies to listen for
     * @param udpSocket  the DatagramSocket to use for sending data and receiving replies
     * @throws IOException if the ReplyListener cannot be started, for instance due to socket exhaustion
     */
    ReplyListener(int maxReplies, DatagramSocket udpSocket) throws IOException {
        this.maxReplies = maxReplies;
        this.udpReplySocket = udpSocket;
        // Binds an ephemeral TCP port with a backlog of 10.
        this.socket = new ServerSocket(0, 10);
        synchronized (ReplyListener.class) {
            seq = unique_sequence++;
        }
    }

    int getLocalPort() {
        return socket.getLocalPort();
    }

    long getSequence() {
        return seq;
    }

    /**
     * Returns the replies received so far.
     *
     * @param waitTime number of milliseconds to wait for replies, unless enough replies arrive earlier
     */
    List<DiscoveredComponent> getResults(long waitTime) {
        if (waitTime > 30000) {
            throw new IllegalArgumentException("waitTime cannot be > 30 seconds (30000)");
        }
        synchronized (this) {
            if (udpThread == null) {
                throw new IllegalStateException("You need to call open() before calling getResults()."
                        + "  Remember to match a close() when you add an open().");
            }
            // Recorded so that addDiscoveredComponent can interrupt this thread once enough
            // replies arrive.
            initiatingThread = Thread.currentThread();
        }
        // A pending interrupt, such as one caused by replies that were already enough, skips the
        // sleep; Thread.interrupted() also clears that flag.
        if (waitTime > 0 && !Thread.interrupted()) try {
            Thread.sleep(waitTime);
        } catch (InterruptedException e) {
        }
        List<DiscoveredComponent> list;
        synchronized (this) {
            list = new ArrayList<DiscoveredComponent>(results);
        }
        return list;
    }

    /**
     * Starts the <code>ReplyListener</code> listening.
     *
     * @throws IllegalStateException if open() is called more than once
     */
    public void open() {
        synchronized (this) {
            initiatingThread = Thread.currentThread();
        }
        // The check is not synchronized, so concurrent open() calls can both pass it.
        if (udpThread != null) {
            throw new IllegalStateException("Open called more than once");
        }
        udpThread = new UdpPacketListeningThread(this, udpReplySocket);
        udpThread.start();
    }

    void close() {
        synchronized (this) {
            // Clearing this stops late replies from interrupting a thread that has moved on; the
            // UDP thread itself is not stopped here.
            initiatingThread = null;
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public void handleUdpPacket(DatagramPacket dp, InetSocketAddress address, DatagramSocket receivingSocket) throws IOException {
        DataInput input = new DataInputStream(new ByteArrayInputStream(dp.getData(), dp.getOffset(), dp.getLength()));
        DiscoveredComponent dc = DiscoveredComponent.read(input, address.getAddress());
        addDiscoveredComponent(dc);
    }


    private void addDiscoveredComponent(DiscoveredComponent dc) {
        if (dc == null) {
            // DiscoveredComponent.read() has already logged why the reply was dropped;
            // no complaint about 'duplicate' replies: a broadcast creates duplicates anyway.
            return;
        }
        synchronized (this) {
            results.add(dc);
            // We don't need to notifyAll() since when we interrupt, we know it's the right initiating Thread.
            if (results.size() >= maxReplies && initiatingThread != null) {
                initiatingThread.interrupt();
            }
        }
    }
}
