/*
 * Answers UDP discovery requests for one local component and relays them to other local listeners
 * that could not bind the shared port. handleUdpPacket checks the magic prefix and skips the
 * header, then handleCommand dispatches: commands 1 and 3 are requests, answered with the
 * component's serialized form when its type matches, and command 2 registers a loopback port for
 * forwarding. Forwarded ports are leased, and ForwardTimeout drops entries not refreshed within
 * FORWARD_LEASE_LENGTH. The static builders write the same header format that handleUdpPacket
 * reads.
 */
package com.melsaro.diagnostics.common.net.discovery;

import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class RequestHandler extends UdpPacketHandler {
	/**
	 * Sequence number and reply address of the last request processed; a request matching both is
	 * treated as a duplicate.
	 */
	private long lastSeq = 0;
	private InetSocketAddress lastAddress = null;

	private final DiscoveredComponent me;
	private static final byte[] MAGIC_BYTES = StringByteEncoder.getAsciiBytes("mercury-disc");
	private static final int PROTOCOL_VERSION = 1;

	// Null until a forward request (command 2) is received; then maps each localhost port that
	// asked for forwarding to the currentTimeMillis of its latest request, which starts its lease.
	@SuppressWarnings("FieldCanBeLocal")
	private static long FORWARD_LEASE_LENGTH = 2 * 60 * 1000;
	@SuppressWarnings("CanBeFinal")
	private HashMap<Integer, Long> forwardedPorts = null;
	// Set when a forward request arrives, so that the next discovery request is forwarded
	// even if it is a duplicate.
	private boolean resendForwards = false;

	RequestHandler(DiscoveredComponent me) {
		this.me = me;
	}

	void handleCommand(int command, DataInputStream dis, InetSocketAddress address, DatagramSocket receivingSocket) throws IOException {
		switch (command) {
			case 1:
			case 3:
				// Request body is the component type id then the sequence number; command 3
				// appends the reply host as a UTF string and its port. A truncated body makes
				// these reads throw EOFException, so no reply is sent.
				int readType = dis.readInt();
				long seq = dis.readLong();
				if (command == 3) {
					// Forwarded request: the reply goes to the address carried in the packet
					String requestedAddress = dis.readUTF();
					int requestedPort = dis.readInt();
					// Only a loopback sender may redirect the reply, so redirected replies are
					// honoured only from processes on this machine.
					if (!address.getAddress().isLoopbackAddress()) {
						DiscoveryService.LOGGER.warning("Ignoring non-loopback forward request (" + seq + ") from " + address + " to " + requestedAddress);
						return;
					}
					address = new InetSocketAddress(requestedAddress, requestedPort);
				}
				// Compared after any redirect, so for command 3 the key is the original
				// requester's address, not the loopback relay's.
				boolean duplicatePacket = (seq == lastSeq && address.equals(lastAddress));
				// Forwarding runs before the duplicate check so a newly registered port still gets
				// a repeat of the last request; resendForwards is cleared afterwards so later
				// repeats are dropped again.
				if (resendForwards || !duplicatePacket) {
					synchronized (this) {
						if (forwardedPorts != null && !forwardedPorts.isEmpty()) {
							try {
								// Forwards only ever go to localhost.
								InetAddress localhost = InetAddress.getByName("127.0.0.1");
								for (Integer port : forwardedPorts.keySet()) {
									DatagramPacket dp = getRequestPacket(ComponentType.getTypeFromId(readType), seq, port, localhost, address);
									receivingSocket.send(dp);
								}
							} catch (IOException e) {
								throw e;
							}
						}
					}
					resendForwards = false;
				}
				if (duplicatePacket) {
					DiscoveryService.LOGGER.debug("Ignoring duplicate request (" + seq + ") from " + address);
					return;
				}
				// Recorded even when the type does not match, so a repeat of a non-matching
				// request is also skipped.
				lastSeq = seq;
				lastAddress = address;
				if (me.getType().matches(readType)) {
					sendReply(address, receivingSocket);
				} else {
					DiscoveryService.LOGGER.debug("Deliberately ignoring request for a " + readType + " because I'm a " + me.getType());
				}
				break;
			case 2: // Forward
				if (!address.getAddress().isLoopbackAddress()) {
					DiscoveryService.LOGGER.warning("Ignoring non-loopback forward registration from " + address);
					return;
				}
				synchronized (this) {
					// The first registration creates the map and schedules ForwardTimeout with the
					// lease length in seconds (120); ForwardTimeout sets the map back to null and
					// unschedules itself once it empties, so the next registration starts this
					// again.
					if (null == forwardedPorts) {
						forwardedPorts = new HashMap<Integer, Long>();
						InfrequentEventScheduler.getSharedInstance().addEvent(new ForwardTimeout(), (int) (FORWARD_LEASE_LENGTH / 1000));
					}
					// Log only ports that were not already being forwarded to.
					if (null == forwardedPorts.put(address.getPort(), System.currentTimeMillis())) {
						DiscoveryService.LOGGER.info("Will forward to localhost port " + address.getPort());
					}
				}
				resendForwards = true;
				break;
			default:
				DiscoveryService.LOGGER.debug("Ignoring unknown command (" + command + ")");
				return;
		}
	}

	private void sendReply(InetSocketAddress address, DatagramSocket onSocket) throws IOException {
		byte[] b = me.getSerialized();
		DatagramPacket dp = new DatagramPacket(b, 0, b.length, address);
		onSocket.send(dp);
	}

	class ForwardTimeout implements Runnable {
		@Override
		public void run() {
			synchronized (RequestHandler.this) {
				long now = System.currentTimeMillis();
				Iterator<Map.Entry<Integer, Long>> it = forwardedPorts.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, Long> entry = it.next();
					long lastUpdate = entry.getValue();
					// Expires only when strictly older than the lease: updated at 1000 ms, the
					// entry stays at now=121000 (121000 < 121000 is false) and is removed at
					// 121001.
					if (lastUpdate + FORWARD_LEASE_LENGTH < now) {
						DiscoveryService.LOGGER.info(entry.getKey() + " forward lease expired");
						it.remove();
						if (forwardedPorts.isEmpty()) {
							forwardedPorts = null;
							InfrequentEventScheduler.getSharedInstance().removeEvent(this);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * A null forwardedReplyAddress gives a plain command 1 whose reply goes to the packet's
	 * sender; a non-null one gives command 3 carrying that address. A command 1 packet is the
	 * 24-byte header plus a 4-byte type and 8-byte seq, 36 bytes.
	 */
	static DatagramPacket getRequestPacket(ComponentType type, long seq, int destinationPort, InetAddress destinationAddress, InetSocketAddress forwardedReplyAddress) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		DataOutput out = new DataOutputStream(baos);

		int cmd;
		if (forwardedReplyAddress != null) {
			cmd = 3;
		} else {
			cmd = 1;
		}
		serializeRequestPacketHeader(out, cmd);

		out.writeInt(type.getId());
		out.writeLong(seq);
		if (forwardedReplyAddress != null) {
			// writeUTF writes a two-byte length then modified UTF-8, matching the readUTF in
			// handleCommand.
			out.writeUTF(forwardedReplyAddress.getAddress().getHostAddress());
			out.writeInt(forwardedReplyAddress.getPort());
		}

		byte[] bytes = baos.toByteArray();
		return new DatagramPacket(bytes, bytes.length, destinationAddress, destinationPort);
	}

	static DatagramPacket getForwardPacket() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		DataOutput out = new DataOutputStream(baos);
		serializeRequestPacketHeader(out, 2);
		byte[] bytes = baos.toByteArray();
		// Goes to the fixed discovery port on loopback, where the component that bound it records
		// the sender's port for forwarding.
		return new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 9596);
	}

	@Override
	public void handleUdpPacket(DatagramPacket dp, InetSocketAddress address, DatagramSocket receivingSocket) throws IOException {
		// Only the magic length is checked; valid magic followed by a short header makes readInt
		// throw EOFException, which propagates to the caller.
		if (dp.getLength() < MAGIC_BYTES.length) {
			DiscoveryService.LOGGER.debug("Dropped short (" + dp.getLength() + ") packet from " + address);
			return;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dp.getData(), dp.getOffset(), dp.getLength()));
		byte[] magic = new byte[MAGIC_BYTES.length];
		dis.readFully(magic);
		if (!Arrays.equals(magic, MAGIC_BYTES)) {
			DiscoveryService.LOGGER.debug("Dropped unknown packet ('" + Arrays.asList(magic).toString() + "') from " + address);
			return;
		}
		//noinspection unused
		int protocolVersion = dis.readInt();
		//noinspection unused
		int payloadLength = dis.readInt();
		// Version and payload length are read only to skip them; the command is the fourth header
		// field.
		int command = dis.readInt();
		handleCommand(command, dis, address, receivingSocket);
		dis.close();
	}

	/**
	 * Header is the 12 magic bytes, then version, payload length and command as 4-byte big-endian
	 * ints, 24 bytes in all.
	 */
	static void serializeRequestPacketHeader(DataOutput out, int command) throws IOException {
		out.write(MAGIC_BYTES);
		out.writeInt(PROTOCOL_VERSION);
		// Payload length is unused in version 1 and written as zero.
		out.writeInt(0);
		out.writeInt(command);
	}
}
