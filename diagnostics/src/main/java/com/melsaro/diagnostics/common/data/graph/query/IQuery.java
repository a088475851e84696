/*
 * Defines what every query exposes to engines and results, and extends IWritable so that queries
 * travel in the stream form their implementations write.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.util.ArrayList;

/**
 * The common query fields
 */
public interface IQuery extends IWritable {

    /**
     * Positions in the getPath list: the group-by element sits at index 1 and the transaction at
     * index 2; GetThresholdsQuery reads its group-by from index 1 of a two-element path.
     */
    public static final int GROUPBY_PATH_INDEX = 1;
    public static final int TXN_PATH_INDEX = 2;

    /**
     * String values naming the response formats.
     */
    public static final String RESPONSE_XML = "xml";
    public static final String RESPONSE_JAVA_SERIALIZED = "java";
    public static final String RESPONSE_WRITABLE = "writable";
    public static final String RESPONSE_EXCEL = "excel";
    public static final String RESPONSE_HTML = "html";
    public static final String RESPONSE_JSON = "json";


    ArrayList<IQueryPathElement> getPath();

    String getName();

    QueryTimeRange getQueryTimeRange();

    public String getDataSetName();

    String getQueryParameters();
    
    int getLimit();
    
    String getResponseFormat();

    public IGranularityData getGranularity();

    public void setGranularity(IGranularityData granularity);

    public ProbeData getForcedPullProbe();

}
