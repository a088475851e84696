/*
 * Mutable value object with public fields for host, port, credentials, data path and a flag,
 * compared and hashed by value. getDataLocation builds an HTTP URL with path /profiler from host
 * and port and asks DataSourceManager for a blob location at it. The credentials reach that URL in
 * one of two ways. If the static block could open URL's userInfo field, it is written
 * reflectively; otherwise the URL is rebuilt through URI.
 */
package com.melsaro.diagnostics.client.solution;

import com.melsaro.diagnostics.client.datasource.DataLocation;
import com.melsaro.diagnostics.client.datasource.DataSourceManager;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class ConnectionSettings implements Cloneable {

    public static final String DEFAULT_HOST = "localhost";
    public static final String DEFAULT_USERNAME = "admin";
    public static final String DEFAULT_PASSWORD = "admin";

    /**
     * Copied into settingsRevision of each new instance and compared by equals, so instances with
     * different revisions never compare equal.
     */
    public static final int REVISION = 1;

    public int settingsRevision = REVISION;
    public String probeHost = DEFAULT_HOST;
    public int probePort = 35000;
    public String user = DEFAULT_USERNAME;
    public String password = DEFAULT_PASSWORD;
    public String dataPath = "";
    public boolean someBoolean = true;

    /**
     * Reflective access to the private userInfo field of {@link URL}, used to put
     * the credentials into the data location URL. Null when the field is not available.
     */
    static Field userInfo = null;

    static {
        // On newer Java runtimes setAccessible throws an unchecked exception; the field is then not
        // used.
        try {
            userInfo = URL.class.getDeclaredField("userInfo");
            userInfo.setAccessible(true);
        } catch (Exception e) {
            userInfo = null;
        }
    }

    /**
     * Compares all seven fields; the four string fields must be non-null, or this throws
     * NullPointerException.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnectionSettings)) {
            return false;
        }

        final ConnectionSettings connectionSettings = (ConnectionSettings) o;

        if (someBoolean != connectionSettings.someBoolean) {
            return false;
        }
        if (settingsRevision != connectionSettings.settingsRevision) {
            return false;
        }
        if (probePort != connectionSettings.probePort) {
            return false;
        }
        if (!probeHost.equals(connectionSettings.probeHost)) {
            return false;
        }
        if (!user.equals(connectionSettings.user)) {
            return false;
        }
        if (!password.equals(connectionSettings.password)) {
            return false;
        }
        if (!dataPath.equals(connectionSettings.dataPath)) {
            return false;
        }

        return true;
    }

    /**
     * Uses only fields that equals also compares, leaving out user and password, so equal objects
     * always get equal hash codes.
     */
    public int hashCode() {
        int result;
        result = settingsRevision;
        result = 29 * result + (someBoolean ? 1 : 0);
        result = 29 * result + probeHost.hashCode();
        result = 29 * result + probePort;
        result = 29 * result + dataPath.hashCode();
        return result;
    }

    /**
     * Shallow copy; every field is a primitive or an immutable String, so changing the copy never
     * affects the original.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public DataLocation getDataLocation() {
        try {
            // Example: host localhost and port 35000 give an http URL for localhost, port 35000,
            // path /profiler.
            URL url = new URL("http", probeHost, probePort, "/profiler");
            if(null != userInfo) {
                try {
                    // Writes user and password joined by a colon, unencoded, as the URL's user
                    // info.
                    userInfo.set(url, new StringBuffer().append(user).append(":").append(password).toString());
                } catch (IllegalAccessException e) {
                    // ignored; the URL is used without credentials
                }
            } else {
                // The credentials go into the URL's userInfo, percent-encoded by URI.
                url = new URI(url.getProtocol(), user + ":" + password, url.getHost(), url.getPort(), url.getPath(), null, null).toURL();
            }
            // When the URL or URI cannot be built, the stack trace is printed and null is returned
            // instead.
            return DataSourceManager.getHttpBlobLocation(url);
        } catch (MalformedURLException | URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }
}
