/*
 * Exposes summary fields of a selected instance and the callbacks run when it is selected and
 * afterwards post-processed, plus a helper that turns exception type names into integer codes.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeRecord;
import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;

public interface IInstanceSelection
{
    public long getStartTime();

    public long getTotalTime();

    public boolean isCrossVMTagged();

    public boolean isOnDemandTagged();

    public boolean hasSoapFault();

    public String getSoapFaultCode();

    public int getFragmentFirstExceptionCode();

    public void instanceSelected(InstanceTreeRecord instance, boolean withFullInstance, IInstanceNode instanceNode);

    public void postProcessSelectedInstance(long startTime, IDBConnectionStringMask connectionStringMask);

    public static class ExceptionEncoder
    {
        public static int codeFor(String exceptionType)
        {
            // Null maps to 0; otherwise the hash is masked to its low 30 bits, giving 0 to
            // 0x3fffffff, e.g. a hash of -1 becomes 0x3fffffff. Distinct types can share a code.
            return null == exceptionType ? 0 : exceptionType.hashCode() & 0x3fffffff;
        }
    }
}
