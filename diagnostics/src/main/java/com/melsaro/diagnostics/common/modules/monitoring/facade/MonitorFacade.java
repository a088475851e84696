/*
 * Serves the monitor module's web pages under the component prefix /monitor: a menu, every metric
 * grouped by provider, a provider picker with per-provider tables, and an XML dump. getHandlers
 * registers a single MonitorHandler for all routed paths. Its handle method picks the page by
 * exact target match, and each page builder walks the IMonitor from getMonitor through
 * forEachProvider and forEachMetric into one string. handle then sends that string as HTML or XML.
 * Metric values in HTML tables go through one shared static NumberFormat capped at four fraction
 * digits, and every page needs an authenticated session holding the change privilege.
 */
package com.melsaro.diagnostics.common.modules.monitoring.facade;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProcedure;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitorMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IProviderProcedure;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Presenter that exposes the monitor module's functionality. Provides UI-based and XML-based output.
 */
public class MonitorFacade extends AbstractWebServerModule {

    /**
     * Paths are relative to the component prefix; handle prepends /monitor, so
     * VIEW_METRICS_XML_PATH answers /monitor/metrics.
     */
    private static final String ROOT_PATH;
    private static final String VIEW_ALL_METRICS_PATH;
    private static final String VIEW_METRICS_XML_PATH;
    private static final String VIEW_METRICS_IE_PATH;
    private static final String VIEW_METRICS_BY_PROVIDER_PATH;
    
    /**
     * One instance is shared by every page and thread, and NumberFormat is not thread-safe, so it
     * is only used inside the synchronized buildMetricTableRow.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
    
    static {
        ROOT_PATH = "/";
        VIEW_ALL_METRICS_PATH = "/viewAllMetrics";
        VIEW_METRICS_XML_PATH = "/metrics";
        VIEW_METRICS_IE_PATH = "/monitor.htm";
        VIEW_METRICS_BY_PROVIDER_PATH = "/viewMetricsByProvider";
    }

    public MonitorFacade() {
        // Runs on each construction, but because the format is static every instance sets the same
        // four-digit limit on the same object.
        NUMBER_FORMAT.setMaximumFractionDigits(4);
    }

    public String getComponentName() {
        return "monitor";
    }
    
    public String getComponentDescription(String language) {
        IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);
        return resourceManager.getString("monitor.description");
    }
    
    public boolean isCustomerFacing() {
        return false;
    }
    
    /**
     * Returns null when the loader has no install directory; otherwise an install directory of
     * /opt/app gives /opt/app/html/monitor.
     */
    protected String getResourcePath() {
        String result = null;
        File installDir = getModuleLoader().getInstallDir();
        if (null != installDir) {
            result = installDir.getPath() + "/html/monitor";
        }
        return result;
    }

    
    /**
     * Static and synchronized on the class because NUMBER_FORMAT is shared. With an English
     * locale, a value of 3.14159265 shows as 3.1416. The four cells get fixed widths that add up
     * to 100%.
     */
    private static synchronized String buildMetricTableRow(IMonitorMetric metric) {
        Object[] data = {NUMBER_FORMAT.format(metric.getValue()), metric.getName(), metric.getType(), metric.getDescription()};
        String[] widths = {"10%", "30%", "20%", "40%"};
        String[] alignments = {"right", "left", "left", "left"};
        return HtmlHelper.addRow(data, widths, alignments, null);
    }
    
    /**
     * Column headers come from the resource manager. One row per metric of the given provider
     * follows, in the monitor's iteration order, between HtmlHelper's table start and end.
     */
    public static String buildMetricSetTable(final IMonitor monitor, final IMetricProvider provider, final IResourceManager resourceManager) {
        String[] columnHeaders = { resourceManager.getString("metric_table.value.title"), resourceManager.getString("metric_table.name.title"), resourceManager.getString("metric_table.type.title"), resourceManager.getString("metric_table.description.title")};
        final StringBuffer output = new StringBuffer(HtmlHelper.startTable(columnHeaders));
        monitor.forEachMetric(provider, new IMetricProcedure() {
            public boolean apply(IMonitorMetric metric) {
                output.append(buildMetricTableRow(metric));
                return true;
            }
        });
        output.append(HtmlHelper.endTable());
        return output.toString();
    }

    /**
     * Renders a heading and a metric table for each provider in turn, separated by blank lines;
     * with no providers the result is an empty string.
     */
    private String buildAllMetricsOutput(final IMonitor monitor, final IResourceManager resourceManager) {
        final StringBuffer output = new StringBuffer();
        monitor.forEachProvider(new IProviderProcedure() {
            public boolean apply(final IMetricProvider provider) {
                output.append("<H2>");
                output.append(resourceManager.getFormattedString("monitor.metrics_for_provider.title", new String[] {provider.getMetricProviderName()}));
                output.append("</H2>");
                output.append(buildMetricSetTable(monitor, provider, resourceManager));
                output.append("<br><br>");
                return true;
            }
        });
        return output.toString();
    }
    
