/*
 * Carries one SOAP fault (a code, a reason and a detail) and serializes it as an int token
 * followed by three strings, in the same order the stream constructor reads them back. The code is
 * held either as a symbol-table token or as a raw string. Each getFaultCode overload reduces it to
 * one of five canonical SOAP 1.2 names, mapping Client and Server to Sender and Receiver and
 * anything unrecognised to Receiver. A static, lock-guarded set of excluded codes is filled from
 * properties by setExcludedFaults and queried by isExcludedFault.
 */
package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SOAPFaultData implements IWritable {
    public static final String SOAP_FAULT_VERSION_MISMATCH = "VersionMismatch";
    public static final String SOAP_FAULT_MUST_UNDERSTAND = "MustUnderstand";
    public static final String SOAP_FAULT_DATA_ENCODING_UNKNOWN = "DataEncodingUnknown";
    public static final String SOAP_FAULT_SENDER = "Sender";
    public static final String SOAP_FAULT_CLIENT = "Client";
    public static final String SOAP_FAULT_RECEIVER = "Receiver";
    public static final String SOAP_FAULT_SERVER = "Server";
    /**
     * Keys are upper-cased names so the lookup in extractStandardSoap12FaultCode ignores case;
     * values are the canonical spellings returned to callers.
     */
    private final static Map<String, String> SOAP_FAULT_CODES = new HashMap<String, String>();

    static {
        SOAP_FAULT_CODES.put(SOAP_FAULT_VERSION_MISMATCH.toUpperCase(), SOAP_FAULT_VERSION_MISMATCH);
        SOAP_FAULT_CODES.put(SOAP_FAULT_MUST_UNDERSTAND.toUpperCase(), SOAP_FAULT_MUST_UNDERSTAND);
        SOAP_FAULT_CODES.put(SOAP_FAULT_DATA_ENCODING_UNKNOWN.toUpperCase(), SOAP_FAULT_DATA_ENCODING_UNKNOWN);
        SOAP_FAULT_CODES.put(SOAP_FAULT_SENDER.toUpperCase(), SOAP_FAULT_SENDER);
        // "Client" folds into "Sender" here, and "Server" folds into "Receiver" two lines below,
        // so only five distinct values exist.
        SOAP_FAULT_CODES.put(SOAP_FAULT_CLIENT.toUpperCase(), SOAP_FAULT_SENDER);
        SOAP_FAULT_CODES.put(SOAP_FAULT_RECEIVER.toUpperCase(), SOAP_FAULT_RECEIVER);
        SOAP_FAULT_CODES.put(SOAP_FAULT_SERVER.toUpperCase(), SOAP_FAULT_RECEIVER);
    }

    /**
     * Holds -1 when the fault was built from a code string, which the symbol-table overload of
     * getFaultCode treats as "no code".
     */
    private final int codeToken;
    private String codeString;
    private final String reason;
    private final String detail;
    /**
     * Shared by all threads; both static methods synchronize on this set itself.
     */
    private final static Set<String> excluded_soap_fault_codes = new HashSet();
    private static final String SOAP_FAULTS_EXCLUDED_PROPERTY = "soap.faults.excluded";

    public SOAPFaultData(int codeToken, String reason, String detail) {
        this.codeToken = codeToken;
        this.codeString = null;
        this.reason = reason;
        this.detail = detail;
    }

    public SOAPFaultData(String codeString, String reason, String detail) {
        this.codeToken = -1;
        this.codeString = codeString;
        this.reason = reason;
        this.detail = detail;
    }

    /**
     * Field order must match write(): token, reason, detail, then codeString.
     */
    public SOAPFaultData(DataIn input) throws IOException {
        this.codeToken = input.readInt();
        this.reason = input.readAnyString();
        this.detail = input.readAnyString();
        this.codeString = input.readAnyString();
    }

    public Class getWritableClass() {
        return getClass();
    }

    public void write(DataOut output) throws IOException {
        output.writeInt(codeToken, "codeToken");
        output.writeAnyString(reason, "reason");
        output.writeAnyString(detail, "detail");
        output.writeAnyString(codeString, "codeString");
    }

    public String getFaultCode() {
        // A fault built from a token has a null codeString, so this overload gives Receiver for
        // it; token-based faults need the symbol-table overload.
        if (null == codeString) return SOAP_FAULT_RECEIVER;
        return extractStandardSoap12FaultCode(codeString);
    }

    public String getFaultCode(
        IStringSymbolTable probeSymbolTable) {
        // A fault built from a string has token -1, so this overload gives Receiver for it even
        // when codeString is set.
        if (codeToken == -1) return SOAP_FAULT_RECEIVER;
        return extractStandardSoap12FaultCode(probeSymbolTable.getString(codeToken));
    }

    public String getFaultReason() {
        return reason;
    }

    public Metric.Desc[] getMetricDescs(String faultCode) {
        return new Metric.Desc[]{new Metric.Desc("SOAP Fault", faultCode, Metric.Units.COUNT)};
    }

    public String getFaultDetail() {
        return detail;
    }

    /**
     * Example: "soap:env:Client.Auth" keeps "Client.Auth" after the last colon, is cut at the dot
     * to "Client", is upper-cased to "CLIENT" and maps to "Sender". A code without a colon is kept
     * whole, because lastIndexOf returns -1.
     */
    private String extractStandardSoap12FaultCode(String code)
    {
        // find "end" code, as in "soap:env:Sender"
        String soapFaultCode = code.substring(code.lastIndexOf(':') + 1, code.length());
        // chop any dotted qualifiers off the end
        if (soapFaultCode.indexOf('.') != -1) {
            soapFaultCode = soapFaultCode.substring(0, soapFaultCode.indexOf('.'));
        }
        // case insensitive lookup
        soapFaultCode = SOAP_FAULT_CODES.get(soapFaultCode.toUpperCase());
        if (null == soapFaultCode) {
            String msg = "Converting non-standard fault code [" + code + "] to [" + SOAP_FAULT_RECEIVER + "]";
            InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.CORRELATION, msg).warning(msg);
            return SOAP_FAULT_RECEIVER;
        }
        return soapFaultCode;
    }

    /**
     * The match is exact and case-sensitive, so pass the canonical name that getFaultCode returns.
     */
    public static boolean isExcludedFault(String code) {
        synchronized (excluded_soap_fault_codes) {
            return excluded_soap_fault_codes.contains(code);
        }
    }

    /**
     * Replaces the whole set under the lock. Readers never see it half-filled. The fallback list
     * holds every canonical code except Receiver.
     */
    public static void setExcludedFaults(PropertiesUtil properties) {
        synchronized (excluded_soap_fault_codes) {
            excluded_soap_fault_codes.clear();
            List<String> faults = properties.getPropertyArrayList(SOAP_FAULTS_EXCLUDED_PROPERTY, Arrays.asList(new String[]{
                SOAP_FAULT_VERSION_MISMATCH,
                SOAP_FAULT_MUST_UNDERSTAND,
                SOAP_FAULT_DATA_ENCODING_UNKNOWN,
                SOAP_FAULT_SENDER
            }));
            excluded_soap_fault_codes.addAll(faults);
        }
    }

}
