/*
 * Carries a remote agent call made of the target agent's name, a method name and a data payload.
 * On the receiving side, handleRequest finds the named local agent and invokes its public method
 * named "_" plus the method name, with exactly (byte[], ILink). The returned bytes go into a
 * response marked successful. A missing agent or a failed lookup or invocation yields an
 * unsuccessful response with empty data.
 */
package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.ILinkAgent;
import com.melsaro.diagnostics.common.net.link.api.IMessageResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class AgentMessage extends Message {
	private String agentName = null;
	private String methodName = null;

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String aMethod) {
		this.methodName = aMethod;
	}

	public String toString() {
		StringBuffer	buffer = new StringBuffer();

		buffer.append("AgentMessage: [");
		buffer.append(getMessageId());
		buffer.append("] ");
		buffer.append(agentName);
		buffer.append(".");
		buffer.append(methodName);

		return buffer.toString();
	}

	public IMessageResponse handleRequest(ILink link) {
		IMessageResponse resp = new ResponseMessage(this);
		// Starts as failed so every early return reports failure.
		resp.setSuccessful(false);

		ILinkAgent agent = link.getLocalAgentNamed(this.agentName);

		if (agent == null) {
			LoggerManager.log("com.melsaro.opal.common.link",1,"Unable to find agent named: "+this.agentName,new Exception());
			resp.setReturnedData(new byte[0]);
			return resp;
		}

		byte[] returned = null;
		try {
			// remoted methods are "_" + name and take (byte[], ILink)
			Class[] sig = {byte[].class,ILink.class};
			Method m = agent.getClass().getMethod("_"+this.methodName,sig);
			// The payload and the link that received the call are the two arguments; the method's
			// byte[] result becomes the response data.
			returned = (byte[])m.invoke(agent,new Object[] {this.messageData,link});
			resp.setReturnedData(returned);
			resp.setSuccessful(true);
		} catch (NoSuchMethodException nsme) {
			LoggerManager.log("com.melsaro.opal.common.link",1,"Error invoking remote method: "+this.methodName,nsme);
			resp.setReturnedData(new byte[0]);
		} catch (IllegalAccessException iae) {
			LoggerManager.log("com.melsaro.opal.common.link",1,"Error invoking remote method",iae);
			resp.setReturnedData(new byte[0]);
		} catch (InvocationTargetException ite) {
			LoggerManager.log("com.melsaro.opal.common.link",1,"Error invoking remote method",ite);
			resp.setReturnedData(new byte[0]);
		}

		return resp;
	}

	/**
	 * Field order must match write: agent name, method name, then the payload through readData.
	 */
	public void read(DataInputStream in) throws IOException {
		this.agentName = in.readUTF();
		this.methodName = in.readUTF();		
        this.messageData = readData(in);
	}

	public void write(DataOutputStream  out) throws IOException  {
		out.writeUTF(this.agentName);
		out.writeUTF(this.methodName);		
		writeData(this.messageData, out);
	}

	/**
	 * Builds an outgoing call; type 2 is what Link.run maps back to AgentMessage for state 10
	 * requests.
	 */
	AgentMessage(byte[] messageData, String anAgentName, String aMethod) {
		super(messageData);
		this.agentName = anAgentName;
		this.methodName = aMethod;
		// message type: remote agent call
		setMessageType((byte) 2);
	}

	/**
	 * Used for incoming frames, whose name, method and data are filled in later by read.
	 */
	AgentMessage(byte aMessageType, byte aMessageState, int messageId) {
		super(aMessageType, aMessageState, messageId);
	}
}
