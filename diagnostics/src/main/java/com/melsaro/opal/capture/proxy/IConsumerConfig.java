package com.melsaro.opal.capture.proxy;

public interface IConsumerConfig {

	/**
	 * May return null when nothing should be captured.
	 */
	public String getVariableFieldName(String uri);
	public String getSOAPFieldName(String serviceName);
	public int getSearchLevel();
} // end IConsumerConfig
