/*
 * Keeps one listening socket for discovery requests and feeds it to RequestHandler through a
 * UdpPacketListeningThread. start tries UDP port 9596 on all interfaces with broadcast enabled; if
 * that port is taken it listens on a loopback socket at a system-chosen port and schedules
 * retryBind every 60 seconds, which either takes over 9596 or asks the current holder to forward
 * requests to the loopback port. close cancels the retry and closes the socket, which ends the
 * listening thread.
 */
package com.melsaro.diagnostics.common.net.discovery;

import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class RequestListener {
	private final DiscoveredComponent thisComponent;
	private final UdpPacketHandler handler;

	private DatagramSocket listenSocket;
	private Thread thread;
	private Runnable retryBind = null;

	RequestListener(DiscoveredComponent callingComponent) {
		thisComponent = callingComponent;
		handler = new RequestHandler(thisComponent);
	}

	private static DatagramSocket bindToPrimary() throws IOException {
		return new DatagramSocket(9596, InetAddress.getByName("0.0.0.0"));
	}

	synchronized void start() throws IOException {
		DatagramSocket ds;
		try {
			ds = bindToPrimary();
			ds.setBroadcast(true);
			DiscoveryService.LOGGER.debug("Bind successful");
			// A loopback fallback was in use until now
			if (retryBind != null) {
				// Cancels the retry and closes the loopback socket, whose thread then exits,
				// before the new socket is listened on.
				close();
				// and fall through to listen on the primary socket instead.
			}
		} catch (BindException e) {
			// Already in fallback mode: rethrowing lets the retry task fall back to sendForward
			// rather than opening another loopback socket.
			if(retryBind != null){
				throw e;
			}

			// Fall back to a loopback-only socket (so no external packets from the physical network)
			// at a dynamic port; periodically re-try to bind properly and use that if so.
			ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			retryBind = new Runnable() {
				public void run() {
					synchronized (RequestListener.this) {
						// A task that close() cleared or replaced does nothing if it still fires.
						if (retryBind == this) {
							synchronized (RequestListener.this) {
								try {
									start();
								} catch (IOException e1) {
									sendForward();
								}
							}
						}
					}
				}
			};
			InfrequentEventScheduler.getSharedInstance().addEvent(retryBind, 60);
			DiscoveryService.LOGGER.debug("Could not bind, will request proxy via " + ds.getLocalPort());
		}

		listenOn(ds);
	}

	private synchronized void sendForward() {
		try {
			@SuppressWarnings("CanBeFinal")
			DatagramPacket dp = RequestHandler.getForwardPacket();
			// Sent from the loopback socket so its port is what the holder of 9596 records;
			// repeating every 60 seconds refreshes the 2-minute lease there.
			listenSocket.send(dp);
		} catch (IOException e) {
			DiscoveryService.LOGGER.warning("sendForward: " + e, e);
		}
	}

	private synchronized void listenOn(DatagramSocket ds) {
		listenSocket = ds;

		thread = new UdpPacketListeningThread(handler, listenSocket);
		thread.start();
	}

	public synchronized void close() {
		if (retryBind != null) {
			InfrequentEventScheduler.getSharedInstance().removeEvent(retryBind);
			retryBind = null;
		}

		if (listenSocket != null) {
			listenSocket.close();
			listenSocket = null;
		}

		thread = null;
	}
}
