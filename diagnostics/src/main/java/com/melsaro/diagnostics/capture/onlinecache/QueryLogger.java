/*
 * Logs each query result it receives as JSON indented four spaces. The constructor starts a
 * ProbeThread on run(), which loops forever taking results from the inherited queryResultQueue,
 * converting each to a Map and logging it.
 */
package com.melsaro.diagnostics.capture.onlinecache;

import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.query.ConverterQueryResultListener;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.util.ProbeThread;

import java.util.Map;

public class QueryLogger extends ConverterQueryResultListener implements Runnable, ILoggerDefines
{
	public static final int CAPACITY = 50;

	public QueryLogger()
	{
		super(CAPACITY);

		LoggerManager.info("capture.logger", "QueryLogger is activated with capacity " + CAPACITY);
		ProbeThread t = new ProbeThread(this, "QueryLogger thread");
		t.start();
	}

	public void run()
	{
		LoggerManager.info("capture.logger", "QueryLogger thread is starting...");
		while (true)
		{
			try
			{
				IQueryResult qr = queryResultQueue.take();

				// The cast assumes convert yields a Map; anything else throws into the catch
				// below.
				Map map = (Map) convert(qr);

				LoggerManager.info("capture.logger", "QueryResult received!\n" + new JSONObject(map).toString(4));
			}
			catch (Exception e)
			{
				// Every exception is logged here at debug level, not only interruption, and the
				// loop goes on, so the thread never ends.
				LoggerManager.debug("capture.logger", "QueryLogger thread interrupted");
			}
		}
	}
}
