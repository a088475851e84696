/*
 * Builds a slash-separated query path one segment at a time. Each append method adds a
 * "/key[field='value',...]" segment to one shared StringBuilder and returns the same builder, so
 * calls can be chained, and getPath returns the text built so far. Segments appear in the order
 * the methods are called, so the caller fixes the hierarchy. Values are placed between single
 * quotes exactly as given.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;

public class QueryPathBuilder {
	final String SEPARATOR = "/";
	final String LEFT_BRACKET = "[";
	final String RIGHT_BRACKET = "]";
	final String EQUAL = "=";
	final String QUOTE = "'";
	final String COMMA  = ",";
	/**
	 * Every append writes to this one buffer and nothing clears it, so one instance builds one
	 * path.
	 */
	final StringBuilder sb = new StringBuilder();
	
	public QueryPathBuilder appendGroupBy(String name){
		sb.append(SEPARATOR).append("groupby").append(LEFT_BRACKET);
		sb.append(GroupBy.NAME_QK.getFieldName()).append(EQUAL).append(QUOTE).append(name).append(QUOTE);
		sb.append(RIGHT_BRACKET);
		return this;
	}
	public QueryPathBuilder appendProbeGroup(String name){
		sb.append(SEPARATOR).append("probegroup").append(LEFT_BRACKET);
		sb.append(ProbeGroupData.NAME_QK.getFieldName()).append(EQUAL).append(QUOTE).append(name).append(QUOTE);
		sb.append(RIGHT_BRACKET);
		return this;
	}
	/**
	 * Only hostName and systemGroup are optional: a null one leaves out its whole pair. Name and
	 * probeType are always written, and StringBuilder writes a null there as the text "null". For
	 * example, appendProbe("p1", null, "java", null) adds "/probe[<name field>='p1',<probe type
	 * field>='java']".
	 */
	public QueryPathBuilder appendProbe(String name, String hostName, String probeType, String systemGroup){
		sb.append(SEPARATOR).append("probe").append(LEFT_BRACKET);
		sb.append(ProbeData.NAME_QK.getFieldName()).append(EQUAL).append(QUOTE).append(name).append(QUOTE);
		if (hostName != null){
			sb.append(COMMA).append(ProbeData.HOST_NAME_QK.getFieldName()).append(EQUAL).append(QUOTE).append(hostName).append(QUOTE);
		}		
		sb.append(COMMA).append(ProbeData.PROBE_TYPE_QK.getFieldName()).append(EQUAL).append(QUOTE).append(probeType).append(QUOTE);
		if (systemGroup != null){
			sb.append(COMMA).append(ProbeData.SYSTEM_GROUP_QK.getFieldName()).append(EQUAL).append(QUOTE).append(systemGroup).append(QUOTE);
		}
		sb.append(RIGHT_BRACKET);
		return this;
	}
	/**
	 * The type pair is always WebServiceData.TYPE, the value that QueryPathElement's "fragment"
	 * factory checks before creating WebServiceData. The four web service field names are written
	 * as literal strings, not taken from constants.
	 */
	public QueryPathBuilder appendWebServiceFragment(String  name, String web_service_name , String web_service_operation, String web_service_namespace, String web_service_port){
		sb.append(SEPARATOR).append("fragment").append(LEFT_BRACKET);
		sb.append(WebServiceData.NAME_QK.getFieldName()).append(EQUAL).append(QUOTE).append(name).append(QUOTE);
		sb.append(COMMA).append(WebServiceData.TYPE_QK.getFieldName()).append(EQUAL).append(QUOTE).append(WebServiceData.TYPE).append(QUOTE);
		sb.append(COMMA).append("web_service_name").append(EQUAL).append(QUOTE).append(web_service_name).append(QUOTE);
		sb.append(COMMA).append("web_service_operation").append(EQUAL).append(QUOTE).append(web_service_operation).append(QUOTE);
		sb.append(COMMA).append("web_service_namespace").append(EQUAL).append(QUOTE).append(web_service_namespace).append(QUOTE);
		sb.append(COMMA).append("web_service_port").append(EQUAL).append(QUOTE).append(web_service_port).append(QUOTE);
		sb.append(RIGHT_BRACKET);
		return this;
	}
	
	
	/**
	 * The type value is what QueryPathElement's "fragment" factory uses to choose a class: null or
	 * empty gives FragmentData, WebServiceData.TYPE gives WebServiceData, and anything else gives
	 * R3ServerRequestData.
	 */
	public QueryPathBuilder appendFragment(String name, String type){
		sb.append(SEPARATOR).append("fragment").append(LEFT_BRACKET);
		sb.append(FragmentData.NAME_QK.getFieldName()).append(EQUAL).append(QUOTE).append(name).append(QUOTE);
		sb.append(COMMA).append(FragmentData.TYPE_QK.getFieldName()).append(EQUAL).append(QUOTE).append(type).append(QUOTE);
		sb.append(RIGHT_BRACKET);
		return this;
	}

	/**
	 * Reading the path does not reset the buffer, so a later append extends the same path.
	 */
	public String getPath(){
		return sb.toString();
	}
	
	
}
