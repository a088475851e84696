package com.melsaro.diagnostics.common.net.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Used with UdpPacketListeningThread to control what the thread does with
 * received UDP packets.
 * 
 * @see com.melsaro.diagnostics.common.net.discovery.UdpPacketListeningThread
 */
abstract class UdpPacketHandler {
    /**
     * Called on the listening thread for each received packet; an IOException is logged by the
     * thread and listening continues.
     */
    abstract void handleUdpPacket(
        DatagramPacket dp, InetSocketAddress senderAddress, DatagramSocket receivingSocket
    ) throws IOException;
}
