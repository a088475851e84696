/*
 * Marks a fragment recorded during a smoke test. It keeps the begin event and tags the fragment
 * name with a suffix. debug writes the fragment as text and sends it, labelled correlation and
 * with the test id, to the probe's host on the verify port from the probe's current state.
 */
package com.melsaro.diagnostics.ec.correlation;

import com.melsaro.diagnostics.common.data.captureevents.IBeginSmokeTestEvent;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.IDebugFragmentNode;
import com.melsaro.diagnostics.ec.api.IURIAggregator;

public class DebugFragmentInstanceNode
    extends TimeoutFragmentInstanceNode implements IDebugFragmentNode
{
    private IStringSymbolTable globalSymbolTable;

    private ProbeInfo probe;

    private TxnInfoTable txnInfoTable;


    public DebugFragmentInstanceNode(IBeginSmokeTestEvent beginSmokeTestEvent,
            ProbeInfo probe, IStringSymbolTable globalSymbolTable,
            TxnInfoTable txnInfoTable, long fragmentTimeout)
    {
        // The timeout goes to TimeoutFragmentInstanceNode; this class adds no timeout handling of
        // its own.
        super(fragmentTimeout);
        this.beginSmokeTestEvent = beginSmokeTestEvent;
        this.probe = probe;
        this.globalSymbolTable = globalSymbolTable;
        this.txnInfoTable = txnInfoTable;

    }

    public IBeginSmokeTestEvent getBeginSmokeTestEvent()
    {
        return beginSmokeTestEvent;
    }

    public String getFragmentName(IStringSymbolTable probeSymbolTable,
            IURIAggregator aggregator)
    {
        // The base name gets ":smoke" appended, so a fragment named checkout is reported as
        // checkout:smoke.
        String fragmentName = super.getFragmentName(probeSymbolTable, aggregator);
        fragmentName += ":smoke";
        return fragmentName;
    }

    public void debug()
    {
        // The test id is a token in the probe's own symbol table, not the global one.
        String testId = probe.symbolTable.getString(beginSmokeTestEvent
                .getTestIdToken());

        StringBuilder buf = new StringBuilder();

        appendToBuffer(buf, globalSymbolTable, probe.symbolTable, txnInfoTable, probe.methodInfoTable);
        // getBytes uses the platform default charset, so non-ASCII names are encoded according to
        // the JVM's default encoding.
        byte[] data = buf.toString().getBytes();

        SmokeTestClient.sendSmokeTestData(probe.getProbeHostName(), probe
                .currentState().verifyPort, testId, "correlation", data);
    }

    private IBeginSmokeTestEvent beginSmokeTestEvent;

}
