/*
 * Holds thread diagnostic records built in one of three ways: by parsing a stream of JSON values,
 * from an existing array plus a contention-monitoring flag, or as an error-only result carrying a
 * message. Each constructor fills only its own fields, so callers read getErrorMessage or
 * getThreadInfoList depending on how the object was built. The list is null for the error case and
 * for a null array.
 */
package com.melsaro.diagnostics.common.io.profiler;

import com.melsaro.diagnostics.common.util.json.org.JSONArray;
import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;
import com.melsaro.diagnostics.common.util.json.org.JSONTokener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThreadsData implements Serializable {
	static final long serialVersionUID = -7395805597523048180L;
	public static final String ENABLED_PROPERTY="threads.enabled";
	public static final String CONTENTION_PROPERTY="threads.contention.monitoring.enabled";

	private ArrayList<ThreadDiagInfo> diagThreadInfos = null;
	private boolean contentionMonitoringEnabled=false;
	private String errorMessage=null;

	public ThreadsData(JSONTokener reader) throws JSONException {
		diagThreadInfos = new ArrayList<ThreadDiagInfo>();

		// Each top-level JSON object must hold a "threads" object with a "thread" array. Values
		// that are not objects are skipped, and the contention flag stays false on this path.
		while (reader.more()) {
			try {
				Object next = reader.nextValue();
				if(next instanceof JSONObject) {
					JSONObject element = (JSONObject) next;
					JSONObject threads = element.getJSONObject("threads");
					JSONArray threadArray = threads.getJSONArray("thread");

					for (int i = 0; i < threadArray.length(); i++) {
						JSONObject thread = threadArray.getJSONObject(i);
						ThreadDiagInfo threadInfo = new ThreadDiagInfo(thread);
						diagThreadInfos.add(threadInfo);
					}
				}
			} catch (JSONException e) {				
				// Any parse or missing-key failure surfaces as an unchecked exception, and the
				// records already read are discarded with the object.
				throw new IllegalArgumentException("JSON stream from probe is invalid.");
			}
		}//while
	}

	public ThreadsData(ThreadDiagInfo[] infos,boolean contentionMonitoringEnabled) {
		this.contentionMonitoringEnabled=contentionMonitoringEnabled;
		if(infos!=null) {
			diagThreadInfos = new ArrayList<ThreadDiagInfo>();		
			diagThreadInfos.addAll(Arrays.asList(infos));
		}
	}
	
	public ThreadsData(String errMsg) {
		this.errorMessage=errMsg;
	}

	public List<ThreadDiagInfo> getThreadInfoList() {
		return diagThreadInfos;
	}
	public String getErrorMessage() {
		return this.errorMessage;
	}
	/**
	 * If thread contention monitoring is enabled in the JVM, this method returns "true". 
	 */
	public boolean isContentionMonitoringEnabled() {
		return this.contentionMonitoringEnabled;
	}	
}
