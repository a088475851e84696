/*
 * Builds the enterprise server query that deletes node meta data of one type, using a parent
 * summary handle's settings. The inherited assembly calls getAction, buildActionParams and
 * buildPath on the first getQuery call and caches the result.
 */
package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.util.StringHelper;

import junit.framework.Assert;

public class DeleteMetaDataHandle extends EnterpriseServerDataHandle<Boolean>
{
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    private static final String ACTION = "delete_meta"; //$NON-NLS-1$
    /**
     * Sent through name() without escaping, as the type parameter.
     */
    private final INodeMetaDataItem.Type type;

    ///////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////

    DeleteMetaDataHandle(SummaryDataHandle parentDataHandle, INodeMetaDataItem.Type type)
    {
        // Copies granularity, group by, server id, path and other action params from the parent.
        // The action copied there is unused, because getAction is overridden below.
        super(parentDataHandle);
        this.type = type;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Operations
    ///////////////////////////////////////////////////////////////////////////

    public String getAction()
    {
        return(ACTION);
    }

    protected String buildActionParams()
    {
        // A granularity must be set. Its name has =, ' and " escaped.
        String actionParams =
                new StringBuffer()
                        .append("name=")                                                              //$NON-NLS-1$
                        .append('\'')                                                                 //$NON-NLS-1$
                        .append(StringHelper.escape(getGranularity().getName(), ESCAPE_CHARS))        //$NON-NLS-1$
                        .append('\'')                                                                 //$NON-NLS-1$
                        .toString();

        // Example: granularity 1h and type X give name='1h',type='X'. The inherited other action
        // params are not appended.
        actionParams =
                new StringBuffer()
                    .append(actionParams)
                    .append(",type=")
                    .append('\'')
                    .append(type.name())
                    .append('\'')
                    .toString();

        return actionParams;
    }

    protected String buildPath()
    {
        return getPath();
    }

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString)
    {
        // This is reached when the expected probe group is All Probe Groups, and it fails on every
        // call.
        Assert.assertTrue(false);
    }


}
