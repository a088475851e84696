/*
 * Serves a snapshot of process, thread and thread-dump information from the thread tool that the
 * shared profile data offers. The tool reference is read once in the constructor, and the field is
 * not refreshed afterwards. Each request initializes the tool if it has not yet succeeded. It then
 * answers 503 with a text message when the tool is absent or reports an initialization error.
 * Otherwise it bundles the three results into a ThreadsData and sends it through the base class.
 */
package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.ProcessInfo;
import com.melsaro.appcritic.io.ThreadsData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class ThreadToolHttpRequestHandler extends AbstractHttpRequestHandler
{
	/**
	 * Null when the profile data offers no thread tool; _handle tests this before any other use.
	 */
	IThreadTool threadToolInterface;
	
	public ThreadToolHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule)
	{
		super(appCriticData, webserverModule);
		threadToolInterface = appCriticData.getThreadToolInterface();
	}

	protected void _handle(String pathInContext, String pathParams, Request request,	HttpServletResponse response, boolean xmlOutput) throws ServletException, IOException
	{
		if (threadToolInterface == null)
		{
			AbstractWebServerModule.sendTextResponse(503, "Thread Tool is not available.", request, response);
			return;
		}

		// Initialization is attempted again on each request until it succeeds, so an earlier
		// failure gets another try.
		if (!threadToolInterface.isSucessfullyInitialized())
		{
			threadToolInterface.initialize();
		}
		
		// Checked after the initialize attempt, so a failure in this same request is reported at
		// once and no thread data is read.
		if (threadToolInterface.isErrorInitializing())
		{
			AbstractWebServerModule.sendTextResponse(503, "Error initializing Thread Tool.  Please check the probe logs.", request, response);
			return;
		}

		ProcessInfo processInfo = threadToolInterface.getProcess();
		ThreadsData data = new ThreadsData(processInfo, threadToolInterface.getThreadsInfo(), threadToolInterface.getThreadDumps());
		sendDataResponse(xmlOutput, data, request, response);
	}
}
