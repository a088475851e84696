package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.ProbeHealthDataHandle;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.ProbeHealthData;
import com.melsaro.diagnostics.common.data.ProbeHealthData.ProbeKey;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.collections.ArrayListSet;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Cursor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * DrillToProfilerHelper performs all the necessary actions to drill to
 * Diagnostics Profiler.
 *
 */
public class DrillToProfilerHelper implements SolutionElement {

  private final static String MULTIPLE_PROBE_MESSAGE_KEY = "probe_information.multiple_probe_message";
  private final static String MULTIPLE_PROBE_SELECTION_MESSAGE_KEY = "probe_information.multiple_probe_selection_message";
  private final static String MULTIPLE_PROBE_SELECTION_TITLE_KEY = "probe_information.multiple_probe_selection_title";

  private final DataHandleFactory dataHandleFactory;
  // Used to keep references to probe health data listeners so that they aren't
  // garbage collected before
  // their listeners get notified of probe data.
  private final ArrayListSet probeHealthListeners;
  private final ExternalEnvironment externalEnvironment;
  private final SessionData sessionData;
  private final ErrorManager errorManager;
  private final IResourceManager resourceManager;

  public DrillToProfilerHelper(DataHandleFactory dataHandleFactory, ExternalEnvironment externalEnvironment,
      SessionData sessionData, ErrorManager errorManager, IResourceManager resourceManager) {

    this.externalEnvironment = externalEnvironment;
    this.dataHandleFactory = dataHandleFactory;
    this.sessionData = sessionData;
    this.errorManager = errorManager;
    this.resourceManager = resourceManager;
    probeHealthListeners = new ArrayListSet(1, false);
  }

  void drillToProfiler(ProbeData probeData) {
    // Request the health data for the probe.
    ProbeHealthDataHandle dataHandle = dataHandleFactory.createProbeHealthDataHandle(probeData.getName(), probeData
        .getHostName());
    DataHandleListener<ProbeHealthData> listener = createProbeHealthListener(probeData, dataHandle);
    // Store a reference in probeHealthListeners to ensure that the listener isn't
    // garbage
    // collected before the request completes.
    probeHealthListeners.add(listener);
    dataHandle.execute(listener);
  }

  /**
   * Called to connect to Diagnostics Profiler for the given probe.
   * 
   * @param probeKey
   *          the key of the probe with which to drill to Diagnostics
   *          Profiler.
   */
  private void connectToProfilerForProbe(final ProbeKey probeKey) {

    // An overriding URL takes precedence over both RHTTP and the direct applet path; only its host
    // is resolved before the connection test.
    URL overridingURL = probeKey.getOverridingURL();
    if (null != overridingURL) {
      Loggers.USER_INTERFACE.debug("Opening profiler using overriding URL: " + overridingURL);
      // First resolve the host given in the URL.
      if (null != resolve(overridingURL.getHost())) {
        if (!checkConnectionAndBrowse(overridingURL)) {
          handleUnableToConnect(overridingURL);
        }
      } else {
        handleUnableToResolveHostName(overridingURL);
      }
    } else if ("rhttp".equals(probeKey.getProtocol()) && sessionData.hasPrivileges(SessionData.SYSTEM_PRIV | SessionData.RHTTPOUT_PRIV)) {
      // Check if the user has permission to reach this probe through RHTTP
      // proxying
      URL rhttpProfilerURL = getRhttpProfilerURL(probeKey);
      // A null URL means construction already failed and an error was posted, so nothing more is
      // shown here.
      if (null != rhttpProfilerURL) {
        externalEnvironment.visitExternalURL(rhttpProfilerURL.toString());
      }
    } else {
      openProfilerApplet(probeKey);
    }

  }

  private void openProfilerApplet(ProbeKey probeKey) {
    // First construct a URL using the host name. If we can't resolve the host
    // name
    // then we fall back to using the IP address instead. However before we go
    // down that route
    // we must also ensure that the IP address doesn't resolve to a loopback
    // address.
    URL urlUsingHostName = getProfilerURL(probeKey, false);
    // Null means the URL could not be built and the error has already been posted by
    // getProfilerURL.
    if (null == urlUsingHostName) {
      return;
    }
    URL urlUsingIPAddress;
    // The host name is always tried first; the IP address is only a fallback when the host name
    // does not resolve.
    if (null != resolve(probeKey.getHost())) {
      // Host name has resolved!
      if (!checkConnectionAndBrowse(urlUsingHostName)) {
        handleUnableToConnect(urlUsingHostName);
        return;
      }
    } else if (null == probeKey.getIpAddress()) {
      handleUnableToResolveHostName(urlUsingHostName);
      return;
    } else {
      urlUsingIPAddress = getProfilerURL(probeKey, true);
      if (null == urlUsingIPAddress) {
        return;
      }
      // Attempt to resolve the IP Address
      InetAddress resolved = resolve(probeKey.getIpAddress());
      if (resolved == null) {
        postError("probe_information.unable_to_resolve_hostname_or_ip_message", ClientStringUtil
            .buildHTMLSafeString(urlUsingHostName.toString()), ClientStringUtil.buildHTMLSafeString(urlUsingIPAddress
            .toString()), probeKey.getHost(), probeKey.getIpAddress());
      } else if (resolved.isLoopbackAddress()) {
        // Can't drill down via loopback
        handleUnableToResolveHostName(urlUsingHostName);
      } else {
        Loggers.USER_INTERFACE.info("Attempting to connect to Diagnostics Profiler using " + urlUsingIPAddress);
        boolean success = checkConnectionAndBrowse(urlUsingIPAddress);
        if (!success) {
          // If the connection failed then notify the user.
          postError("probe_information.unable_to_resolve_hostname_or_connect_to_ip_message", ClientStringUtil
              .buildHTMLSafeString(urlUsingHostName.toString()), probeKey.getHost(), probeKey.getIpAddress(),
              ClientStringUtil.buildHTMLSafeString(urlUsingIPAddress.toString()));
        }
      }
    }
  }

