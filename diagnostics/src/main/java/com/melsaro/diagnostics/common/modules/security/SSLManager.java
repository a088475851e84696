package com.melsaro.diagnostics.common.modules.security;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * SSLManager - interface to manage SSL communications.
 */

public interface SSLManager {
    /**
     * this can be instantiated, initialized, etc.
     *  but SSL connections won't work unless this is true.
     */
    boolean sslEnabled();

    /**
     * whether the IBM JSSE provider is in use
     */
    boolean usingIBM();

    /**
     * opens a connection to the given URL
     */
    HttpURLConnection openConnection(URL u) throws IOException;

    /**
     * opens a connection to the given URL through the given proxy
     */
    HttpURLConnection openConnection(URL u, Proxy proxy) throws IOException;

    /**
     * whether the web server is to listen with SSL
     */
    boolean serverSSLEnabled();


    /*
     * WebServer Socket: It is intended for webserver components to add an SSL port
     * binding without having to deal directly with SSL specifics
     */
     ServerSocketFactory getServerSocketFactory();

    /*
     * A factory for SSL client sockets.
     */
     SocketFactory getSocketFactory();
}