    private IMonitor getMonitor() {
        ModuleLoader loader = getModuleLoader();
        // Looks the monitor up from the module loader on every call instead of caching it; the
        // cast relies on the registered component implementing IMonitor.
        return (IMonitor) loader.getComponentInstanceOfType(IMonitor.class);
    }
    
    protected Map getHandlers() {
        // All routed paths share one MonitorHandler instance, which tells them apart by the full
        // target.
        Map<String, Handler> handlers = new HashMap<String, Handler>();
        MonitorHandler monitorHandler = new MonitorHandler();
        handlers.put(ROOT_PATH, monitorHandler);
        handlers.put(VIEW_ALL_METRICS_PATH, monitorHandler);
        handlers.put(VIEW_METRICS_XML_PATH, monitorHandler);
        handlers.put(VIEW_METRICS_BY_PROVIDER_PATH, monitorHandler);
        return handlers;
    }

    private class MonitorHandler extends AbstractHandler {
        
        /**
         * Targets are matched exactly against the component prefix, so /monitor/metrics selects
         * the XML page. An unmatched target leaves output null, so the request is not marked
         * handled. Any error is printed and also leaves the request unhandled.
         */
        public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response) throws IOException, ServletException {
            try {
                String language = getDefaultLanguageFromRequest(request);
                IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);
                    
                boolean xmlOutput = false;
                String output = null;
                if (target.equals("/" + getComponentName() + ROOT_PATH)) {
                    output = handleRoot(request.getQueryString(), request, response, resourceManager);
                } else if (target.equals("/" + getComponentName() + VIEW_ALL_METRICS_PATH)) {
                    output = handleViewAllMetrics(request.getQueryString(), request, response, resourceManager);
                } else if (target.equals("/" + getComponentName() + VIEW_METRICS_XML_PATH)) {
                    output = handleViewMetricsXml(request.getQueryString(), request, response);
                    xmlOutput = true;
                } else if (target.equals("/" + getComponentName() + VIEW_METRICS_BY_PROVIDER_PATH)) {
                    output = handleViewMetricsByProvider(request.getQueryString(), request, response, resourceManager);
                }
                if (output != null) {
                    if (xmlOutput) {
                        sendXMLResponse(output, request, response);
                    } else {
                        sendHTMLResponse(output, request, response);
                    }
                    // The request is marked handled only after a page has been sent, which stops
                    // Jetty from passing it to later handlers.
                    request.setHandled(true);
                }
            } catch (Throwable uhOh) {
                uhOh.printStackTrace();
            }
        }        
    }
    
    private String handleRoot(String pathParams, Request request, HttpServletResponse response, IResourceManager resourceManager) throws IOException {
        // Builds the menu page. Links are relative (../monitor/...), so they resolve from any page
        // under the component, and the IE and XML links appear only in development builds.
        StringBuilder output = new StringBuilder(HtmlHelper.startHtml(request));
        String tableHeader = resourceManager.getString("monitor.title");
        String[] headers = { resourceManager.getString("monitor.types.title")};
        output.append(HtmlHelper.startTablePane(tableHeader, headers));
        Object[] rowData = {"<a href=\"../" + getComponentName() + VIEW_ALL_METRICS_PATH + "\">" + resourceManager.getString("monitor.view_all_metrics.title") + "</a><br>"};
        output.append(HtmlHelper.addRow(rowData));
        rowData = new Object[] {"<a href=\"../" + getComponentName() + VIEW_METRICS_BY_PROVIDER_PATH + "\">" + resourceManager.getString("monitor.view_metrics_by_provider.title") + "</a><br>"};
        output.append(HtmlHelper.addRow(rowData));
        if (Version.isDevelopmentVersion()) {
            rowData = new Object[] {"<a href=\"../" + getComponentName() + VIEW_METRICS_IE_PATH + "\">" + resourceManager.getString("monitor.view_metrics_ie.title") + "</a><br>"};
            output.append(HtmlHelper.addRow(rowData));
            rowData = new Object[] {"<a href=\"../" + getComponentName() + VIEW_METRICS_XML_PATH + "\">" + resourceManager.getString("monitor.view_metrics_xml.title") + "</a><br>"};
            output.append(HtmlHelper.addRow(rowData));
        }
        output.append(HtmlHelper.endTablePane());
        output.append(HtmlHelper.endHtml(resourceManager.getLocale()));
        return output.toString();
    }
    

    private String handleViewAllMetrics(String pathParams, Request request, HttpServletResponse response, IResourceManager resourceManager) throws IOException {
        // Wraps buildAllMetricsOutput in the standard page frame with a level-one heading and
        // blank lines.
        StringBuilder output = new StringBuilder(HtmlHelper.startHtml(request));
        output.append("<H1>");
        output.append(resourceManager.getString("monitor.current_metrics.title"));
        output.append("</H1>");
        output.append("<br><br>");
        output.append(buildAllMetricsOutput(getMonitor(), resourceManager));
        output.append(HtmlHelper.endHtml(resourceManager.getLocale()));
        return output.toString();
    }

    private String handleViewMetricsXml(String pathParams, Request request, HttpServletResponse response) throws IOException {
        // Builds the whole document as one string rather than streaming it; the stylesheet
        // instruction points browsers at metrics.xsl relative to this URL.
        StringBuilder output = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        output.append('\n');
        output.append("<?xml-stylesheet type=\"text/xsl\" href=\"metrics.xsl\" ?>\n");
        output.append("<metrics>\n");
        // getMonitor is called again inside each provider visit, so every lookup goes back through
        // the module loader.
        getMonitor().forEachProvider(new IProviderProcedure() {
            public boolean apply(IMetricProvider provider) {
                String tagName = provider.getMetricProviderName();
                output.append("\t<provider name=\"" + tagName + "\">\n");
                getMonitor().forEachMetric(provider, new IMetricProcedure(){
                    public boolean apply(IMonitorMetric metric) {
                        // Unlike the HTML tables, values are written with their plain toString
                        // form and no number formatting, and each metric also carries its
                        // description.
                        output.append("\t\t<metric name=\"" + metric.getName() + "\" type=\"" + metric.getType() + "\" value=\"" + metric.getValue() + "\" description=\"" + metric.getDescription() + "\"/>\n");
                        return true;
                    }
                });
                output.append("\t</provider>\n");
                return true;
            }
        });
        output.append("</metrics>\n");
        return output.toString();
    }
    
    private String handleViewMetricsByProvider(String pathParams, Request request, HttpServletResponse response, final IResourceManager resourceManager) throws IOException {
        // A final StringBuffer is used because the anonymous provider procedure appends to it, and
        // Java only lets inner classes capture effectively final locals.
        final StringBuffer output = new StringBuffer(HtmlHelper.startHtml(request));
        output.append("<H2>");
        output.append(resourceManager.getString("monitor.choose_providers.title"));
        output.append("</H2><br>");
        output.append("<form action=\"../");
        output.append(getComponentName());
        output.append(VIEW_METRICS_BY_PROVIDER_PATH);
        output.append("\" action=\"post\">");
        final List<String> selectedProvidersNames;
        // Selected names come from repeated provider parameters, so ?provider=a&provider=b gives
        // [a, b]; with none the list is empty and only the picker is shown.
        String[] selectedProvidersNamesA = request.getParameterValues("provider");
        if (null != selectedProvidersNamesA) {
            selectedProvidersNames = Arrays.asList(selectedProvidersNamesA);
        } else {
            selectedProvidersNames = new ArrayList<String>();
        }
        final IMonitor monitor = getMonitor();
        // Filled during the picker pass so the later loop can map each selected name back to its
        // provider without walking the monitor again.
        final Map<String, IMetricProvider> allProviders = new HashMap<String, IMetricProvider>();
        monitor.forEachProvider(new IProviderProcedure(){
            public boolean apply(IMetricProvider provider) {
                String providerName = provider.getMetricProviderName();
                allProviders.put(providerName, provider);
                output.append("<input type=checkbox name=\"provider\" value=\"");
                output.append(providerName);
                // Re-checks the boxes for names that were submitted, so the form keeps the
                // previous choice after each submit.
                if ((null != selectedProvidersNames) && selectedProvidersNames.contains(providerName)) {
                    output.append("\" CHECKED>");
                } else {
                    output.append("\">");
                }
                output.append(providerName);
                output.append("<br>");
                return true;
            }
        });
        output.append("<br><input type=submit value=\"");
        output.append(resourceManager.getString("submit.text"));
        output.append("\"><br><br>");
        // Output the selected metric tables
        if (null != selectedProvidersNames) {
            // Tables follow the order of the submitted names, not the monitor's order, and a name
            // sent twice is shown twice.
            for (String selectedProviderName : selectedProvidersNames) {
                IMetricProvider provider = allProviders.get(selectedProviderName);
                if (provider != null) {
                    output.append("<H2>");
                    output.append(resourceManager.getFormattedString("monitor.metrics_for_provider.title", new String[] {selectedProviderName}));
                    output.append("</H2><br>");
                    // The not-found message is added only when the table text adds nothing to the
                    // buffer.
                    int l = output.length();
                    output.append(buildMetricSetTable(monitor, provider, resourceManager));
                    if (output.length() == l) {
                        output.append("<P>");
                        output.append(resourceManager.getString("monitor.metrics_not_found.text"));
                    }
                } else {
                    output.append("<H2>");
                    // The unknown name came from the request, so it is escaped before going into
                    // the page.
                    output.append(resourceManager.getFormattedString("monitor.error.unknown_provider", new String[] {escapeHtml(selectedProviderName)}));
                    output.append("</H2>");
                }
                output.append("<br><br>");
            }
        }
        output.append("<br><br>");
        output.append(HtmlHelper.endHtml(resourceManager.getLocale()));
        return output.toString();
    }
    
    /**
     * Replaces the five HTML-special characters with entities, so a<"b" becomes
     * a&lt;&quot;b&quot;; all other characters pass through unchanged.
     */
    private static String escapeHtml(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Viewing any monitor page needs the change privilege, not just a login.
     */
    protected int requiredPrivileges() {
        return SessionData.CHANGE_PRIV;
    }
    
    protected boolean requiresAuthentication() {
        return true;
    }
}
