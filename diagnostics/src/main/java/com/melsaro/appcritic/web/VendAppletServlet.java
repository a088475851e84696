/*
 * Builds and serves an HTML page that embeds a Java applet. Script in the page writes an object
 * tag when the user agent looks like MSIE on Windows, or an embed tag for Netscape-family agents,
 * and a plain applet tag follows. The static initializer fixes the cache version and the cached
 * archive list once per class load. handle serves the enterprise variant at full size. The public
 * getAppletHtml picks the implementation class and delegates to the private overload, which
 * concatenates the markup and repeats the caller's parameters in each tag form.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.Version;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Vends HTML necessary to spin up the AppCritic Applet
 */
public class VendAppletServlet extends AbstractHandler
{
	/**
	 * Empty in development builds and the product version otherwise. It is appended to every
	 * cached archive entry and emitted as cache_version.
	 */
	private static String CACHE_VERSION;
	/**
	 * The class the browser loads as the applet; the chosen implementation class name reaches it
	 * separately through the APPLET_IMPL_CLASS parameter.
	 */
	private static final String APPLET_CLASS = "com.melsaro.diagnostics.client.application.AppletApp";
	private static final String ENTERPRISE_APPLET_IMPL_CLASS = "com.melsaro.diagnostics.client.application.enterprise.EnterpriseAppletImpl";
	private static final String PROFILER_APPLET_IMPL_CLASS = "com.melsaro.diagnostics.client.application.profiler.AppCriticAppletImpl";
	private static final String CLASS_PATH = "";
	private static final String CACHED_CLASS_PATH;
	private static final String NON_CACHED_CLASS_PATH = "";

	/**
	 * Used as the codebase of the object tag and as the pluginspage written when the user agent
	 * contains Win.
	 */
	public static final String WIN_PLUGIN = "/opal/downloads/jinstall-1_5_0_03-windows-i586.cab#Version=1,4,2,0";
	/**
	 * Inserted into the object tag's classid after the clsid: prefix.
	 */
	public static final String CLS_ID = "8AD9C840-044E-11D1-B3E9-00805F499D93";

	/**
	 * Runs once when the class loads. CACHE_VERSION must be set first because CACHED_CLASS_PATH
	 * concatenates it into every entry.
	 */
	static
	{
		Version.initVersionForClass(VendAppletServlet.class);
		if (Version.isDevelopmentVersion())
		{
			CACHE_VERSION = "";
		}
		else
		{
			CACHE_VERSION = Version.getVersion();
		}

		// Each entry has the form name;preload;version, and entries are separated by a comma and a
		// space. With a version V, the list begins "appcritic.jar;preload;V,
		// all_common.jar;preload;V".
		CACHED_CLASS_PATH =
			"appcritic.jar;preload;" + CACHE_VERSION + ", " +
			"all_common.jar;preload;" + CACHE_VERSION + ", " +
			"probe-colt.jar;preload;" + CACHE_VERSION + ", " +
			"concurrent-md.jar;preload;" + CACHE_VERSION + ", " +
			"forms-1.0.5-md.jar;preload;" + CACHE_VERSION + ", " +
			"looks-1.3.1-md.jar;preload;" + CACHE_VERSION + ", " +
			"uif-extras-1.4-md.jar;preload;" + CACHE_VERSION + ", " +
			"jcommon-0.9.6-md.jar;preload;" + CACHE_VERSION + ", " +
			"jfreereport-0.8.4_11-all-md.jar;preload;" + CACHE_VERSION + ", " +
			"itext-1.02b-md.jar;preload;" + CACHE_VERSION + ", " +
			"pixie-0.8.1-md.jar;preload;" + CACHE_VERSION + ", " +
			"poi-2.5.1-final-20040804-md.jar;preload;" + CACHE_VERSION + ", " +
			"mailapi-md.jar;preload;" + CACHE_VERSION + ", " +
			"jide-common.jar;preload;" + CACHE_VERSION + ", " +
			"jide-components.jar;preload;" + CACHE_VERSION + ", " +
			"jide-grids.jar;preload;" + CACHE_VERSION + ", " +
			"jviews-chart.jar;preload;" + CACHE_VERSION + ", " +
			"jviews-util-lib.jar;preload;" + CACHE_VERSION + ", " +
			"loox-md.jar;preload;" + CACHE_VERSION + ", " +
			"mercury_picocontainer-1.1.jar;preload;" + CACHE_VERSION + ", " +
			"retroweaver-rt.jar;preload;" + CACHE_VERSION + ", " +
			"xstream-1.1.2.jar;preload;" + CACHE_VERSION + ", " +
			"junit.jar;preload;" + CACHE_VERSION;
	}
	/**
	 * Marks the request handled before writing, so Jetty passes it to no later handler. It then
	 * wraps the enterprise applet, at 100% width and height with no extra parameters or codebase,
	 * in a minimal page.
	 */
	public void handle(String pathInContext,
	Request request,
	HttpServletRequest servletRequest,
	HttpServletResponse response)
	throws ServletException, IOException
	{
		request.setHandled(true);
		String output = getAppletHtml(null, true, "100%", "100%", null);
		AbstractWebServerModule.sendHTMLResponse("<html><head></head><body>" + output + "</body></html>", request, response);
	}

