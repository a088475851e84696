/*
 * Runs one side of a socket connection that carries framed messages, each starting with a type
 * byte, a state byte and an int id. A daemon thread in run reads frames. State 1 records an ack;
 * every other accepted frame is acked back once its body is read. Requests (state 10) are queued
 * on processQueue, and responses (state 11) are queued on responseQueue. send writes a frame,
 * waits for its ack and then waits for the matching response. Every socket write holds this
 * object's monitor so frames never interleave, and close wakes all waiters so blocked calls end
 * with LinkFailure.
 */
package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.link.api.AgentNotFoundException;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.ILinkAgent;
import com.melsaro.diagnostics.common.net.link.api.ILinkServer;
import com.melsaro.diagnostics.common.net.link.api.IMessage;
import com.melsaro.diagnostics.common.net.link.api.IMessageResponse;
import com.melsaro.diagnostics.common.net.link.api.LinkFailure;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class Link extends AgentContainer implements ILink, Runnable {
	private static final int PROCESS_THREAD_COUNT = 2;
	/**
	 * Total milliseconds waitForAck waits per message; initialize can replace it from the
	 * link.agent.ack.timeout property, default 5000.
	 */
	private static long ACK_TIMEOUT = 5000L;
	private ILinkServer server = null;
	private Socket link = null;

	// determines if this link is still usable.
	private boolean isClosed = false;

	private InputStream in = null;
	private DataInputStream dataIn = null;

	private OutputStream out = null;
	private DataOutputStream dataOut = null;

	/**
	 * Incoming requests, guarded and signalled on the list itself.
	 */
	private LinkedList processQueue = new LinkedList();

	/**
	 * Incoming responses held until the sender waiting on the matching id claims them; guarded by
	 * its own monitor.
	 */
	private List responseQueue = new ArrayList();

	/**
	 * Ids acked by the remote side but not yet claimed by waitForAck.
	 */
	private List messagesAcked = new ArrayList();

	/**
	 * Proxy agents built by getRemoteAgentNamed, keyed by remote agent name.
	 */
	private Map cachedRemoteAgents = new HashMap();

	protected static void initialize(PropertiesUtil properties) {
		ACK_TIMEOUT = properties.getProperty("link.agent.ack.timeout", 5000L);
	}

	/**
	 * A client link has no server and serves no local agents at creation.
	 */
	static Link createClientLink(Socket s) throws IOException {
		return createServerLink(null, s, null);
	}

	static Link createServerLink(ILinkServer aServer, Socket s, Map servedAgents) throws IOException {
		Link l = new Link(aServer, s, servedAgents);
		// Started only after the constructor has opened both streams, which the reader thread uses
		// at once.
		l.start();

		return l;
	}

	private void start() {
		String threadName = null;
		if (this.server == null) {
			threadName = new StringBuffer().append("Link to ").append(this.link.getInetAddress().getHostName()).append(" port ").append(this.link.getPort()).toString();
		} else {
			threadName = new StringBuffer().append("Link from ").append(this.link.getInetAddress().getHostName()).append(" to local port ").append(this.server.
					getLocalPort()).
					toString();
		}

		Thread t = new Thread(this, threadName);
		t.setDaemon(true);
		t.start();
	}

	public int getRemotePort() {
		return this.link.getPort();
	}

	public InetAddress getRemoteAddress() {
		return this.link.getInetAddress();
	}

	public LinkedList getProcessQueue() {
		return this.processQueue;
	}

	public void addAgent(ILinkAgent agent) {
		super.addAgent(agent);
		// Binds the agent to this link after registration; a duplicate name throws before the
		// agent is touched.
		agent.setLink(this);
	}

	/**
	 * The flag check and set happen under this object's monitor, so only the first caller goes on
	 * to notify the server, wake waiters and close the socket.
	 */
	public void close() {
		try {
			synchronized (this) {
				if (this.isClosed == true) {
					return;
				} else {
					this.isClosed = true;
				}
			}

			if (server != null) {
				server.linkClosed(this);
			}

			// notify all waiting threads as the link has just been closed.
			synchronized (this.processQueue) {
				// Waiters in waitForAck and waitForResponse recheck isClosed on waking and throw
				// LinkFailure; waitForResponse has no timeout, so on a dead link only this wakes
				// it.
				this.processQueue.notifyAll();
			}
			synchronized (this.messagesAcked) {
				this.messagesAcked.notifyAll();
			}
			synchronized (this.responseQueue) {
				this.responseQueue.notifyAll();
			}

			this.link.close();
			this.link = null;
		} catch (IOException ioe) {
			// do nothing
		}
	}

	public synchronized boolean isClosed() {
		return isClosed;
	}

	public void run() {
		if (link == null) {
			return;
		}

		try {
			// start the processing threads
			ThreadGroup group = new ThreadGroup("Link processing queue group");
			for (int i=0;i<PROCESS_THREAD_COUNT;i++) {
				LinkThread lt = new LinkThread(this, group);
				lt.setDaemon(true);
				lt.start();
			}

			while (true) {
				IMessage msg = null;

				byte type = (byte) in.read();
				if (type == -1) {
					// dead resource... go away.
					close();
					return;
				}
				byte state = (byte) in.read();
				int messageId = dataIn.readInt();

				// Dispatch by state: 1 ack, 2 heartbeat, 10 request, 11 response; any other state
				// closes the link since the stream can no longer be parsed.
				switch (state) {
					case 1: {
						// ack of a message sent from this side; it is not acked back
						synchronized (this.messagesAcked) {
							// notifyAll because several senders may be waiting for different ids.
							this.messagesAcked.add(new Integer(messageId));
							this.messagesAcked.notifyAll();
						}
						continue;
					}

					// msg stays null, so no body is read and nothing is queued.
					case 2: {
						// heartbeat, only needs an ack
						break;
					}

					case 10: {
						// request: link message or remote agent call
						switch (type) {
							case 1:
								msg = new LinkMessage(type, state, messageId);
								break;

							case 2:
								msg = new AgentMessage(type, state, messageId);
								break;

							default:
								LoggerManager.log("com.melsaro.opal.common.link",1,"Error: Invalid message type: "+type,new Exception());
								close();
								return;
						}
						break;
					}

					case 11: {
						msg = new ResponseMessage(type, state, messageId);
						break;
					}

					default: {
						LoggerManager.log("com.melsaro.opal.common.link",1,"Error: Invalid message state: "+state,new Exception());
						close();
						return;
					}
				}

				// read the whole message
				if (msg != null) {
					// The whole body is consumed before the ack, so the sender's waitForAck
					// returns only after this side holds the complete message.
					msg.read(dataIn);
				}

				// writes to the link are serialized on this object.
				synchronized (this) {
					// send a msg ack, so remote server knows you are done.
					dataOut.write(1);
					// Ack frame: type 1, state 1, then the same id; the other side's run records
					// it for waitForAck.
					dataOut.write(1);
					dataOut.writeInt(messageId);
				}

				if (msg != null) {
					// Requests wake one waiter with notify; responses use notifyAll because each
					// waiter in waitForResponse wants a specific id and must check.
					switch (msg.getMessageState()) {
						case 10:
								synchronized (this.processQueue) {
									this.processQueue.add(msg);
									this.processQueue.notify();
								}
							break;

						case 11:
								synchronized (this.responseQueue) {
									this.responseQueue.add(msg);
									this.responseQueue.notifyAll();
								}
							break;
					}
				}
			}
		} catch (SocketException se) {
			// notify that this link is going away
                        close();
                        return;
		} catch (EOFException eofe) {
			// Any read or parse failure ends the link; a plain end of stream closes it without
			// logging.
			close();
                        return;
		} catch (IOException ioe) {
			LoggerManager.log("com.melsaro.opal.common.link",2,"Link error: "+ioe.getMessage());
			close();
                        return;
		} catch (Throwable t) {
			LoggerManager.log("com.melsaro.opal.common.link",1,"Error serving link connections",t);
			close();
			return;
		}
	}

	public boolean isAlive() {
		try {
			int id = -1;
			synchronized (this) {
				if (isClosed()) {
					return false;
				}

				id = Message.getNextMessageId();

				// heartbeat
				this.out.write(1);
				// Heartbeat frame: type 1, state 2; the remote run acks it without reading a body.
				this.out.write(2);
				this.dataOut.writeInt(id);
			}

			// Returns true once the ack arrives within ACK_TIMEOUT; an IOException from the write
			// or the wait returns false.
			waitForAck(id);

			return true;
		} catch (IOException ioe) {
			return false;
		}
	}

	public IMessageResponse send(IMessage message) throws IOException {
		// track the result of the send, so if it fails we can notify waiting resources
		// of a link failure.

		try {
			byte type, state;
			int id;

			// Header and body are written in one monitor hold, so acks from run, isAlive and other
			// sends cannot split the frame.
			synchronized (this) {
				if (isClosed()) {
					throw new LinkFailure("Socket closed");
				}

				type = message.getMessageType();
				state = message.getMessageState();
				id = message.getMessageId();

				out.write(type);
				out.write(state);
				dataOut.writeInt(id);
				message.write(dataOut);
			}
		} catch (IOException ioe) {
			close();
			throw new LinkFailure("IOError, socket closed while sending");
		}

		waitForAck(message.getMessageId());

		// Responses sent from this side expect no reply, so send returns null for them. Requests
		// block until the matching response and fail if the remote marked it unsuccessful.
		if (!(message instanceof IMessageResponse)) {
			IMessageResponse ret = waitForResponse(message.getMessageId());

			if (!ret.wasSuccessful()) {
				throw new LinkFailure("Error occurred handling remote request");
			} else {
				return ret;
			}
		} else {
			return null;
		}
	}

	/**
	 * Blocks with no timeout until a response with this id is queued. It scans the whole queue on
	 * each wake, since responses for other callers share it.
	 */
	private IMessageResponse waitForResponse(int messageId) throws IOException {
		synchronized (this.responseQueue) {
			while (true) {
				if (this.isClosed()) {
					throw new LinkFailure("Link closed while waiting for response");
				}

				if (this.responseQueue.size() > 0) {
					Iterator i = this.responseQueue.iterator();
					while (i.hasNext()) {
						IMessageResponse response = (IMessageResponse) i.next();
						if (response.getMessageId() == messageId) {
							i.remove();
							return response;
						}
					}
				}

				try {
					this.responseQueue.wait();
				} catch (InterruptedException ie) {
					throw new LinkFailure("Interrupted waiting for response");
				}
			}
		}
	}

	/**
	 * The budget shrinks by the time spent in each wait, so wake-ups for other ids do not restart
	 * it: with 5000 ms, a wake after 3000 ms leaves 2000 for the next wait.
	 */
	private void waitForAck(int messageId) throws IOException {
		// wait up to ACK_TIMEOUT milliseconds for the ack to occur.
		long ackTimeout = ACK_TIMEOUT;

		synchronized (this.messagesAcked) {
			// if the message has been acked then return.

			while (true) {
				if (isClosed()) {
					throw new LinkFailure("Link closed while waiting for ack");
				}

				if (removeAck(messageId)) {
					return;
				}

				long start = System.currentTimeMillis();

				try {
					this.messagesAcked.wait(ackTimeout);
				} catch (InterruptedException ie) {
					throw new LinkFailure("ack wait interrupted");
				} finally {
					long end = System.currentTimeMillis();
					ackTimeout -= (end - start);
				}

				// When the budget is spent, the ack list is checked once more before failing.
				if (ackTimeout <= 0) {
					// timed out
					if (removeAck(messageId)) {
						return;
					} else {
						throw new LinkFailure("ack timeout");
					}
				}
			}
		}
	}

	/**
	 * Removes only the first matching id; callers must hold the messagesAcked monitor.
	 */
	private boolean removeAck(int messageId) {
		if (this.messagesAcked.size() > 0) {
			Iterator i = this.messagesAcked.iterator();
			while (i.hasNext()) {
				Integer ackedId = (Integer) i.next();
				if (ackedId.intValue() == messageId) {
					i.remove();
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Asks the remote link's getRemoteAgentNamed handler and reports whether it returned a
	 * non-empty class name. Zero-length returned data raises AgentNotFoundException, and an
	 * IOException from the exchange is logged and gives false.
	 */
	public boolean hasRemoteAgentNamed(String name) {
		try {
			// create the getAgent call 
			MessageHelper h = new MessageHelper();
			h.writeUTF(name);

			// ask the remote link itself (not one of its agents) for the agent
			IMessage msg = new LinkMessage(h.getOutData(), "getRemoteAgentNamed");

			IMessageResponse resp = send(msg);

			// an empty response means the remote side has no such agent.
			byte[] response = resp.getReturnedData();
			if (response.length == 0) {
				throw new AgentNotFoundException("Error occurred looking for remote agent.");
			} else {
				h.setInData(response);
				String className = h.readUTF();
				return className != null && className.length() > 0;
			}
		} catch (IOException ioe) {
			LoggerManager.log("com.melsaro.opal.common.link",1,"Error occurred looking for remote agent",ioe);
			return false;
		}
	}

	/**
	 * Returns a cached proxy if there is one. Otherwise it looks the name up remotely and
	 * instantiates the returned class name locally, so that class must be loadable here with an
	 * accessible no-argument constructor.
	 */
	public ILinkAgent getRemoteAgentNamed(String name) throws AgentNotFoundException {
		try {
			ILinkAgent agent = (ILinkAgent) this.cachedRemoteAgents.get(name);
			if (agent != null) {
				return agent;
			}

			// create the getAgent call 
			MessageHelper h = new MessageHelper();
			h.writeUTF(name);

			// ask the remote link itself (not one of its agents) for the agent
			IMessage msg = new LinkMessage(h.getOutData(), "getRemoteAgentNamed");

			IMessageResponse resp = send(msg);

			// an empty response means the remote side has no such agent.
			byte[] response = resp.getReturnedData();
			if (response.length == 0) {
				throw new AgentNotFoundException("Error occurred looking for remote agent.");
			}

			h.setInData(response);

			// get back the remote agent's class name.
			String className = h.readUTF();
			if (className == null || className.length() == 0) {
				throw new AgentNotFoundException("Unable to find remote agent: " + name);
			}

			// instantiate the class and inject this link into the agent
			// return the agent.
			try {
				Class c = Class.forName(className);
				agent = (ILinkAgent) c.newInstance();
				// Bound to this link and cached, so later lookups of the same name reuse this
				// instance.
				agent.setLink(this);
				this.cachedRemoteAgents.put(name, agent);
				return agent;
			} catch (InstantiationException ie) {
				throw new AgentNotFoundException("Error: unable to instantiate class for remote agent " + name + ": " + className);
			} catch (IllegalAccessException iae) {
				throw new AgentNotFoundException("Error: unable to access class for remote agent " + name + ": " + className);
			} catch (ClassNotFoundException cnfe) {
				throw new AgentNotFoundException("Error: unable to find class for remote agent " + name + ": " + className);
			}
		} catch (IOException ioe) {
			throw new AgentNotFoundException("Error occurred looking for remote agent.");
		}
	}

	/**
	 * Remote side of the lookup: reads the agent name from the payload and answers with the local
	 * agent's getRemoteClassName, or an empty string when no agent has that name.
	 */
	public byte[] _getRemoteAgentNamed(byte[] data) throws IOException {
		// answer a getRemoteAgentNamed call with the agent's class name, or "" if unknown
		MessageHelper h = new MessageHelper(data);
		String agentName = h.readUTF();
		ILinkAgent agent = getLocalAgentNamed(agentName);

		if (agent == null) {
			h.writeUTF("");
		} else {
			h.writeUTF(agent.getRemoteClassName());
		}

		return h.getOutData();
	}

	private Link(ILinkServer aServer, Socket s, Map servedAgents) throws IOException {

		super(servedAgents);
		this.server = aServer;
		this.link = s;
		this.in = link.getInputStream();
		this.dataIn = new DataInputStream(this.in);

		this.out = link.getOutputStream();
		this.dataOut = new DataOutputStream(this.out);
	}
}
