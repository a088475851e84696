package com.melsaro.diagnostics.common.util.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Fetches the certificate chain a TLS server presents, directly or through an HTTP proxy, and
 * writes certificates to files.
 */
public class CertificateUtils {

    private static final int TIMEOUT = 30000;

    /**
     * The chain host:port presents, server certificate first; null when it presents none.
     */
    public static X509Certificate[] getAllCertificates(String host, int port) throws Exception {
        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(host, port), TIMEOUT);
        return handshake(plain, host, port);
    }

    /**
     * Like getAllCertificates(host, port), through the HTTP proxy proxyHost:proxyPort (a CONNECT
     * tunnel, with basic proxy authentication when a user is given).
     */
    public static X509Certificate[] getAllCertificates(String host, int port, String proxyHost, int proxyPort,
                                                       String proxyUser, String proxyPassword) throws Exception {
        Socket tunnel = new Socket();
        tunnel.connect(new InetSocketAddress(proxyHost, proxyPort), TIMEOUT);
        tunnel.setSoTimeout(TIMEOUT);
        StringBuilder request = new StringBuilder();
        request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host).append(':').append(port).append("\r\n");
        if (proxyUser != null && proxyUser.length() > 0) {
            String pair = proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword);
            request.append("Proxy-Authorization: Basic ")
                   .append(Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8))).append("\r\n");
        }
        request.append("\r\n");
        tunnel.getOutputStream().write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        tunnel.getOutputStream().flush();

        BufferedReader reply = new BufferedReader(new InputStreamReader(tunnel.getInputStream(), StandardCharsets.ISO_8859_1));
        String status = reply.readLine();
        if (status == null || status.split(" ").length < 2 || !status.split(" ")[1].startsWith("2")) {
            tunnel.close();
            throw new IOException("Proxy " + proxyHost + ":" + proxyPort + " refused the tunnel: " + status);
        }
        String line;
        while ((line = reply.readLine()) != null && line.length() > 0) {
            // headers of the proxy's answer
        }
        return handshake(tunnel, host, port);
    }

    private static X509Certificate[] handshake(Socket socket, String host, int port) throws Exception {
        final X509Certificate[][] presented = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                presented[0] = chain;
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {recorder}, null);
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
        try {
            ssl.setSoTimeout(TIMEOUT);
            ssl.startHandshake();
        } finally {
            ssl.close();
        }
        return (presented[0] == null || presented[0].length == 0) ? null : presented[0];
    }

    /**
     * Writes the certificate to file, PEM text when base64, DER bytes otherwise.
     */
    public static void export(Certificate certificate, File file, boolean base64) throws IOException, CertificateEncodingException {
        byte[] encoded = certificate.getEncoded();
        OutputStream out = new FileOutputStream(file);
        try {
            if (base64) {
                String text = "-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(encoded)
                        + "\n-----END CERTIFICATE-----\n";
                out.write(text.getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write(encoded);
            }
        } finally {
            out.close();
        }
    }
}
