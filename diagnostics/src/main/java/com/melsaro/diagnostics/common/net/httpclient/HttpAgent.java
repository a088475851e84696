/*
 * Creates HTTP GET and POST requests and queues them on a connection that is shared per host and
 * port. get and post reject non-http URLs, join path and query, look up or create the
 * HttpConnection in connectionCache, build the request with this agent and the connection, enqueue
 * it, and return the request without waiting for it. Agent-wide headers and cookies are kept in
 * maps that appendHeaders writes into request header text. A lazily created default agent serves
 * HttpClient's static calls.
 */
package com.melsaro.diagnostics.common.net.httpclient;

import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.CIHashMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpAgent {

  /**
   * Created on first use inside the synchronized getter, so all callers share one instance.
   */
  private static HttpAgent defaultAgent;

  public static synchronized HttpAgent getDefaultAgent() {
    if (defaultAgent == null) {
      defaultAgent = new HttpAgent();
    }
    return defaultAgent;
  }

  private HttpConnection getConnection(String host, int port) throws IOException {
    HttpConnection connection = null;
    String hostPort = new StringBuffer().append(host).append(":").append(port).toString();
    // Locking the cache makes concurrent callers for the same host and port receive the same
    // connection.
    synchronized (connectionCache) {
      connection = connectionCache.get(hostPort);
      if (connection == null) {
        connection = new HttpConnection(host, port);
        connectionCache.put(hostPort, connection);
      }
    }
    return connection;
  }

  /**
   * Writes each header as "Name: value\r\n" and then each cookie on its own "Cookie:
   * name=value\r\n" line, holding each map's lock while iterating so addHeader or addCookie cannot
   * change it mid-iteration.
   */
  protected void appendHeaders(PrintWriter writer) {
    synchronized (headers) {
      Iterator iter = headers.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();

        String key = (String) entry.getKey();
        String value = (String) entry.getValue();

        writer.print(key);
        writer.print(": ");
        writer.print(value);
        writer.print("\r\n");
      }
    }

    synchronized (cookies) {
      Iterator iter = cookies.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();

        String key = (String) entry.getKey();
        String value = (String) entry.getValue();

        writer.print("Cookie: ");
        writer.print(key);
        writer.print("=");
        writer.print(value);
        writer.print("\r\n");
      }
    }
  }

  private Map cookies = null;
  /**
   * Returns the live map rather than a copy; callers changing it should lock it as addCookie does.
   */
  public Map getCookies() { return cookies; }
  public void addCookie(String name, String value) {
    synchronized (cookies) {
      cookies.put(name, value);
    }
  }

  private Map headers = null;
  public Map getHeaders() { return headers; }
  public void addHeader(String name, String value) {
    synchronized (headers) {
      headers.put(name, value);
    }
  }

  /**
   * Default of 60000 ms applies to the no-argument constructor; the properties constructor falls
   * back to 30000 instead.
   */
  private long requestTimeout = 60000;
  public void setRequestTimeout(long millis) { requestTimeout = millis; }
  public long getRequestTimeout() { return requestTimeout; }

  public HttpRequest get(URL url) throws java.net.MalformedURLException, IOException {
    checkSupportedProtocols(url);

    String pathPlusQuery = getPathPlusQuery(url);

    HttpConnection connection = getConnection(url.getHost(), url.getPort());
    HttpRequest request = new HttpGetRequest(this, connection, pathPlusQuery);
    connection.enqueueRequest(request);
    return request;
  }

  private static String getPathPlusQuery(URL url) {
    String ret = url.getPath();
    // getQuery() is null when the URL has no query; otherwise, e.g. path "/a" and query "x=1" give
    // "/a?x=1".
    if (url.getQuery() != null) {
      ret = new StringBuffer().append(ret).append("?").append(url.getQuery()).toString();
    }
    return ret;
  }

  public HttpRequest post(URL url, String contentType, byte[] requestBody) throws MalformedURLException, IOException {
    // A null body is sent as offset 0, length 0.
    return post(url,  contentType, requestBody, 0, requestBody != null ? requestBody.length : 0);
  }

  public HttpRequest post(URL url, String contentType, byte[] requestBody, int offset, int length) throws java.net.MalformedURLException, IOException {
    checkSupportedProtocols(url);

    String pathPlusQuery = getPathPlusQuery(url);
    HttpConnection connection = getConnection(url.getHost(), url.getPort());
    HttpRequest request = new HttpPostRequest(this, connection, pathPlusQuery, contentType, requestBody, offset, length);
    connection.enqueueRequest(request);
    return request;
  }

  private void checkSupportedProtocols(URL url) throws MalformedURLException {
    String protocol = url.getProtocol();
    // The comparison ignores case, so "http" and "HTTP" pass while "https" and every other scheme
    // are rejected.
    if (!"HTTP".equalsIgnoreCase(protocol)) {
      throw new MalformedURLException("http is the only supported protocol");
    }
  }

  public HttpAgent() {
    cookies = new CIHashMap();
    headers = new CIHashMap();
  }

  public HttpAgent(PropertiesUtil props) {
    this();
    // Falls back to 30000 when the property is not set.
    requestTimeout = props.getTimeDurationProperty("httpclient.request.timeout", 30000);
  }

  /**
   * Nothing in this class removes entries, so each host and port keeps its connection for the
   * agent's lifetime.
   */
  private final Map<String, HttpConnection> connectionCache = new HashMap<String, HttpConnection>();

}
