/*
 * A fragment aggregate that can report itself to a smoke test. It keeps the begin-smoke-test
 * event, the probe, and the symbol and transaction tables given at construction. debug() renders
 * the aggregated tree with appendCommandString and sends the text to the probe host's verify port
 * under the "aggregation" label. Its other overrides return the same fixed defaults as the parent
 * class.
 */
package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.data.captureevents.IBeginSmokeTestEvent;
import com.melsaro.diagnostics.common.io.SOAPFaultData;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.IDebugFragmentNode;

public class DebugFragmentAggregateNode
    extends FragmentAggregateNode implements IDebugFragmentNode
{
    private IBeginSmokeTestEvent beginSmokeTestEvent;
    private ProbeInfo probe;
    private IStringSymbolTable globalSymbolTable;
    private TxnInfoTable txnInfoTable;

    public DebugFragmentAggregateNode(int fragmentNameId, IBeginSmokeTestEvent beginSmokeTestEvent, ProbeInfo probe, IStringSymbolTable globalSymbolTable, TxnInfoTable txnInfoTable)
    {
        super(fragmentNameId);
        this.beginSmokeTestEvent = beginSmokeTestEvent;
        this.probe = probe;
        this.globalSymbolTable = globalSymbolTable;
        this.txnInfoTable = txnInfoTable;
    }

    @Override
    public IBeginSmokeTestEvent getBeginSmokeTestEvent() {
        return beginSmokeTestEvent;
    }

    @Override
    public void debug()
    {
        // The test id is resolved from the probe's own symbol table, not from the global one.
        String testId = probe.symbolTable.getString(beginSmokeTestEvent.getTestIdToken());

        StringBuffer buf = new StringBuffer();
        // appendCommandString casts this node's parent to ProbeNode, so the node must be attached
        // under a ProbeNode before debug runs.
        this.appendCommandString(buf, globalSymbolTable, probe.symbolTable, txnInfoTable, probe.methodInfoTable);
        // getBytes with no argument encodes with the platform default charset.
        byte[] data = buf.toString().getBytes();
        SmokeTestClient.sendSmokeTestData(probe.getProbeHostName(), probe.currentState().verifyPort, testId, "aggregation", data);
    }

	@Override
	public boolean traceInstanceTree()
	{
		return false;
	}

    @Override
    public boolean isUserTagged() {
        return false;
    }

    @Override
    public SOAPFaultData getSoapFaultData() {
        return null;
    }

    @Override
    public String getFirstExceptionType() {
        return null;
    }

    @Override
    public long getFragmentStartTime() {
        return 0;
    }
}
