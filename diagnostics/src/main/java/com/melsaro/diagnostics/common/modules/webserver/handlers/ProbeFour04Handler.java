/*
 * Builds a not-found page listing the web server components and sends it with status 404. handle
 * picks the resource bundle for the request's language and writes an HTML table with localized
 * headers. appendComponents adds one row for each AbstractWebServerModule in the loader that has a
 * non-blank description and a component context. A runtime failure while building or sending is
 * logged and not propagated.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.SynchronizedPicoContainer;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ProbeFour04Handler extends AbstractHandler {

    /**
     * Link column gets 10% and description 90%; the wrap flags hold one value per column and are
     * passed to addRow as given.
     */
    private static String[] COLUMN_WIDTHS = {"10%", "90%"};
    private static boolean[] WRAP_SECOND_COLUMN = {true, false};
    private final ModuleLoader moduleLoader;
    /**
     * Both Class objects are resolved by name on first use and cached in these static fields.
     */
    private static Class resourceManagerKeyClass;
    private static Class abstractWebServerModuleClass; 

    public void handle(String pathInContext, Request httpRequest, HttpServletRequest httpServletRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
        Loggers.WEBSERVER.debug(new StringBuffer("returning 404 for : ").append(httpRequest).toString());
        try {
            StringBuffer html = new StringBuffer();
            // The Accept-Language header decides which localized strings fill the table headers
            // and descriptions.
            String language = AbstractWebServerModule.getDefaultLanguageFromRequest(httpRequest);
            IResourceManager resourceManager = ResourceManager.getResourceManager(resourceManagerKeyClass != null ? resourceManagerKeyClass : (resourceManagerKeyClass = classForName("com.melsaro.diagnostics.common.util.resource.ResourceManagerKey")), language);
            String[] componentTableColumnHeaders = new String[] {resourceManager.getString("404.table.component.name.header"), resourceManager.getString("404.table.component.description.header")};
            html.append(HtmlHelper.startHtml());
            html.append(HtmlHelper.startTablePane(resourceManager.getString("404.table.header"), componentTableColumnHeaders));
            appendComponents(html, language);
            html.append(HtmlHelper.endTablePane());
            html.append(HtmlHelper.endHtml());
            AbstractWebServerModule.sendHTMLResponse(404, html.toString(), httpRequest, httpResponse);
        } catch(RuntimeException re) {
            LoggerManager.getLogger("ProbeFour04Handler").severe("error generating 404 response", re);
        }
    }
    private void appendComponents(StringBuffer html, String language) {
        // Rows follow the order of the list the container returns.
        Iterator modules = ((SynchronizedPicoContainer) moduleLoader).getComponentInstancesOfType(abstractWebServerModuleClass != null ? abstractWebServerModuleClass : (abstractWebServerModuleClass = classForName("com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule"))).iterator();
        while(modules.hasNext()) {
            AbstractWebServerModule module = (AbstractWebServerModule) modules.next();
            String description = module.getComponentDescription(language);
            // A null description counts as empty; a blank or whitespace-only one drops the row, as
            // does a module whose component context is null.
            description = (null != description) ? description : "";
            description = description.trim();
            if(description.length() > 0) {
                if(null != module.getComponentContext()) {
                    html.append(HtmlHelper.addRow(new String[] {getComponentLink(module), description}, COLUMN_WIDTHS, null, WRAP_SECOND_COLUMN));
                }
            }
        }
    }
    /**
     * Example: component name files gives <a href="/files">files</a>.
     */
    private String getComponentLink(AbstractWebServerModule component) {
        return new StringBuffer().append("<a href=\"/").append(component.getComponentName()).append("\">").append(component.getComponentName()).append("</a>").toString();
    }
    /**
     * Turns a missing class into NoClassDefFoundError so the lazy lookups need no checked
     * exception handling.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    public ProbeFour04Handler(ModuleLoader moduleLoader) {
        this.moduleLoader = moduleLoader;
    }
}
