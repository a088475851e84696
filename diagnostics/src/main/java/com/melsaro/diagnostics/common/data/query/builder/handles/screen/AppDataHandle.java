package com.melsaro.diagnostics.common.data.query.builder.handles.screen;

import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

/**
 * The data handle used for initiating a {@link com.melsaro.diagnostics.common.data.query.builder.DataQuery}. This data handle
 * will be used to retrieve AppData from the Agent.
 *
 */
public class AppDataHandle extends DataHandle<String>
{
    private static final String COMPONENT = "appDataFactory";
    private static final String CREATE_PARAMETER = "create";

    private final String query;

    /**
     * Constructor
     *
     * @param dataSource
     *          the source that provides the implementation for acquiring the AppData
     */
    public AppDataHandle(DataSource dataSource)
    {
        super(dataSource);

        // Built once here; getQuery always returns the same "/appDataFactory/?create" string.
        StringBuffer queryBuffer = new StringBuffer();
        queryBuffer.append("/").append(COMPONENT);
        queryBuffer.append("/?").append(CREATE_PARAMETER);

        this.query = queryBuffer.toString();
    }

    /**
     * @see DataHandle#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Identity only, so two handles on the same source never compare equal, though hashCode is
        // by query and stays consistent with this.
        return this == obj;
    }

    /**
     * @see DataHandle#getCacheValidityLength()
     */
    @Override
    public int getCacheValidityLength()
    {
        // Cached results never expire by age for this handle.
        return Integer.MAX_VALUE;
    }

    /**
     * @see DataHandle#getQuery()
     */
    @Override
    public String getQuery()
    {
        return this.query;
    }

    /**
     * @see DataHandle#getUpdateFrequency()
     */
    @Override
    public int getUpdateFrequency()
    {
        // Same refresh frequency as the custom screen handles.
        return 600;
    }

    /**
     * @see DataHandle#hashCode()
     */
    @Override
    public int hashCode() {
        return getQuery().hashCode();
    }
}
