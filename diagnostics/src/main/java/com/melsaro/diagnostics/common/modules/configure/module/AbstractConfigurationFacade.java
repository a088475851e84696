/*
 * Serves the web pages that list configuration modules and let a user view, change, reset and
 * restart their settings. postInitialize fetches the base modules from the loader, and getHandlers
 * maps the root path and one path per module (its encoded short description) to a single shared
 * handler that dispatches to the root listing or to one module's form. The module form posts back
 * to itself with a random token; only requests carrying that token can change values, which are
 * validated item by item, then verified for the whole module, then committed, or aborted on any
 * error. The instance-wide requiresRestart flag carries across requests and controls when the
 * restart button is shown; pressing it calls the subclass's shutdownHandler.
 */
package com.melsaro.diagnostics.common.modules.configure.module;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.api.Result;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public abstract class AbstractConfigurationFacade extends AbstractWebServerModule
{
    /**
     * Obtained from the module loader in postInitialize; its only use here is to supply the base
     * modules.
     */
    private ConfigurationModule configurationModule;
    /**
     * Parallel to baseConfigurationNames: entry i here is served at the URL segment held at index
     * i there.
     */
    private IConfigurationModule[] baseConfigurationModules;
    /**
     * Sized in postInitialize but filled in getHandlers, so page lookups by name only work after
     * getHandlers has run.
     */
    private String[] baseConfigurationNames;
    private Logger logger;
    /**
     * Random per-instance token written into every module form; a submission must echo it back
     * before any change, reset or restart is applied.
     */
    private String shutdownMagic;

    /**
     * One flag for the whole facade, shared by all requests and modules: set when a committed or
     * reset item needs a restart, cleared by a new change attempt, a reset or a successful
     * restart.
     */
    private boolean requiresRestart;

    private static final String LEVEL_PARAMETER = "level";
    /**
     * Items and modules are shown when their expert level is at most the requested level, so level
     * 60 shows everything up to 60 while the default 0 shows only level-0 entries.
     */
    private static final int ADVANCED_USER_LEVEL = 60;

    // states for the buttons in the form
    private static final String RESET = "reset";
    /**
     * These are the names of submit buttons; only the presence of the parameter is tested, never
     * its value.
     */
    private static final String RESTART = "restart";
    // parameter for making sure the original page is calling shutdown
    // or submitting changed values
    private static final String SHUTDOWNMAGIC = "sdmagic";

    // for table formatting
    private static final boolean[] NOWRAP_FIRST_COLUMN = {true, false, false, false};

    /**
     * Runs once the module is loaded; it must finish before getHandlers and the page code, which
     * rely on the arrays and token it sets.
     */
    @Override
    public void postInitialize(IModule module)
    {
        // Regenerated on each call, so a form rendered before a re-initialization no longer
        // matches and its submission is only redisplayed.
        shutdownMagic = Long.toString(new SecureRandom().nextLong());

        logger = LoggerManager.getLogger("Configuration");
        ModuleLoader loader = getModuleLoader();
        // Looked up by class, so the loader must already hold that module when this runs.
        configurationModule =
                loader.getModule(ConfigurationModule.class);

        // May be null; replaced below by an empty array, since the handler and page code index it
        // directly.
        baseConfigurationModules = configurationModule.getBaseModules();

        // generate list of base configuration module short description names
        // suitable for passing in URLs
        if (null == baseConfigurationModules)
        {
            // Both arrays are left empty, not null, so the loops in getHandlers and the page code
            // simply run zero times.
            baseConfigurationModules = new IConfigurationModule[0];
            baseConfigurationNames = new String[0];
        }
        else
        {
            // Only sized here; getHandlers fills each slot with the encoded short description.
            baseConfigurationNames = new String[baseConfigurationModules.length];
        }

        // Called last so the superclass sees the fields set above.
        super.postInitialize(module);
    }

    private IResourceManager createResourceManager(String language)
    {
        // Strings are looked up from resources of both this class and the concrete subclass, in
        // the request's language.
        return ResourceManager.createAllResourceManagers(AbstractConfigurationFacade.class,
                                                                                                                         getClass(),
                                                                                                                         language);
    }

    /**
     * Get the component name.
     *@return the component name (e.g. servlet, jvm, etc.).
     */
    @Override
    public String getComponentName()
    {
        return ("configuration");
    }

    @Override
    public String getComponentDescription(String language)
    {
        // Builds a fresh resource manager per call so the description follows the requested
        // language.
        IResourceManager resourceManager =
            ResourceManager.createAllResourceManagers(AbstractConfigurationFacade.class,
                                                      getClass(),
                                                      language);

        return resourceManager.getString("configuration.description");
    }


    @Override
    public boolean isCustomerFacing()
    {
        return true;
    }


    @Override
    protected Map<String, AbstractHandler> getHandlers()
    {
        HashMap<String,AbstractHandler> handlers = new HashMap<String,AbstractHandler>();

        // One handler instance serves the root and every module path; it tells them apart by
        // pathInContext.
        ConfigurationHandler handler = new ConfigurationHandler();

        // add handlers for each of the base configuration modules
        handlers.put("/", handler);
        for (int index = 0; index < baseConfigurationModules.length; index++)
        {
            String name = baseConfigurationModules[index].getShortDescription();
            // The encoded name is both the registered path and the value later matched against the
            // request path; if two modules encode to the same name, the map keeps the later
            // handler entry while lookup picks the first index.
            name = StringHelper.encodeUtf8(name);
            handlers.put("/" + name, handler);
            baseConfigurationNames[index] = name;
        }

        return handlers;
    }

    /**
     * Build table of current values for the properties in the specified configuration module.
     *
     * @param configModule configuration module for which we will build
     * an HTML table
     * @param level the level of user expertise
     * @param resourceManager localized message strings
     * @return HTML table of current values for the specified configuration module
     * @throws IOException on error
     */
    private String buildCurrentValuesTable(IConfigurationModule configModule,
                                           int level,
                                           IResourceManager resourceManager)
    throws IOException
    {
        StringBuilder output = new StringBuilder();
        String[] headers =
        {
            resourceManager.getString("configuration.item.short_description.title"),
            resourceManager.getString("configuration.item.current_value.title"),
            resourceManager.getString("configuration.item.description.title"),
            resourceManager.getString("configuration.item.default_value.title"),
        };

        // Four headers, matching the four cells of each row and the four entries of
        // NOWRAP_FIRST_COLUMN.
        output.append(HtmlHelper.startTable(headers));

        IConfigurationItem[] items = configModule.getItems();

        for (IConfigurationItem curItem : items)
        {
            // Set before any description is read so the texts come out in the request's language.
            curItem.setResourceManager(resourceManager);
            int itemLevel = curItem.getExpertLevel();

            // Items above the requested level are left out of the table and therefore also out of
            // any submission.
            if (itemLevel <= level)
            {
                // The input name is the encoded short description; changeConfigModule decodes it
                // and matches it back to the item, and the current value is escaped to stay inside
                // the quoted attribute.
                Object[] rowData =
                {
                    curItem.getShortDescription(),
                    "<input type=\"text\" name=\"" +
                    StringHelper.encodeUtf8(curItem.getShortDescription()) +
                    "\" value=\"" +
                    escapeHtml(curItem.getValue()) +
                    "\"/>",
                    curItem.getDescription(),
                    curItem.getDefaultValue()
                };

                output.append(HtmlHelper.addRow(rowData, null, null, NOWRAP_FIRST_COLUMN));
            }
        }

        output.append(HtmlHelper.endTable());
        return output.toString();
    }

    /**
     * Build the link for switching between the basic and advanced views
     *
     * @param level the level of user expertise
     * @param pathInContext the context path in the URL
     * @param resourceManager localized string manager to be used for i18n
     * @return HTML option list for the user interface
     */
    private String buildOptionsList(int level, String pathInContext,
                                    IResourceManager resourceManager)
    {
        StringBuilder output = new StringBuilder();
        output.append("<br>");
        // Relative link back through the component name, e.g. level 0 and path "/x" give
        // "../configuration/x?level=60".
        output.append("<a href=\"../");
        output.append(getComponentName());
        if (null != pathInContext &&
            pathInContext.length() > 0)
        {
            output.append(pathInContext);
        }
        // Below the advanced level the link switches to advanced; at or above it the link drops
        // the level parameter, which returns to level 0.
        if (level < ADVANCED_USER_LEVEL)
        {
            output.append("?");
            output.append(LEVEL_PARAMETER);
            output.append("=");
            output.append(ADVANCED_USER_LEVEL);
            output.append("\">");
            output.append(resourceManager.getString("configuration.switch_to_advanced"));
        }
        else
        {
            output.append("\">");
            output.append(resourceManager.getString("configuration.switch_to_basic"));
        }
        output.append("</a>");
        output.append("<br>");

        return output.toString();
    }


    /**
     * load & check the new values for the config values
     * @param configModule the config values being edited
     * @param request the HttpServletRequest
     * @param resourceManager localized string manager to be used for i18n
     * @return message describing the results of the configuration change
     * @throws IOException on error
     */
    private String changeConfigModule(IConfigurationModule configModule,
                                      HttpServletRequest request,
                                      IResourceManager resourceManager)
    throws IOException
    {
        StringBuilder output = new StringBuilder();
        StringBuilder errors = new StringBuilder("<ul>");
        boolean foundChanges = false, foundError = false;

        // Fetched once so all request parameters are matched against the same item objects whose
        // proposed values are later committed or aborted.
        IConfigurationItem[] items = configModule.getItems();

        // look through all parameters coming in on the request
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements())
        {
            String rawParamName = parameterNames.nextElement();
            // Form field names are encoded short descriptions, so the name is decoded before
            // comparing with getShortDescription.
            String paramName =
                URLDecoder.decode(rawParamName, "UTF-8");

            for (IConfigurationItem curItem : items)
            {
                // Only the first item with that short description is considered; the break below
                // stops the search there.
                if (curItem.getShortDescription().equals(paramName))
                {
                    // The value is fetched with the parameter name as received on the request.
                    String newValue = request.getParameter(rawParamName);
                    Object oldValue = curItem.getValue();

                    // if the new value is different from the old one then
                    // it becomes a proposed new value for the item
                    if ((null != oldValue) && !oldValue.equals(newValue))
                    {
                        curItem.setProposedNewValue(newValue);
                        // The value is first proposed, then validated; a failed check is reported
                        // but the proposal stays until the abort step below.
                        Result result = curItem.validateAndVerify();

                        if (!result.getResult())
                        {
                            // Old and new values are escaped because they are user-controlled and
                            // inserted into the page.
                            String[] messageParams =
                            {
                                paramName,
                                escapeHtml(oldValue),
                                escapeHtml(newValue),
                                result.getReason()
                            };
                                String message =
                                        resourceManager.getFormattedString("configuration.value_changed.single_detail",
                                                                           messageParams);

                            errors.append("<li>");
                            errors.append(message);
                            errors.append("</li>\n");

                            foundError = true;
                        }
                        else
                        {
                            foundChanges = true;
                        }
                    }
                    break;
                }
            }
        }

        // now, if we haven't found an error with any of the modifications in the
        // items then verify the config module as a whole
        if (!foundError && foundChanges)
        {
            // Cleared before committing so the flag reflects only the items committed in this
            // submission.
            requiresRestart = false;
            // Module-wide verification runs only when at least one item changed and every item
            // passed its own check.
            Result result = configModule.verify();
            if (!result.getResult())
            {
                String[] reasons = result.getAllReasons();
                for (String reason : reasons)
                {
                    errors.append("<li>");
                    errors.append(reason);
                    errors.append("</li>\n");
                }
                foundError = true;
            }
            else
            {
                // commitProposedNewValue is called on every item of the module, not only on those
                // that received a new value.
                for (IConfigurationItem curItem : items)
                {
                    try
                    {
                        curItem.commitProposedNewValue();
                        if (curItem.getRequiresRestart())
                        {
                            requiresRestart = true;
                        }
                    }
                    catch (ConfigurationException configException)
                    {
                        // The item's failure is listed and logged but the loop goes on committing
                        // the remaining items.
                        String message =
                            "Unable to change new value for" +
                            curItem.getShortDescription() +
                            " from \"" +
                            curItem.getValue().toString() +
                            "\"" +
                            " to \"" +
                            curItem.getProposedNewValue().toString() +
                            "\"";

                        errors.append("<li>");
                        errors.append(message);
                        errors.append("</li>\n");

                        logger.warning(message, configException);
                        foundError = true;
                    }
                }
            }
        }

        // Any item, module or commit failure makes abortProposedNewValue run on every item of the
        // module.
        if (foundError)
        {
            errors.append("</ul>");
            String[] messageParams = {errors.toString()};
            output.append("<b><font color=\"red\">");
            output.append(resourceManager.getFormattedString("configuration.value_changed.failure",
                                                             messageParams));
            output.append("</font></b><br><br>");

            // abort all proposed changes
            for (int index = 0; index < items.length; index++)
            {
                IConfigurationItem curItem = items[index];
                curItem.abortProposedNewValue();
            }
        }
        else if (foundChanges)
        {
            output.append("<b>");
            output.append(resourceManager.getString("configuration.value_changed.success"));
            output.append("</b>");
            output.append("<br><br>");
        }

        return output.toString();
    }

    /**
     * Method to handle the user pressing the RESTART button in the UI
     *
     * @param response the HTTP ServletResponse
     * @param resourceMgr localized string manager to be used for i18n
     * @return the HTML output
     * @throws Exception on error
     */
    protected abstract String shutdownHandler(HttpServletResponse response,
                                              IResourceManager resourceMgr)
    throws Exception;



    /**
     * Handle requests for a particular configuration module
     *
     * @param pathInContext the context path in the URL
     * @param baseRequest the base request
     * @param request the HTTP ServletRequest
     * @param response the HTTP ServletResponse
     * @param resourceManager localized string manager to be used for i18n
     * @return the HTML output
     * @throws IOException on error
     */
    private String handleConfigurationModule(String pathInContext,
                                             Request baseRequest,
                                             HttpServletRequest request,
                                             HttpServletResponse response,
                                             IResourceManager resourceManager)
    throws IOException
    {
        StringBuilder output =
                new StringBuilder(HtmlHelper.startHtml(request));

        // Drops the leading "/", so "/abc" is looked up as "abc" among the encoded module names.
        String configModuleName = pathInContext.substring(1);
        IConfigurationModule configModule = null;

        for (int index = 0; index < baseConfigurationNames.length; index++)
        {
            if (configModuleName.equals(baseConfigurationNames[index]))
            {
                configModule = baseConfigurationModules[index];
                break;
            }
        }

        // An unknown module name redirects to the component root and marks the request handled, so
        // the handler sends no page body.
        if (null == configModule)
        {
            response.sendRedirect(getComponentName());
            baseRequest.setHandled(true);
        }
        else
        {
            // A restart needs both the restart button and the matching token; without the token
            // the request falls through to the normal page view.
            boolean restartRequested = (null != request.getParameter(RESTART));

            if ( restartRequested &&
                 shutdownMagic.equals(request.getParameter(SHUTDOWNMAGIC)) )
            {
                // user requested "restart", and sdmagic is there
                try
                {
                    String result = shutdownHandler(response, resourceManager);
                    output.append(result);
                    // Only a successful shutdown clears the flag; on failure the restart button
                    // stays visible.
                    requiresRestart = false;
                }
                catch ( Exception cantShutDown )
                {
                    logger.severe(cantShutDown, cantShutDown);
                    output.append(cantShutDown.getMessage());
                }

            }
            else
            {
                String expertLevelParam = request.getParameter(LEVEL_PARAMETER);
                int level;
                try
                {
                    // A missing or non-numeric level parameter throws NumberFormatException and
                    // falls back to level 0.
                    level = Integer.parseInt(expertLevelParam);
                }
                catch (NumberFormatException notANumber)
                {
                    level = 0;
                }

                // The form posts back to the same module path and keeps the level in the query
                // when it is above 0.
                output.append("<form action=\"../");
                output.append(getComponentName());
                output.append(pathInContext);
                if (level > 0)
                {
                    output.append("?");
                    output.append(LEVEL_PARAMETER);
                    output.append("=");
                    output.append(level);
                }
                output.append("\" method=\"post\">");
                // The token goes into a hidden field so the next submission of this form passes
                // the check below.
                output.append("<input type=\"hidden\" name=\"");
                output.append(SHUTDOWNMAGIC).append("\" value=\"");
                output.append(shutdownMagic).append("\">");

                // Requests without the token, such as the first page view, only display values; no
                // change or reset is attempted.
                boolean fromOwnForm =
                    shutdownMagic.equals(request.getParameter(SHUTDOWNMAGIC));

                String result;
                if (!fromOwnForm)
                {
                    result = "";
                }
                else if (null != request.getParameter(RESET))
                {
                    result = resetConfigModule(configModule, request, resourceManager);
                }
                else
                {
                    result = changeConfigModule(configModule, request, resourceManager);
                }

                output.append(result);

                // Shown whenever the shared flag is set, even on a plain view, until a restart
                // succeeds or a new change or reset clears it.
                if (requiresRestart)
                {
                    output.append(resourceManager.getString("configuration.restart"));
                    output.append("<input type=\"submit\" name=\"");
                    output.append(RESTART).append("\" value=\"");
                    output.append(resourceManager.getString("restart.text"));
                    output.append("\">");
                    output.append("<br><br>");
                }

                output.append(HtmlHelper.startTablePane(configModule.getShortDescription()));
                // The table uses the same level as the form, so hidden items cannot be changed
                // from this page.
                output.append(buildCurrentValuesTable(configModule, level, resourceManager));

                output.append("<br><br><input type=\"submit\" name=\"submit\" value=\"");
                output.append(resourceManager.getString("submit.text"));
                output.append("\">");

                // now display a reset button
                output.append("<input type=\"submit\" name=\"");
                output.append(RESET).append("\" value=\"");
                output.append(resourceManager.getString("reset.text"));
                output.append("\">");

                output.append(HtmlHelper.endTable());
                output.append("</form>");

                // The module path is passed so the switch link stays on this module.
                output.append(buildOptionsList(level, pathInContext, resourceManager));
            }

            output.append(HtmlHelper.endHtml(resourceManager.getLocale()));
        }

        return output.toString();
    }

    /**
     * Handle an HTTP request to the root URL
     *
     * @param request the HTTP ServletRequest
     * @param resourceMgr localized string manager to be used for i18n
     * @return message string for the HTTP response
     * @throws IOException on error
     */
    private String handleRoot(HttpServletRequest request,
                                                    IResourceManager resourceMgr)
    throws IOException
    {
        StringBuilder output =
            new StringBuilder(HtmlHelper.startHtml(request));
        String expertLevelParam = request.getParameter(LEVEL_PARAMETER);
        int level = 0;
        try
        {
            // As in handleConfigurationModule, an absent or invalid level becomes 0.
            level = Integer.parseInt(expertLevelParam);
        }
        catch (NumberFormatException notANumber)
        {
            level = 0;
        }
        String[] headers =
            {
                resourceMgr.getString("configuration.item.short_description.title"),
                resourceMgr.getString("configuration.item.description.title")
            };

        String tableHeader = resourceMgr.getString("configuration.title");
        output.append(HtmlHelper.startTablePane(tableHeader, headers));

        for (int index = 0; index < baseConfigurationModules.length; index++)
        {
            // Only modules whose expert level is at most the requested level are listed.
            if (baseConfigurationModules[index].getExpertLevel() <= level)
            {
                // Set before getDescription so the localized description is used.
                baseConfigurationModules[index].setResourceManager(resourceMgr);
                String moduleUrl = baseConfigurationNames[index];
                // The link is relative to the root page and carries the level forward only when it
                // is above 0.
                if (level > 0)
                {
                    moduleUrl = moduleUrl + "?" + LEVEL_PARAMETER + "=" + level;
                }
                Object[] rowData =
                    { "<a href=\"" + moduleUrl + "\">" +
                        baseConfigurationModules[index].getShortDescription() +
                        "</a>",
                        baseConfigurationModules[index].getDescription()
                    };
                output.append(HtmlHelper.addRow(rowData));
            }
        }


        // The hook's output goes inside the table pane after the module rows.
        output.append(showLoggerFacadeLink(request));
        output.append(HtmlHelper.endTablePane());

        // A null path makes the switch link point at the root, e.g. "../configuration?level=60".
        output.append(buildOptionsList(level, null, resourceMgr));
        output.append(HtmlHelper.endHtml(resourceMgr.getLocale()));

        return output.toString();
    }

    private String resetConfigModule(IConfigurationModule configModule,
                                     HttpServletRequest request,
                                     IResourceManager resourceManager)
    {
        // Cleared first, then set again if any reset item needs a restart.
        requiresRestart = false;

        StringBuilder output = new StringBuilder();

        IConfigurationItem[] items = configModule.getItems();
        for (IConfigurationItem item : items)
        {
            try
            {
                // A failing item adds a localized message and the loop still resets the remaining
                // items.
                item.resetToDefaultValue();
                if (item.getRequiresRestart())
                {
                    requiresRestart = true;
                }
            }
            catch (ConfigurationException configException)
            {
                String[] params = { item.getShortDescription(), configException.getMessage() };
                output.append(resourceManager.getFormattedString("configuration.value_reset.failure",
                                                                 params));
            }
        }

        return output.toString();
    }


    /**
     * Returns nothing by default; subclasses may override it to add a row to the root page.
     */
    protected String showLoggerFacadeLink(HttpServletRequest request)
    {
        return "";
    }

    /**
     * Escape text for use inside HTML content or attribute values.
     */
    private static String escapeHtml(Object value)
    {
        // String.valueOf turns null into "null"; "&" is replaced first so the entities added
        // afterwards are not escaped again, e.g. "a<b" becomes "a&lt;b".
        String text = String.valueOf(value);
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                   .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Inner class so it can reach the facade's arrays, token and restart flag.
     */
    private class ConfigurationHandler extends AbstractHandler
    {
        @Override
        public void handle(String pathInContext,
                           Request baseRequest,
                           HttpServletRequest request,
                           HttpServletResponse response)
        throws ServletException, IOException
        {
            // The language decides which resource strings each page is built with.
            String language =
                    AbstractWebServerModule.getDefaultLanguageFromRequest(baseRequest);

            IResourceManager resourceManager =
                    AbstractConfigurationFacade.this.createResourceManager(language);

            try
            {
                String output;

                if (pathInContext.equals("/"))
                {
                    output =
                            AbstractConfigurationFacade.this.handleRoot(request, resourceManager);
                }
                else
                {
                    output =
                            AbstractConfigurationFacade.this.handleConfigurationModule(pathInContext,
                                                                       baseRequest,
                                                                       request,
                                                                       response,
                                                                       resourceManager);
                }
                // Skips sending when the request was already handled, which is the case after the
                // redirect for an unknown module.
                if ((null != output) && !baseRequest.isHandled())
                {
                    AbstractWebServerModule.sendHTMLResponse(output, baseRequest,
                                                             response);
                }
            }
            catch (Throwable uhOh)
            {
                // Any Throwable is logged and nothing is sent from here.
                logger.severe("Exception while handling: pathInContext == '" +
                              pathInContext + "'; request == '" + request +
                              "'.",
                              uhOh);
            }
        }
    }
}