	/**
	 *
	 * @param parameters - Optional parameters to pass to the applet
	 * @param isEnterprise - Whether this applet should be the enterprise or profiler version of the applet.  <b>NOTE: IF THIS VALUE IS NOT TRUE, THEN IT IS ASSUMED TO BE THE PROFILER VERSION</b>
	 * @param width - applet width
	 * @param height - applet height
	 * @param codeBase - optional applet code base
	 *
	 * @return the HTML that embeds the applet
	 */
	public static String getAppletHtml(Properties parameters, boolean isEnterprise, String width, String height, String codeBase)
	{
		// A caller-supplied Properties is changed in place. APPLET_IMPL_CLASS, and later image,
		// are put into it, replacing any values already under those keys.
		if (parameters == null)
		{
			parameters = new Properties();
		}
		String appletImplClass = isEnterprise ? ENTERPRISE_APPLET_IMPL_CLASS : PROFILER_APPLET_IMPL_CLASS;
		parameters.put("APPLET_IMPL_CLASS", appletImplClass);

		return getAppletHtml(APPLET_CLASS, CLASS_PATH, NON_CACHED_CLASS_PATH, CACHED_CLASS_PATH, CACHE_VERSION, parameters, width, height, codeBase);
	}

	/**
	 * Builds the markup by string concatenation in a fixed order: detection script, the embed
	 * string, the applet tag with its PARAM lines, then a commented-out applet copy. The parameter
	 * loop runs three times, so every entry appears in each form.
	 */
	private static String getAppletHtml(String appletClass, String classPath, String nonCachedClassPath, String cachedClassPath, String cacheVersion, Properties parameters, String width, String height, String codeBase)
	{
		if (parameters == null)
		{
			parameters = new Properties();
		}
		// Added before any loop, so image appears in all three parameter lists and overrides a
		// caller's own image entry.
		parameters.put("image", "bg.jpg");
		// The first script defines _ns and _ns6 as false, so they exist even when the script
		// inside the comment element does not run. The CODEBASE attribute is written only for a
		// non-null, non-empty codeBase, and the same test guards the later copies.
		String	output =
			"<!--\"CONVERTED_APPLET\"-->\n" +
			"<!-- HTML CONVERTER -->\n" +
			"<script language=\"JavaScript\" type=\"text/javascript\"><!--\n" +
			"    var _info = navigator.userAgent;\n" +
			"    var _ns = false;\n" +
			"    var _ns6 = false;\n" +
			"    var _ie = (_info.indexOf(\"MSIE\") > 0 && _info.indexOf(\"Win\") > 0 && _info.indexOf(\"Windows 3.1\") < 0);\n" +
			"//--></script>\n" +
			"    <comment>\n" +
			"        <script language=\"JavaScript\" type=\"text/javascript\"><!--\n" +
			"        var _ns = (navigator.appName.indexOf(\"Netscape\") >= 0 && ((_info.indexOf(\"Win\") > 0 && _info.indexOf(\"Win16\") < 0) || (_info.indexOf(\"Sun\") > 0) || (_info.indexOf(\"Linux\") > 0) || (_info.indexOf(\"AIX\") > 0) || (_info.indexOf(\"OS/2\") > 0) || (_info.indexOf(\"IRIX\") > 0)));\n" +
			"        var _ns6 = ((_ns == true) && (_info.indexOf(\"Mozilla/5\") >= 0));\n" +
			"//--></script>\n" +
			"    </comment>\n" +
			"\n" +
			"<script language=\"JavaScript\" type=\"text/javascript\"><!--\n" +
			"    if (_ie == true) document.writeln('<object classid=\"clsid:" + CLS_ID + "\" WIDTH = \"100%\" HEIGHT = \"100%\"  codebase=\"" + WIN_PLUGIN + "\"><noembed><xmp>');\n" +
			"    else if (_ns == true)\n" +
			"\t    { document.write('<embed ' +\n" +
			"\t    'type=\"application/x-java-applet;version=1.4.2\" \\\n" +
			"            CODE = \"" + appletClass + "\" \\\n" +
			"            ARCHIVE = \"" + classPath + "\" \\\n" +
			"            WIDTH = \"" + width + "\" \\\n" +
			"            HEIGHT = \"" + height + "\" \\\n" +
			"            CODE = \"" + appletClass + "\" \\\n" +
			(codeBase != null && codeBase.length() > 0 ?
			"            CODEBASE = \"" + codeBase + "\" \\\n" :
			"") +
			"            ARCHIVE = \"" + nonCachedClassPath + "\" \\\n" +
			"            type =\"application/x-java-applet;version=1.4.2\" \\\n" +
			"            scriptable =\"false\" \\\n" +
			"            cache_option =\"true\" \\\n" +
			"            cache_archive_ex =\"" + cachedClassPath + "\" \\\n" +
			"            cache_version =\"" + cacheVersion + "\" \\\n";

		// Each parameter becomes a key="value" attribute of the embed string, ending in a
		// backslash so the JavaScript literal continues on the next line. Order follows the
		// Properties hash table, not insertion order.
		for (Iterator iter = parameters.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			output += "            " + entry.getKey() + " =\"" + entry.getValue() + "\" \\\n";
		}
		// Closes the embed string and chooses pluginspage by whether the user agent contains Win.
		// After the script ends, the plain applet tag opens with CODE, ARCHIVE and the given size.
		output +=
			"            cache_version =\"" + cacheVersion + "\" ' +\n" +
			"\t    'scriptable=false ');\n" +
			"\t  if (_info.indexOf(\"Win\") > 0) document.write('pluginspage=\"" + WIN_PLUGIN + "\">');\n" +
			"\t  else document.write('pluginspage=\"http://java.sun.com/products/plugin/index.html#download\">');\n" +
			"\t  document.writeln('<noembed><xmp>');\n" +
			"\t    }\n" +
			"//--></script>\n" +
			"<applet  CODE = \"" + appletClass + "\" ARCHIVE = \"" + classPath + "\" WIDTH = \"" + width + "\" HEIGHT = \"" + height + "\"></xmp>\n" +
			"    <PARAM NAME = CODE VALUE = \"" + appletClass + "\" >\n";
		if (codeBase != null && codeBase.length() > 0)
		{
			output += "    <PARAM NAME = CODEBASE VALUE = \"" + codeBase + "\" >\n";
		}

			// Repeats CODE and ARCHIVE, the latter with nonCachedClassPath, and adds the caching
			// PARAMs built from cachedClassPath and cacheVersion.
			output +=
			"    <PARAM NAME = ARCHIVE VALUE = \"" + classPath + "\" >\n" +
			"    <param name=\"type\" value=\"application/x-java-applet;version=1.4\">\n" +
			"    <param name=\"scriptable\" value=\"false\">\n" +
			"    <PARAM NAME = CODE VALUE = \"" + appletClass + "\" >\n" +
			"    <PARAM NAME = ARCHIVE VALUE = \"" + nonCachedClassPath + "\" >\n" +
			"    <PARAM NAME = \"type\" VALUE=\"application/x-java-applet;version=1.4\">\n" +
			"    <PARAM NAME = \"scriptable\" VALUE=\"false\">\n" +
			"    <PARAM NAME = \"cache_option\" VALUE=\"true\">\n" +
			"    <PARAM NAME = \"cache_archive_ex\" VALUE=\"" + cachedClassPath + "\">\n" +
			"    <PARAM NAME = \"cache_version\" VALUE=\"" + cacheVersion + "\"/>\n";

		// The same parameters again, now as PARAM elements of the applet tag.
		for (Iterator iter = parameters.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			output += "    <PARAM NAME = \"" + entry.getKey() + "\" VALUE=\"" + entry.getValue() + "\"/>\n";
		}

		// Closes xmp, applet, noembed, embed and object in that order, then opens an HTML comment
		// holding a second applet copy that is not rendered.
		output +=
			"\n" +
			"</XMP>\n" +
			"</applet>\n" +
			"</noembed>\n" +
			"</embed>\n" +
			"</object>\n" +
			"\n" +
			"<!--\n" +
			"<APPLET CODE = \"" + appletClass + "\" ARCHIVE = \"" + classPath + "\" WIDTH = \"" + width + "\" HEIGHT = \"" + height + "\">\n" +
			"<PARAM NAME = CODE VALUE = \"" + appletClass + "\" >\n";

		if (codeBase != null && codeBase.length() > 0)
		{
			output += "<PARAM NAME = CODEBASE VALUE = \"" + codeBase + "\" >\n";
		}
		output +=
			"<PARAM NAME = ARCHIVE VALUE = \"" + nonCachedClassPath + "\" >\n" +
			"<PARAM NAME = \"type\" VALUE=\"application/x-java-applet;version=1.4\">\n" +
			"<PARAM NAME = \"scriptable\" VALUE=\"false\">\n" +
			"<PARAM NAME = \"cache_option\" VALUE=\"true\">\n" +
			"<PARAM NAME = \"cache_archive_ex\" VALUE=\"" + cachedClassPath + "\">\n" +
			"<PARAM NAME = \"cache_version\" VALUE=\"" + cacheVersion + "\"/>\n";

		// A third pass over the parameters fills the commented copy, so it lists the same entries
		// as the live tags.
		for (Iterator iter = parameters.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			output += "    <PARAM NAME = \"" + entry.getKey() + "\" VALUE=\"" + entry.getValue() + "\"/>\n";
		}

		// Ends the HTML comment and closes the END_CONVERTED_APPLET marker that pairs with the one
		// at the start of the output.
		output +=
			"</XMP>\n" +
			"\n" +
			"</APPLET>\n" +
			"-->\n" +
			"<!--\"END_CONVERTED_APPLET\"-->\n";

		return output;
	}

}
