package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An JsseSSLManager implementation for JDK 1.4 
 */
class JsseSSLManager14 implements JsseSSLManager.Delegate {

    private SSLContext context = null;
    private boolean usingIBM = false;
    private boolean trustAll = false;
    
    //the JDK's https Handler, passed to new URL when opening
    //https connections; null means the default handler is used.
    private URLStreamHandler handler = null;

	public boolean sslEnabled() {
		return (context != null);
	}
	public boolean usingIBM() {
		return usingIBM;
	}
	
	/**
	 * Initialize the SSLManager with a keystore and
	 * trusted certificates
	 * @param keyStore
	 * @param trustStore
	 * @param keyStorePass
	 * @param keyPass
	 * @param trustAll trust all certificates (do not verify) if true
	 */
	public void initialize(
		File keyStore,
		File[] trustStore,
		char[] keyStorePass,
		char[] keyPass,
		boolean trustAll) {
		try {
			KeyManagerFactory kmf = null;
			if(!usingIBM) {
				kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			}
			else {
				kmf = KeyManagerFactory.getInstance("IbmX509", "IBMJSSE");
			}			
			KeyStore ks = KeyStore.getInstance("jks");
			FileInputStream fis = new FileInputStream(keyStore);
			ks.load(fis, keyStorePass);
			kmf.init(ks, keyPass);
			fis.close();
			
			TrustManager[] mgrs = null;
			if(!trustAll) {
				CertificateFactory certFact = CertificateFactory.getInstance("X.509");
				ks.load(null, null);
				for(int i = 0; i<trustStore.length; i++) {
					//load each trusted cert
					fis = new FileInputStream(trustStore[i]);
					X509Certificate trustCert = (X509Certificate)certFact.generateCertificate(fis);
					fis.close();
					//add each trusted cert to the truststore
					ks.setCertificateEntry("trustedCertEntry"+i, trustCert);
				}

				//Trust Manager implementation factory
				TrustManagerFactory tmf = null;
				if(!usingIBM) {
					tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
				}
				else {
					tmf = TrustManagerFactory.getInstance("IbmX509", "IBMJSSE");
				}
				tmf.init(ks);
				mgrs = tmf.getTrustManagers();			
			}
			else {
				//create an "always trust" TrustManager
				mgrs = new TrustManager[] {
					new javax.net.ssl.X509TrustManager() {
						public java.security.cert.X509Certificate[] getAcceptedIssuers() {
							return null;
						}
						public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
						}
						public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
						}
					}
				};
			}


			//create a TLS SSL Context to use SSL
			context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), mgrs, null);
			this.trustAll = trustAll;

            Loggers.SECURITY.info("SSLManager instance successfully initialized.");
		} catch (Exception e) {
		    context = null;
			Loggers.SECURITY.warning(new StringBuffer().append(e.toString()).append(" JsseSSLManager14 failed to initialize").toString());
			//it's OK - SSL just doesn't work
		}
	}

    /**
	 * Open a connection to the given SSL URL
	 */
	public HttpURLConnection openConnection(java.net.URL u) throws IOException {
		return openConnection(u, null);
	}

	/**
	 * Open a connection to the given SSL URL through a proxy (null: no proxy)
	 */
	public HttpURLConnection openConnection(java.net.URL u, java.net.Proxy proxy) throws IOException {

		HttpURLConnection rc = null;
		if (null != context) {
			if ("https".equalsIgnoreCase(u.getProtocol())) {
								
				// create a second URL object, using the JDK's https
				// URLStreamHandler (if it could be created) as a parameter.
				String host = u.getHost();
				int port = u.getPort();
				String file = u.getFile();
				try {
					URL newURL = new URL("https",host, port, file, handler);
					javax.net.ssl.HttpsURLConnection connection = 
						(javax.net.ssl.HttpsURLConnection) (proxy == null ? newURL.openConnection() : newURL.openConnection(proxy));
					connection.setSSLSocketFactory(context.getSocketFactory());
					
					if (trustAll) {
						//the "TRUST" hostnameverifier - trusts everything
						javax.net.ssl.HostnameVerifier verifier = new HostnameVerifier() {
							  public boolean verify(String hostname, javax.net.ssl.SSLSession session) {
								  return true;
							  }
						};
						connection.setHostnameVerifier(verifier);
					}
					return connection;
				} catch (MalformedURLException e) {
				    Loggers.SECURITY.severe(new StringBuffer().append("Malformed URL: ").append(u).append(": ").append(e).toString());
				}
			}
		}
		return rc;
	}
	
    /**
     * Get a server socket factory
     * @return a ServerSocketFactory
     */
    public ServerSocketFactory getServerSocketFactory() {
    	return context.getServerSocketFactory();
    }

	/**
	 * Get a socket factory for general use
	 * @return a SocketFactory
	 */
	public SocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}

	//initializations
	JsseSSLManager14() {
		//check whether IBM was picked as the default TLS provider
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			String providerName = sslContext.getProvider().getName();
			if(providerName.equals("IBMJSSE")) usingIBM = true;
			else {
				// look up the https handler packaged with the JDK.
				try {
					Class handlerClass = Class.forName("sun.net.www.protocol.https.Handler");
				    handler = (URLStreamHandler)handlerClass.newInstance();
				} catch(Exception e) {
		            Loggers.SECURITY.warning("Could not create sun.net.www.protocol.https.Handler. Using default https handler to create the HttpsURLConnection instead.");
				}
			}
		}
		catch(NoSuchAlgorithmException e) {
			//TLS is unavailable; keep the defaults.
		}
	}
}