  private URL getRhttpProfilerURL(ProbeKey probeKey) {
    // The path is built relative to the server: for probe id 7 it becomes "/rhttp/out/7/profiler"
    // on the server's protocol, host and port.
    String rhttpOut = "/rhttp/out/";
    StringBuffer pathBuf = new StringBuffer(rhttpOut);
    pathBuf.append(probeKey.getProbeId());
    pathBuf.append("/profiler");
    String path = pathBuf.toString();
    URL serverURL = externalEnvironment.getServerURL();
    try {
      return new URL(serverURL.getProtocol(), serverURL.getHost(), serverURL.getPort(), path);
    } catch (MalformedURLException e) {
      // Rebuilt by hand only for the error text, since no URL object exists; a default port shows
      // as -1 here.
      String urlString = serverURL.getProtocol() + "://" + serverURL.getHost() + ":" + serverURL.getPort() + path;
      handleMalformedURLException(e, urlString);

      return null;
    }

  }

  /**
   * With useIP true the probe's IP address replaces the host name; the path is always "/profiler".
   */
  private URL getProfilerURL(ProbeKey probeKey, boolean useIP) {
    String host;
    if (useIP) {
      host = probeKey.getIpAddress();
    } else {
      host = probeKey.getHost();
    }
    try {
      return new URL(probeKey.getProtocol(), host, probeKey.getPort(), "/profiler");
    } catch (MalformedURLException e) {
      String urlString = probeKey.getProtocol() + "://" + host + ":" + probeKey.getPort() + "/profiler";
      handleMalformedURLException(e, urlString);
      return null;
    }
  }

  /**
   * Attempts to resolve the given host name and returns the associated
   * InetAddress if successful, null otherwise.
   * 
   * @param host
   *          the host name to resolve
   * @return the InetAddress to which the host name resolves, or null if it
   *         cannot be resolved.
   */
  private InetAddress resolve(String host) {
    // Stays null when lookup fails, so callers treat null as "unresolvable" rather than catching
    // the exception.
    InetAddress address = null;
    try {
      address = InetAddress.getByName(host);
    } catch (UnknownHostException e) {
      Loggers.USER_INTERFACE.warning("Unable to resolve probe host " + host);
    }
    return address;
  }

  /**
   * Tests the connection to the given URL and browses to it if successful.
   * 
   * @param url the URL to connect to
   * @return <code>true</code> if the connection to the given URL was
   *         successful; <code>false</code> otherwise.
   */
  private boolean checkConnectionAndBrowse(URL url) {
    boolean success = false;
    setCursor(true);
    try {
      URLConnection connection = url.openConnection();
      // Caching is turned off so a stale cached response cannot make an unreachable profiler look
      // reachable.
      connection.setUseCaches(false);
      connection.connect();
      success = true;
    } catch (IOException e) {
      // @todo Should this be a warning?
      Loggers.USER_INTERFACE.warning("Unable to connect to Diagnostics Profiler at " + url);
    } finally {
      // Restored in finally so the wait cursor never sticks after a failed connection.
      setCursor(false);
    }
    // The browser is opened only after a successful connect, so the user is never sent to an
    // unreachable URL.
    if (success) {
      externalEnvironment.visitExternalURL(url.toString());
    }
    return success;
  }

  /**
   * Cursor changes go through the Swing thread because this may be called from a data-handle
   * callback thread.
   */
  private void setCursor(final boolean waiting) {
    SwingThreader.callInSwingThread(new SwingRunnable() {
      protected void doSwingWork() {
        Cursor cursor;
        if (waiting) {
          cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        } else {
          cursor = Cursor.getDefaultCursor();
        }
        externalEnvironment.getFrame().setCursor(cursor);
      }
    });
  }

