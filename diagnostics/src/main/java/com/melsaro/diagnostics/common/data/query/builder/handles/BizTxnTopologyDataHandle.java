package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.TimeInterval;
import com.melsaro.diagnostics.common.logging.Loggers;

/**
 * A data handle used to get the biz txn's topology.
 */
public class BizTxnTopologyDataHandle extends AbstractTopologyDataHandle {

    /**
     * "<Customer>" is a placeholder that buildPath replaces with the group-by display name.
     */
    private static final String URI_PATH = "/rest/biztxns/customer/<Customer>/graph/";

    /**
     * Set the <code>GroupBy</code>, the <code>String</code> id of the biz txn, and the <code>DataSource</code>.
     * 
     * @param dataSource
     * @param groupBy
     * @param txnId
     * @param granularity
     * @param timeInterval
     * @throws IllegalArgumentException
     */
    public BizTxnTopologyDataHandle(DataSource dataSource, GroupBy groupBy, String txnId,
            IGranularityData granularity, TimeInterval timeInterval) throws IllegalArgumentException {
        // Both helpers are static because they must run before the super constructor.
        super(dataSource, buildPath(txnId, groupBy), buildQuery(granularity, timeInterval));
    }

    /**
     * This method creates the path by substituting the specified <code>GroupBy</code> and <code>String</code> id of the
     * biz txn into the apropos uri.
     * 
     * @param groupBy
     * @param txnId
     */
    private static String buildPath(String txnId, GroupBy groupBy) {
        // A null or empty id is only logged, not thrown, and the path becomes null. The handle's
        // query and args then stay null.
        if (txnId == null || txnId.length() == 0) {
            Loggers.USER_INTERFACE.severe("Exception determining biztxn id; the id is null. \n"); //$NON-NLS-1$
        }
        // For example, display name "Acme" and id "42" give /rest/biztxns/customer/Acme/graph/
        // followed by the BIZTXN_ID_QK field name, then "=42". The groupBy must not be null when
        // the id is present.
        return (txnId != null && txnId.length() != 0) ? (URI_PATH.replace("<Customer>", groupBy.getDisplayName()) + BizTxnData.BIZTXN_ID_QK.getFieldName()) + '=' + txnId : null; //$NON-NLS-1$
    }
}
