package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * The SSLManager module object of the SecurityModule, built on the JSSE. The key store, its
 * passwords and the trusted certificates come from the module properties; files given by a
 * relative path are looked up in the configuration directory.
 * <ul>
 * <li>ssl.keystore - the JKS key store (no key store: SSL stays disabled)</li>
 * <li>ssl.keystore.password, ssl.key.password</li>
 * <li>ssl.trusted.certificates - comma separated X.509 certificate files</li>
 * <li>ssl.trust.all - trust every server certificate (default false)</li>
 * <li>ssl.server.enabled - whether the web server listens with SSL (default false)</li>
 * </ul>
 */
public class JsseSSLManager extends AbstractModuleObject implements SSLManager {

    /** The JSSE implementation the manager uses. */
    interface Delegate {
        boolean sslEnabled();

        boolean usingIBM();

        void initialize(File keyStore, File[] trustStore, char[] keyStorePass, char[] keyPass, boolean trustAll);

        HttpURLConnection openConnection(URL u) throws IOException;

        HttpURLConnection openConnection(URL u, Proxy proxy) throws IOException;

        ServerSocketFactory getServerSocketFactory();

        SocketFactory getSocketFactory();
    }

    private final Delegate delegate = new JsseSSLManager14();

    private final boolean serverSSLEnabled;

    public JsseSSLManager(ModuleLoader loader, PropertiesUtil props) {
        String keyStoreName = props.getProperty("ssl.keystore", null);
        if (keyStoreName != null) {
            File keyStore = resolve(loader, keyStoreName);
            String[] certificateNames = StringHelper.tokenizeString(props.getProperty("ssl.trusted.certificates", ""), ",");
            File[] trusted = new File[certificateNames.length];
            for (int i = 0; i < certificateNames.length; i++) {
                trusted[i] = resolve(loader, certificateNames[i].trim());
            }
            delegate.initialize(keyStore, trusted,
                                props.getProperty("ssl.keystore.password", "").toCharArray(),
                                props.getProperty("ssl.key.password", "").toCharArray(),
                                props.getProperty("ssl.trust.all", false));
        } else {
            Loggers.SECURITY.info("No ssl.keystore given, SSL is disabled.");
        }
        serverSSLEnabled = delegate.sslEnabled() && props.getProperty("ssl.server.enabled", false);
    }

    private static File resolve(ModuleLoader loader, String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : loader.getConfigFile(name);
    }

    public boolean sslEnabled() {
        return delegate.sslEnabled();
    }

    public boolean serverSSLEnabled() {
        return serverSSLEnabled;
    }

    public boolean usingIBM() {
        return delegate.usingIBM();
    }

    public HttpURLConnection openConnection(URL u) throws IOException {
        return delegate.openConnection(u);
    }

    public HttpURLConnection openConnection(URL u, Proxy proxy) throws IOException {
        return delegate.openConnection(u, proxy);
    }

    public ServerSocketFactory getServerSocketFactory() {
        return delegate.getServerSocketFactory();
    }

    public SocketFactory getSocketFactory() {
        return delegate.getSocketFactory();
    }
}
