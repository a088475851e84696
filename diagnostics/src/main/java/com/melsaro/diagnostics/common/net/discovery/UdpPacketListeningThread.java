/*
 * Runs a daemon loop that receives datagrams on one socket and passes each, with its sender's
 * address and the socket for replies, to a UdpPacketHandler. It stops when the socket is closed;
 * other receive or handling errors are logged and the loop continues.
 */
package com.melsaro.diagnostics.common.net.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

class UdpPacketListeningThread extends Thread {
	private final DatagramSocket listenSocket;
	private final UdpPacketHandler handler;

	public UdpPacketListeningThread(UdpPacketHandler rh, DatagramSocket ds) {
		listenSocket=ds;
		handler = rh;
		setName(UdpPacketListeningThread.class.getName() + "/" + listenSocket.getLocalPort());
		setDaemon(true);
	}

	@Override
	public void run() {
		do {
			try {
				// A fresh 1024-byte buffer per packet; DatagramSocket truncates longer datagrams
				// to this size.
				DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
				listenSocket.receive(dp);
				SocketAddress sa = dp.getSocketAddress();
				if(!(sa instanceof InetSocketAddress)){
					DiscoveryService.LOGGER.warning("Dropped packet without InetSocketAddress from " + dp.getSocketAddress());
					break;
				}
				InetSocketAddress address = (InetSocketAddress) sa;
				handler.handleUdpPacket(dp, address, listenSocket);
			} catch (IOException e) {
				// Closing the socket makes receive throw, which is how the owner stops this
				// thread.
				if (listenSocket.isClosed()) {
					break;
				}
				DiscoveryService.LOGGER.warning("Exception while receiving packet: " + e, e);
			}

		} while (true);
	}
}
