/*
 * Serves an unauthenticated welcome page at the root path of its web server module. initialize
 * must run first: it builds the login link from the login.url module property and fetches the
 * Helper component from the module loader, and both are read on every request. Each request loads
 * the StandaloneWelcome.html template from the classpath and fills its numbered placeholders.
 * These take localized strings looked up through the helper's remapped keys, the helper's header
 * and footer, the login link and the version. The result is sent as an HTML page, so the probe and
 * server helpers change the wording without touching the template.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class StandaloneWelcome extends AbstractWebServerModule
{
	private Helper helper;
	private String loginURL;
	
	// ----------------------------------------
	// IModule Methods
	// ----------------------------------------
	@Override
	public void initialize(IModule module)
	{
		super.initialize(module);
		loginURL = createLoginURL(module);
		// Which Helper implementation is used depends on what the module loader has registered,
		// and it decides the component-specific keys and texts shown on the page.
		helper = (Helper) module.getModuleLoader().getComponentInstanceOfType(Helper.class);
	}

	// ----------------------------------------
	// Private Methods
	// ----------------------------------------
	private String createLoginURL(IModule module)
	{
		// With the default value profiler, the result is profiler/?security_tryagain=true; a value
		// such as app?x=1 becomes app?x=1&security_tryagain=true.
		String url = module.getModuleProperties().getProperty("login.url", "profiler");
		if(null != url)
		{
			// A ? after the first character marks an existing query string, so the flag is
			// appended with &. Otherwise a trailing slash is ensured and a new query is started
			// with ?.
			if(url.indexOf("?") > 0 )
			{
				url += "&";
			} else {

				if(!url.endsWith("/"))
				{
					url += "/";
				}
				url += "?";
			} 
			url += "security_tryagain=true";
		}
		
		return url;
	}

	// ----------------------------------------
	// AbstractWebServerModule Methods
	// ----------------------------------------
	@Override
	public String getComponentName()
	{
		return "";
	}

	@Override
	protected String getResourcePath()
	{
		// Static files are served from the html folder under the install directory; with no
		// install directory the path is null.
		File installDir = getModuleLoader().getInstallDir();
		if (null != installDir) {
			return installDir.getPath() + "/html";
		}
		return null;
	}

	@Override
	protected int requiredPrivileges() {
		// No privilege and no authentication are required, so the page can be reached before
		// logging in and offer the login link.
		return SessionData.NO_PRIV;
	}

	@Override
	protected boolean requiresAuthentication() {		
		return false;
	}

	@Override
	protected Map<String,Handler> getHandlers()
	{
		HashMap<String,Handler> handlers = new HashMap<String,Handler>();
		// Only the root path is registered, and it always renders the StandaloneWelcome.html
		// template.
		handlers.put("/", new StandaloneWelcomeHandler("StandaloneWelcome.html"));
		return handlers;
	}

	// ----------------------------------------
	// Helper Classes & Interface
	// ----------------------------------------	
	public static interface Helper
	{
		/**
		 * Base keys for the page's localized strings. The page never looks them up directly but
		 * passes each one through getResourceKeyForComponent first.
		 */
		public static final String TITLE                 = "standalone.welcomepage.title";
		public static final String OPEN_DIAGNOSTICS      = "standalone.welcomepage.open_applet";
		public static final String OPEN_IN_THIS_WINDOW   = "standalone.welcomepage.open_in_this_window";
		public static final String ADVANCED_OPTIONS      = "standalone.welcomepage.advanced_options";
		public static final String SECURITY              = "standalone.welcomepage.security";
		public static final String COPYRIGHT             = "standalone.welcomepage.copyright";

		/**
		 * @param languages
		 * @return text for header panel
		 */
		public String getHeaderText(String languages);
		
		/**
		 * @param languages
		 * @return text for footer panel
		 */
		public String getFooterText(String languages);	
		
		/**
		 * Remaps the resource name prefix from the generic prefix used by this class to a more specific
		 * prefix that will map to a proper L10N string
		 * @param baseKey
		 * @return the mapped key
		 */
		public String getResourceKeyForComponent(String baseKey);
		
		/**
		 * @return the hard coded name of this component, as it should be displayed to the user
		 */
		public String getNonL10NStringForComponentName();
	}
	
	private class StandaloneWelcomeHandler extends AbstractHandler
	{
		private final String welcomePageFileName;		
		
		private StandaloneWelcomeHandler(String welcomePageFileName)
		{
			this.welcomePageFileName = welcomePageFileName;
		}

		@Override
		public void handle( String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response) throws IOException, ServletException
		{
			// The language is taken from the request, so each visitor gets strings in their own
			// language where resources exist for it.
			String language = AbstractWebServerModule.getDefaultLanguageFromRequest(request);
			IResourceManager resourceManager =  ResourceManager.getResourceManager(ResourceManagerKey.class, language);
			
			String welcomeHTML = MessageFormat.format(getFileContent(welcomePageFileName),
					resourceManager.getString(helper.getResourceKeyForComponent(Helper.TITLE)),
					helper.getNonL10NStringForComponentName(),
					replaceNullWithNbsp(null != helper ? helper.getHeaderText(language) : null),
					loginURL,
					resourceManager.getString(helper.getResourceKeyForComponent(Helper.OPEN_DIAGNOSTICS)),
					resourceManager.getString(helper.getResourceKeyForComponent(Helper.OPEN_IN_THIS_WINDOW)),
					resourceManager.getString(helper.getResourceKeyForComponent(Helper.ADVANCED_OPTIONS)),
					resourceManager.getString(helper.getResourceKeyForComponent(Helper.SECURITY)),
					replaceNullWithNbsp(null != helper ? helper.getFooterText(language) : null),
					Version.getMajorMinorVersion(),
					resourceManager.getString(helper.getResourceKeyForComponent(Helper.COPYRIGHT)));
			

			AbstractWebServerModule.sendHTMLResponse(HttpServletResponse.SC_OK, welcomeHTML, request, response);
		}

		private String getFileContent(String shortName) throws IOException
		{
			// The template is read from the classpath beside this class on every request rather
			// than being kept in memory.
			return StringHelper.readStringFromStreamAndClose(StandaloneWelcomeHandler.class.getResourceAsStream(shortName), 4096);
		}

		private String replaceNullWithNbsp(String text) {
			// MessageFormat would print a null argument as the word null, so a missing header or
			// footer is replaced with a non-breaking space instead.
			return null != text ? text : "&nbsp;";
		}		
	}
}