  private DataHandleListener<ProbeHealthData> createProbeHealthListener(final ProbeData probeData,
      final ProbeHealthDataHandle dataHandle) {
    DataHandleListener<ProbeHealthData> listener = new DataHandleListener.Adapter<ProbeHealthData>() {
      public void dataChanged(ProbeHealthData probeHealthData, final Exception error) {

        // Whether or not the connection succeeds still need to remove this
        // object from the list of
        // aware listeners.
        probeHealthListeners.remove(this);
        if (null != error) {
          // Errors from the request are not reported here; the drill simply stops.
          return;
        }
        // If no probe information was found then post an error via the error
        // manager, otherwise attempt to open a browser.
        if (probeHealthData.isEmpty()) {
          Loggers.USER_INTERFACE.severe("Could not find a probe named \"" + probeData.getName() + "\" on "
              + probeData.getHostName() + " connected to " + probeData.getDistributedSource() + " for "
              + probeData.getType() + " using the following query: \"" + dataHandle.getQuery() + "\"");
          // The message points the user at the registrar health page of the data source that was
          // queried.
          postError("probe_information.no_probes_found_message", "http://" + dataHandle.getDataSourceLocation() + "/"
              + "registrar" + "/health");
        } else {
          // If several probes were returned, let the user pick one in a
          // dialog box.
          ProbeKey probeKey = getProbeKey(probeHealthData);
          if (probeKey != null) {
            connectToProfilerForProbe(probeKey);
          }
        }
      }
    };

    return listener;
  }

  private ProbeKey getProbeKey(ProbeHealthData probeHealthData) {
    Set<ProbeKey> probeKeys = probeHealthData.getProbeKeys();
    // An empty set is not expected here because the caller only calls this when the health data is
    // non-empty.
    if (probeKeys.size() == 1) {

      // Only one probe found, so send the user directly to the profiler URL
      // registered for the probe.
      return probeKeys.iterator().next();

    } else {

      // Multiple probes found
      class Option {

        private ProbeKey probeKey;

        public Option(ProbeKey probeKey) {
          this.probeKey = probeKey;
        }

        public ProbeKey getProbeKey() {
          return probeKey;
        }

        /**
         * The dialog shows each choice by its toString, so the label comes from this formatted
         * name, host and port.
         */
        public String toString() {
          return resourceManager.getFormattedString(MULTIPLE_PROBE_SELECTION_MESSAGE_KEY, new String[] {
              probeKey.getName(), probeKey.getHost(), Integer.toString(probeKey.getPort()) });
        }
      }

      Option[] options = new Option[probeKeys.size()];
      int index = 0;
      for (Iterator<ProbeKey> probeKeyIterator = probeKeys.iterator(); probeKeyIterator.hasNext();) {
        ProbeKey probeKey = probeKeyIterator.next();
        options[index++] = new Option(probeKey);
      }

      // Returns null when the user cancels, which the caller treats as "do nothing".
      Option selectedOption = (Option) JOptionPane.showInputDialog(externalEnvironment.getFrame(), resourceManager
          .getString(MULTIPLE_PROBE_MESSAGE_KEY), resourceManager.getString(MULTIPLE_PROBE_SELECTION_TITLE_KEY),
          JOptionPane.QUESTION_MESSAGE, Icons.DIAGNOSTICS_ICON_SMALL, options, options[0]);
      return selectedOption == null ? null : selectedOption.getProbeKey();
    }
  }

  /**
   * Called to handle when a connection to the profiler cannot be made.
   * 
   * @param url the URL to which a connection could not be made.
   */
  private void handleUnableToConnect(URL url) {
    postError("probe_information.unable_to_connect_message", url.getHost(), ClientStringUtil.buildHTMLSafeString(url
        .toString()));
  }

  /**
   * Called to handle when a host name cannot be resolved to an IP address.
   * 
   * @param diaProfURLUsingHostName the URL using the host name from which the
   * URL could not be resolved.
   */
  private void handleUnableToResolveHostName(URL diaProfURLUsingHostName) {
    // The HTML-safe form is used for the URL because the error text is rendered as HTML.
    postError("probe_information.unable_to_resolve_hostname_message", ClientStringUtil.buildHTMLSafeString(diaProfURLUsingHostName
        .toString()), diaProfURLUsingHostName.getHost());
  }

  private void handleMalformedURLException(MalformedURLException e, String urlString) {
    Loggers.USER_INTERFACE.severe("Failed to construct RHTTP URL for Diagnostics Profiler at " + urlString, e);
    postError("probe_information.unable_to_construct_url_message", ClientStringUtil.buildHTMLSafeString(urlString));
  }

  /**
   * Params fill the placeholders of the resource string in order, so each call must pass them in
   * the order its key expects.
   */
  private void postError(String resourceKey, String... params) {
    String errorMessage = resourceManager.getFormattedString(resourceKey, params);
    errorManager.postError(errorMessage);
  }

}
