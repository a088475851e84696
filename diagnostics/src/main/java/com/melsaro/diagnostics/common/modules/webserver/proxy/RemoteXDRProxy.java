package com.melsaro.diagnostics.common.modules.webserver.proxy;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.util.XmlOutput;
import com.melsaro.infra.xdr.XDRException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;

import mercury.picocontainer.PicoContainer;

/**
 * Communicates with a remote nocs-like entity over XDR proxied over the web via HTTP. When XDR communcation fails
 * with a remote entity, it may be possible to communicate through a proxy if one exists.
 *
 * Proxies an XDR request.  Always assumed that the host represents the NOCS-like entity and never a proxy.  This client-side
 * convenience is why this class exists.  If a sender and receiver are behind firewalls - and the receiver happens to belong
 * to another cluster - both send to the other cluster's proxy.
 */
public class RemoteXDRProxy extends RemoteHttpComponent {

    public static final String XDR_CONTENT_TYPE = "application/xdr";

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final byte TYPE_TCP = 0;
    public static final byte TYPE_NOCS = 1;

    private byte xdrChannelType;

    /**
     * @param moduleLoader
     * @param proxy Information about the proxy that belongs to your cluster and is used to route messages to the send
     * or receive proxy.  Remember that the send and the receive are mutually indepdent roles.
     * @param host   Either the send proxy on a receive, or receive proxy on a send
     * @param port
     */
    public RemoteXDRProxy(final PicoContainer moduleLoader, final ProxyData proxy, byte xdrChannelType, final String host, final int port) {
        super(moduleLoader, proxy, "http://" + host + ":" + port + "/proxy");
        this.xdrChannelType = xdrChannelType;
    }

    public byte[] say(final byte[] xdr) throws XDRException, IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(xdr.length + 5);
        final DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(ProxyXDRHandler.TYPE_SAY);
        dos.writeByte(xdrChannelType);
        dos.writeInt(xdr.length);
        dos.write(xdr);
        dos.flush();
        final byte[] response = sendRequest(1, Proxy.PROXY_XDR_PATH, null, XDR_CONTENT_TYPE, bos.toByteArray());
        return parseResponse(response, false);
    }

    public byte[] ask(final byte[] xdr) throws XDRException, IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(xdr.length + 5);
        final DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(ProxyXDRHandler.TYPE_ASK);
        dos.writeByte(xdrChannelType);
        dos.writeInt(xdr.length);
        dos.write(xdr);
        dos.flush();
        final byte[] response = sendRequest(1, Proxy.PROXY_XDR_PATH, null, XDR_CONTENT_TYPE, bos.toByteArray());
        return parseResponse(response, true);
    }

    public boolean ping() {
        try {
            final byte[] response = sendRequest(Proxy.PROXY_PING_PATH, null);
            return (null != response && response.length > 0 && response[0] == ProxyPingHandler.PING_SUCCESS);
        } catch (IOException e) {
            // log debug and return false
            LoggerManager.debug(Proxy.PROXY_CAT, "error during proxied ping", e);
            return false;
        }
    }

    public void xmlSerialize(final XmlOutput xmlOutput)
    {
        throw new UnsupportedOperationException();
    }

    private byte[] parseResponse(final byte[] response, final boolean xdrReplyExpected) throws IOException, XDRException {
        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
        final byte status = dis.readByte();
        switch(status) {
            case ProxyXDRHandler.STATUS_SUCCESS:
                if (xdrReplyExpected) {
                    if (response.length < 5) {
                        throw new IOException("proxied XDR ask response has type success,  but not enough bytes for length");
                    }
                    final int xdrResponseLength = dis.readInt();
                    if (xdrResponseLength >= 0) {
                        final byte[] xdrResponse = new byte[xdrResponseLength];
                        if (xdrResponseLength > 0) {
                            dis.readFully(xdrResponse);
                        }
                        return xdrResponse;
                    } else {
                        throw new IOException("invalid proxied XDR ask response length: " + xdrResponseLength);
                    }
                } else {
                    return EMPTY_BYTE_ARRAY;
                }
            case ProxyXDRHandler.STATUS_RUNTIMEEXCEPTION:
                {
                    final String className = dis.readUTF();
                    final String message   = dis.readUTF();
                    RuntimeException remoteException = null;
                    try {
                        final Class exceptionClass = Class.forName(className, false, RemoteXDRProxy.class.getClassLoader());
                        final Constructor constructor = exceptionClass.getConstructor(new Class[]{String.class});
                        if (null != constructor && RuntimeException.class.isAssignableFrom(exceptionClass)) {
                            remoteException = (RuntimeException) constructor.newInstance(new Object[]{message});
                        }
                    } catch (Throwable t) {
                        // fall back to a plain RuntimeException below
                    }
                    if (null != remoteException) {
                        throw remoteException;
                    }
                    throw new RuntimeException(message);
                }
            case ProxyXDRHandler.STATUS_XDREXCEPTION:
                throw new XDRException(dis.readUTF());
            case ProxyXDRHandler.STATUS_IOEXCEPTION:
                throw new IOException(dis.readUTF());
            default:
                throw new XDRException("unknown proxied xdr status code: " + status);
        }
    }
}
