/*
 * Builds the enterprise server query that fetches node meta data for a parent summary handle's
 * settings. On the first getQuery call, the inherited assembly joins the fixed action, a parameter
 * naming the granularity and the parent's path, then keeps that query.
 */
package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaDataHolder;
import com.melsaro.diagnostics.common.util.StringHelper;

import junit.framework.Assert;

public class GetMetaDataHandle extends EnterpriseServerDataHandle<NodeMetaDataHolder>
{
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    private static final String ACTION = "get_meta"; //$NON-NLS-1$

    ///////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////

    GetMetaDataHandle(SummaryDataHandle parentDataHandle)
    {
        // Takes over the parent's granularity, group by, server id, path and other action params.
        // The action it copies is replaced by getAction.
        super(parentDataHandle);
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
        // Fails if no granularity is set. Example: 1h yields name='1h', later bracketed and
        // URL-encoded. The parent's other action params are not included.
        String actionParams =
                new StringBuffer()
                        .append("name=")                                                              //$NON-NLS-1$
                        .append('\'')                                                                 //$NON-NLS-1$
                        .append(StringHelper.escape(getGranularity().getName(), ESCAPE_CHARS))        //$NON-NLS-1$
                        .append('\'')                                                                 //$NON-NLS-1$
                        .toString();

        return actionParams;
    }

    protected String buildPath()
    {
        // The group by and probe group are added around this path during query assembly.
        return getPath();
    }

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString)
    {
        // The assertion fails whenever validation expects All Probe Groups.
        Assert.assertTrue(false);
    }


}
