/*
 * Base class for readers that take events from one probe, keeping that probe's ProbeInfo and name.
 * Incoming symbols and locations are registered in the ProbeInfo tables, and tokens are turned
 * back into text through its symbol table. A repeated symbol or location shows up as an
 * IllegalArgumentException from ProbeInfo; it is logged as severe and the reader goes on.
 * probeInfo must be assigned before getSymbol, addSymbol or addLocation runs, since each one
 * dereferences it. Subclasses supply the event channel and the data-pull registration flag.
 */
package com.melsaro.diagnostics.ec.communication;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.mediator.IIncomingEventStream;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.StateRunnable;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;

public abstract class BaseEventReader extends StateRunnable
{
    protected ProbeInfo probeInfo;
    protected String probeName;

    public ProbeInfo getProbeInfo()
    {
        return probeInfo;
    }

    public String getProbeName()
    {
        return probeName;
    }

    /**
     * A token of -1 means no symbol, so the literal "-1" is returned without a table lookup; this
     * keeps log messages readable when a token is missing.
     */
    public String getSymbol(int token)
    {
        if(-1 != token)
        {
            return probeInfo.symbolTable.getString(token);
        }
        else
        {
            return "-1";
        }
    }

    public abstract void closeChannel();
    public abstract IIncomingEventStream getChannel();
    public abstract boolean isRegisteringForDataPulls();

    /**
     * The correlation trace text is only concatenated when that logger is enabled for level 4, so
     * ordinary runs skip building the string.
     */
    protected void addSymbol(int token, String value)
    {
        if(Loggers.CORRELATION.isEnabledFor(4))
        {
            Loggers.CORRELATION.io
            (
                "probe: " + probeInfo.getProbeName() + " " +
                "symbol: token: " + token + " value: \"" + value + "\""
            );
        }
        try
        {
            // intern() returns the canonical String instance, so identical symbol text from any
            // probe is held as one shared object.
            value = value.intern();
            probeInfo.symbolTable.updateToken(token, value);
        }
        catch(IllegalArgumentException iae)
        {
            // A rejected token is reported with both the new value and the text getSymbol
            // currently resolves for it, and the exception is not rethrown.
            StringBuffer buf = new StringBuffer();
            buf.append("probe ").append(probeName).append(" sent duplicate symbol ");
            buf.append(token).append('=').append(value);
            buf.append(" existing symbol: ");
            buf.append(getSymbol(token));
            Loggers.EVENTLISTENER.severe(buf.toString());
        }
    }

    /**
     * Returns the MethodData built by ProbeInfo for a new location. If ProbeInfo rejects the id as
     * a duplicate, it returns whatever locationDataTable holds for locationId instead.
     */
    protected MethodInfoTable.MethodData addLocation(
        int locationId,
        int calleeClassNameToken,
        int calleeMethodNameToken,
        int layerToken,
        int callerClassNameToken,
        int callerMethodNameToken,
        int callerLineNumber,
        int layerTypeId)
    {
        if(Loggers.CORRELATION.isEnabledFor(4))
        {
            Loggers.CORRELATION.io
            (
                "probe: " + probeInfo.getProbeName() + " " +
                "location: " + " locationId: " + locationId +
                " calleeClassNameToken: " + calleeClassNameToken +
                " calleeMethodNameToken: " + calleeMethodNameToken +
                " layerToken: " + layerToken +
                " callerClassNameToken: " + callerClassNameToken +
                " callerMethodNameToken: " + callerMethodNameToken +
                " callerLineNumber: " + callerLineNumber
            );
        }
        try
        {
            //add the location data to the probe info
            return probeInfo.addLocation(
                        locationId,
                        calleeClassNameToken,
                        calleeMethodNameToken,
                        layerToken,
                        callerClassNameToken,
                        callerMethodNameToken,
                        callerLineNumber,
                        layerTypeId
                     );
        }
        catch(IllegalArgumentException iae)
        {
            StringBuffer buf = new StringBuffer();
            MethodInfoTable.MethodData data;
            // The entry is looked up before the message is built so that it can be returned once
            // logging is done.
            data = (MethodInfoTable.MethodData)probeInfo.locationDataTable.getData(locationId);
            buf.append("probe ").append(probeName).append(" sent duplicate location ");
            buf.append(locationId).append(": <").append(getSymbol(layerToken));
            buf.append('>').append(getSymbol(calleeClassNameToken));
            buf.append('.').append(getSymbol(calleeMethodNameToken));
            buf.append(" from ").append(getSymbol(callerClassNameToken));
            buf.append('.').append(getSymbol(callerMethodNameToken));
            buf.append(':').append(callerLineNumber);
            buf.append("\n\texisting location: ");
            buf.append("<").append(getSymbol(layerToken));
            buf.append('>').append(getSymbol(calleeClassNameToken));
            buf.append('.').append(getSymbol(calleeMethodNameToken));
            Loggers.EVENTLISTENER.severe(buf.toString());
            return data;
        }
    }
}
