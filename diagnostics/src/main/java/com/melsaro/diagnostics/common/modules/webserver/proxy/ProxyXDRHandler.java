package com.melsaro.diagnostics.common.modules.webserver.proxy;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.infra.xdr.XDRException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Handles XDR messages proxied over web services.
 */
public class ProxyXDRHandler extends AbstractHandler {

    public static final byte TYPE_SAY = 0;
    public static final byte TYPE_ASK = 1;

    public static final byte STATUS_SUCCESS            = 0;
    public static final byte STATUS_RUNTIMEEXCEPTION   = 1;
    public static final byte STATUS_XDREXCEPTION       = 2;
    public static final byte STATUS_IOEXCEPTION        = 3;

    private static final byte[] STATUS_SAY_SUCCESS_BYTES = {STATUS_SUCCESS};
    private XDRChannelPool channelPool;

    public ProxyXDRHandler(long xdrChannelTimeout) {
        channelPool = new XDRChannelPool(xdrChannelTimeout);
    }

    /**
     * Handle a web services request.
     * Requests will have posted content formatted as:
     * request type byte, channel type byte, XDR payload [size, bytes].
     *
     * Responses will contain a byte array formatted as:
     * Status code, followed by the XDR reply [size, bytes] for asks
     * or by the exception details for failures.
     */
    public void handle(final String pathInContext, final Request baseRequest, final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException
    {
        XDRChannelPool.ChannelData channelData = null;
        byte[] responseBytes = null;
        Throwable throwable = null;
        try {
            // The channel is identified by the requesting host and the port of this server.
            String host = request.getRemoteHost();
            final int port  = request.getServerPort();

            // A DataInputStream is used to read the posted content as Java types.
            final DataInputStream is = new DataInputStream(request.getInputStream());

            // Parse the content as the above contract specifies.

            final byte type = is.readByte();
            final byte channelType = is.readByte();
            final int len = is.readInt();

            if ((channelType != RemoteXDRProxy.TYPE_NOCS) &&
                (channelType != RemoteXDRProxy.TYPE_TCP)) {
                throw new IllegalArgumentException("invalid XDR channel type: " + channelType);
            }

            channelData = channelPool.getChannel(channelType, host, port);
            // readNBytes grows its buffer with the bytes that arrive: the length field alone sizes none.
            final byte[] xdrBytes = is.readNBytes(len);
            if (xdrBytes.length != len) {
                throw new EOFException();
            }



            // ok, now we have a channel; perform operation and release.
            switch (type) {
            	case TYPE_SAY:
                    switch (channelType) {
                        case RemoteXDRProxy.TYPE_TCP:
                            synchronized (channelData.getTCPChannel()) {
                                channelData.getTCPChannel().say(xdrBytes);
                            }
                            break;
                        case RemoteXDRProxy.TYPE_NOCS:
                            synchronized (channelData.getNoCSChannel()) {
                                channelData.getNoCSChannel().say(xdrBytes);
                            }
                            break;
                    }
                    responseBytes = STATUS_SAY_SUCCESS_BYTES;
                    break;
                case TYPE_ASK:
                    {
                        byte[] xdrResponseBytes = null;
                        switch (channelType) {
                            case RemoteXDRProxy.TYPE_TCP:
                                synchronized (channelData.getTCPChannel()) {
                                    xdrResponseBytes = channelData.getTCPChannel().ask(xdrBytes);
                                }
                                break;
                            case RemoteXDRProxy.TYPE_NOCS:
                                synchronized (channelData.getNoCSChannel()) {
                                    xdrResponseBytes = channelData.getNoCSChannel().ask(xdrBytes);
                                }
                                break;
                        }

                        responseBytes = new byte[5 + xdrResponseBytes.length];
                        ByteArrayOutputStream bos = new ByteArrayOutputStream(xdrResponseBytes.length + 5);
                        DataOutputStream dos = new DataOutputStream(bos);
                        dos.writeByte(STATUS_SUCCESS);
                        dos.writeInt(xdrResponseBytes.length);
                        dos.write(xdrResponseBytes);
                        dos.flush();
                        responseBytes = bos.toByteArray();
                    }
                    break;
                default:
                    LoggerManager.warning(Proxy.PROXY_CAT, "unknown XDR request type: " + type + ", discarding");
                    throw new RuntimeException("unknown proxied XDR request type: " + type);
            }
        } catch(Throwable t) {
            throwable = t;
            responseBytes = exceptionStatusBytes(t);
        } finally {
            if (null != channelData) {
                channelPool.releaseChannel(channelData, throwable);
            }
            AbstractWebServerModule.sendResponse(responseBytes, baseRequest, response);;
        }
    }

    private byte[] exceptionStatusBytes(final Throwable t)
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Fall back to the exception's string form when it has no message
            String message = t.getMessage();
            if (null == message) {
                message = t.toString();
            }
            if (t instanceof XDRException) {
                dos.writeByte(STATUS_XDREXCEPTION);
            } else if (t instanceof IOException) {
                dos.writeByte(STATUS_IOEXCEPTION);
            } else {
                dos.writeByte(STATUS_RUNTIMEEXCEPTION);
                dos.writeUTF(t.getClass().getName());
            }
            dos.writeUTF(message);
            dos.flush();
        } catch (IOException e) {
            // ignore
        }
        return bos.toByteArray();
    }

}
