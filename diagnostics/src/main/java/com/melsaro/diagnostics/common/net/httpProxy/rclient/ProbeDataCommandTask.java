/*
 * Base for probe data tasks that build their HTTP command once, at construction. It reads the
 * interval from properties, falling back to the subclass default. When a security manager is given
 * it adds an Authorization header. It substitutes the release number into the subclass query and
 * creates a GET command with an empty body.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.httpProxy.HttpCommand;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class ProbeDataCommandTask extends CommandTask
{
	/**
	 * Public and non-final; it is read when each command is built, so a change affects only tasks
	 * constructed afterwards.
	 */
	public static String REQUEST_METHOD = "GET";

	private final InternalCommSecurityManager icsm;
	private final int CURRENT_RELEASE = 16;

	public ProbeDataCommandTask(PropertiesUtil props, InternalCommSecurityManager icsm)
	{
		super(props);
		this.icsm = icsm;
		// This runs from the constructor, so the subclass's getIntervalPropertyName,
		// getDefaultInterval and getQuery are called before its own constructor body, and they
		// must not rely on subclass fields.
		initTask();
	}

	private void initTask()
	{
		interval = props.getProperty(getIntervalPropertyName(), getDefaultInterval());
		createHttpCommand();
	}

	protected abstract String getIntervalPropertyName();

	protected abstract int getDefaultInterval();

	protected abstract String getQuery();

	private void createHttpCommand()
	{
		Map<String, String> fields = new HashMap<String, String>();

		if (icsm != null)
		{
			final String authValue = icsm.getAuthorizationPair().getAuthorizationValue();
			fields.put("Authorization", authValue);
		}

		String processedQuery = processQuery(getQuery());

		command = createHttpCommand(processedQuery, REQUEST_METHOD, new byte[0], fields);
	}

	/**
	 * Overridable hook for the command object.
	 */
	protected HttpCommand createHttpCommand(String query, String requestMethod, byte[] requestBody, Map<String, String> fields)
	{
		return new HttpCommand(query, requestMethod, requestBody, fields);
	}

	private String processQuery(String query)
	{
		// Replaces every "{CURRENT_RELEASE}", so "/probe?v={CURRENT_RELEASE}" becomes
		// "/probe?v=16"; a null query throws NullPointerException.
		return query.replace("{CURRENT_RELEASE}", String.valueOf(CURRENT_RELEASE));
	}

	private void processCommandString()
	{

	}

	private void resolveFormat()
	{

	}
}
