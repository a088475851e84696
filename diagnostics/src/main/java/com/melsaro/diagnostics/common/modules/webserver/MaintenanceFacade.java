/*
 * Serves the "maintenance" component page, an HTML table of the loader's web modules that have a
 * description, each linked to its own path. The single handler first refuses non-local callers
 * with 401 unless remote.access.enabled is true. It then lists only customer-facing modules unless
 * the showAdvancedOptions parameter is true. initialize reads the remote-access flag and
 * propertiesChanged refreshes it through the dynamic-properties listener. The page requires
 * authentication at CHANGE_PRIV.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class MaintenanceFacade  extends AbstractWebServerModule implements DynamicPropertiesUtil.Listener {

    /**
     * Widths for the name and description columns, passed to HtmlHelper.addRow with every row.
     */
    private static final String[] COLUMN_WIDTHS = { "10%", "90%" };

    private static final boolean[] WRAP_SECOND_COLUMN = { true, false };

    private static final String COMPONENT = "maintenance";


    /**
     * Request parameter that the page's own toggle link flips between true and false.
     */
    private static final String SHOW_ADVANCED = "showAdvancedOptions";
    private static final String TRUE = "true";


    /**
     * Written by initialize and propertiesChanged, and read by the handler on every request.
     */
    private boolean remoteAccess = false;
    private String allowedIpNameOnSaas = null;

    public void initialize(IModule module) {
        super.initialize(module);
        PropertiesUtil properties = module.getModuleProperties();

        // Defaults to false, so only local callers are served unless the property says otherwise.
        remoteAccess = properties.getProperty("remote.access.enabled", false);

        //add the listener to dynamic properties util to get notified of property changes
        ((DynamicPropertiesUtil)properties).addListener(this, 30);

    }

    public String getComponentName() {
        return COMPONENT;
    }

    protected Map getHandlers() {
        HashMap<String, AbstractHandler> handlers = new HashMap<String, AbstractHandler>();
        // One handler at the component root answers every path under it.
        handlers.put("/", new MaintenanceHandler());
        return handlers;
    }


    /**
     * A scan alone changes nothing here; only propertiesChanged updates state.
     */
    public void propertiesScanned(DynamicPropertiesUtil args) {}

    public void propertiesChanged(DynamicPropertiesUtil prop) {
        // Lets remote access be switched on or off without a restart.
        remoteAccess = prop.getProperty("remote.access.enabled", false);
    }


    private class MaintenanceHandler extends AbstractHandler {

        public void handle(String pathInContext, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {

            StringBuffer html = new StringBuffer();
            // The request's language selects the resource bundle for every label on the page.
            String language = getDefaultLanguageFromRequest(request);
            IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);

            // remoteAddr is an IP literal, so getByName parses it without a name lookup. With
            // remoteAccess true, the address check is skipped.
            if( ! remoteAccess && ! isLocalAddress(InetAddress.getByName(request.getRemoteAddr())) ){
                html.append(HtmlHelper.startHtml(request, true));
                html.append("<h2>HTTP ERROR: 401</h2><p>Unauthorized. Reason:<pre>No remote access allowed</pre></p>");
                html.append(HtmlHelper.endHtmlNoDetails());
                // Sends the 401 page and returns before any table is built.
                sendHTMLResponse(401, html.toString(), request, httpServletResponse, true);
                return;
            }

            try {

                // Maintenance table column headers
                String componentTableHeader = resourceManager.getString("maintenance.table.header");
                String[] componentTableColumnHeaders = new String[] {
                        resourceManager.getString("maintenance.table.component.name.header"),
                        resourceManager.getString("maintenance.table.component.description.header") };


                html.append(HtmlHelper.startHtml(request, true));

                // Components table
                html.append(HtmlHelper.startTablePane(componentTableHeader, componentTableColumnHeaders));
                // Only the exact value "true" turns on advanced options; a missing or other value
                // gives false.
                boolean showAdvancedOptions = TRUE.equals(request.getParameter(SHOW_ADVANCED));
                appendComponents(html, language, showAdvancedOptions);
                html.append(HtmlHelper.endTablePane());


                // Points at the opposite setting: a page shown with false links to
                // ?showAdvancedOptions=true.
                html.append("<P><br><div align='right'>(<a href='?"+SHOW_ADVANCED+"="+(!showAdvancedOptions)+"'>");
                // Chooses the key ending in _true or _false, so the link text follows the current
                // mode.
                html.append(resourceManager.getString("maintenance.table.toggle_advanced_"+showAdvancedOptions));
                html.append("</a>)</div>");

                html.append(HtmlHelper.endHtml(resourceManager.getLocale()));
                sendHTMLResponse(200, html.toString(), request, httpServletResponse, true);

            } catch (RuntimeException re) {
                // The error is only logged, and no response body is written.
                LoggerManager.getLogger("MaintenanceHandler").severe("error generating maintenance page", re);
            }

        }


        /**
         * Adds a row for a module only if its trimmed description is non-empty, its component
         * context is non-null, and either advanced options are on or the module is
         * customer-facing.
         */
        private void appendComponents(StringBuffer html, String languages, boolean showAdvancedOptions) {

            Iterator modules = getModuleLoader().getComponentInstancesOfType(AbstractWebServerModule.class).iterator();

            while (modules.hasNext()) {
                // Get the WebServerModule
                AbstractWebServerModule module = (AbstractWebServerModule) modules.next();



                // Build a row, excluding modules that don't have a description
                String description = module.getComponentDescription(languages);
                if (null == description) {
                    // A null description is treated as empty, so that module gets no row.
                    description = "";
                }
                description = description.trim();
                if (description.length() > 0 && null != module.getComponentContext() &&
                        (showAdvancedOptions || module.isCustomerFacing()) ) {
                    String[] row = new String[] { getComponentLink(module), description };
                    html.append(HtmlHelper.addRow(row, COLUMN_WIDTHS, null, WRAP_SECOND_COLUMN));
                }
            }
        }


        /**
         * Treats the wildcard address, loopback addresses, and any address bound to one of this
         * host's interfaces as local.
         */
        private boolean isLocalAddress(InetAddress addr) {
            // Check if the address is a valid special local or loop back
            if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
                return true;

            // Check if the address is defined on any interface
            try {
                // getByInetAddress returns null when no local interface has the address, which
                // makes it non-local.
                return NetworkInterface.getByInetAddress(addr) != null;
            } catch (SocketException e) {
                return false;
            }
        }

        private boolean isIpMaintenanceAuthorized(InetAddress addr,  Request request) {

            if (allowedIpNameOnSaas == null || allowedIpNameOnSaas.isEmpty())
                return true;
            // Check if the address is a valid special local or loop back
            if (request.getRemoteAddr().compareToIgnoreCase(allowedIpNameOnSaas) == 0  || addr.isAnyLocalAddress() || addr.isLoopbackAddress())
                return true;

            return false;
        }

        private String getComponentLink(AbstractWebServerModule component) {
            // Relative to the maintenance page, so the link resolves to the sibling path of the
            // module's own component.
            return "<a href=\"../"+component.getComponentName()+"/\">"+ component.getComponentName() + "</a>" ;
        }

        private String getComponentLink(String componentName) {
            return "<a href=\"../"+componentName+"/\">"+ componentName + "</a>" ;
        }

        private String getComponentLink(String url, String componentLink) {
            return "<a href=\"../"+componentLink+"/\">"+ url + "</a>" ;
        }

    }


    /**
     * Returns the privilege level that authenticated users need for this page, SessionData.CHANGE_PRIV.
     */
    protected int requiredPrivileges() {
        return SessionData.CHANGE_PRIV;
    }

    /**
     * Combined with requiredPrivileges, so only authenticated users at CHANGE_PRIV reach the page.
     */
    protected boolean requiresAuthentication() {
        return true;
    }

}
