/*
 * Builds a query that records an alert rule: a required name, an optional description, which
 * status colours trigger an alert, SNMP and SMTP delivery, scripts and a metric type. It is built
 * either from parsed request parameters, where an absent boolean falls back to its own default, or
 * from a binary stream. write must emit the fields in exactly the order the stream constructor
 * reads them. addActionParameters renders the rule back as a comma-separated action string that
 * leaves out flags equal to their defaults. addQueryParameters appends the entireWeek and
 * overwrite flags as URL-style parameters.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;
import java.util.Map;

/**
 * query that sets the alert on red and/or yellow for a certain type of meta data for the node specified by the path
 * of the query
 */
public class SetAlertRuleQuery extends Query {
    private static final long serialVersionUID = 6644569807946452334L;

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String ALERT_ON_RED = "alert_on_red";
    public static final String ALERT_ON_YELLOW = "alert_on_yellow";
    public static final String ALERT_ON_NO_DATA = "alert_on_no_data";
    public static final String ALERT_ON_GREEN = "alert_on_green";
    public static final String USE_SNMP = "use_snmp";
    public static final String USE_SMTP = "use_smtp";
    public static final String SMTP_ADDRESSES = "smtp_addresses";
    public static final String SCRIPTS = "scripts";

    /**
     * Parsing and rendering share these defaults: a flag equal to its default is left out of the
     * action string, and a missing flag is read back as that default, so the two stay consistent
     * only while both use these constants.
     */
    private static final boolean RED_DFLT = true;
    private static final boolean YLW_DFLT = false;
    private static final boolean GRN_DFLT = true;
    private static final boolean NOD_DFLT = false;
    private static final boolean SNMP_DFLT = false;
    private static final boolean SMTP_DFLT = false;

    public final String name;
    public String description;
    
    public final String smtpAddresses;
    public final String scripts;
    public final byte metricTypeOrdinal;
    public final boolean alertOnRed;
    public final boolean alertOnYellow;
    public final boolean alertOnNoData;
    public final boolean alertOnGreen;
    public final boolean useSnmp;
    public final boolean useSmtp;
    /**
     * entireWeek and overwriteExisting come from the request map rather than the action
     * parameters, and are serialized only for release 16 or later; older streams keep these
     * initial values.
     */
    public boolean entireWeek=false;
    public boolean overwriteExisting = true;
    
    /**
     * Each key is used three ways: to look up the request map, as the query parameter name, and as
     * the field label in write.
     */
    private static String ENTIRE_WEEK = "entireWeek";
    private static String OVERWRITE_EXISTING = "overwrite";

    
    public SetAlertRuleQuery(Map<String, String> requestMap, QueryFactory.Param actionParams)
            throws InvalidQueryException
    {
        super(requestMap, actionParams);

        name = actionParams.getPropertyValue(NAME);
        description = actionParams.getPropertyValue(DESCRIPTION);
        if (null == name) { throw new InvalidQueryException("The required '" + NAME + "' parameter is missing"); }
        // After this line description is never null; name has already been rejected if missing.
        if (null == description) { description = ""; }
        
        alertOnRed = getBooleanPropValue(actionParams, ALERT_ON_RED, RED_DFLT);
        alertOnYellow = getBooleanPropValue(actionParams, ALERT_ON_YELLOW, YLW_DFLT);
        alertOnGreen = getBooleanPropValue(actionParams, ALERT_ON_GREEN, GRN_DFLT);
        alertOnNoData = getBooleanPropValue(actionParams, ALERT_ON_NO_DATA, NOD_DFLT);
        useSnmp = getBooleanPropValue(actionParams, USE_SNMP, SNMP_DFLT);
        useSmtp = getBooleanPropValue(actionParams, USE_SMTP, SMTP_DFLT);
        scripts = actionParams.getPropertyValue(SCRIPTS);
        // With SMTP off the addresses are forced to the empty string whatever was sent; with SMTP
        // on the value is null if the parameter was absent.
        smtpAddresses = useSmtp ? actionParams.getPropertyValue(SMTP_ADDRESSES) : "";
        // Boolean.parseBoolean is true only for "true" in any case, so any other present value
        // sets false; for example overwrite=yes turns overwriteExisting from true to false.
        if(requestMap.get(ENTIRE_WEEK) != null){
            entireWeek = Boolean.parseBoolean(requestMap.get(ENTIRE_WEEK));
        }
        if(requestMap.get(OVERWRITE_EXISTING) != null){
            overwriteExisting = Boolean.parseBoolean(requestMap.get(OVERWRITE_EXISTING));
        }
        // Only the enum ordinal is kept, as a byte; getMetricType indexes Metric.Type.values()
        // with it, so reordering that enum changes what stored ordinals mean.
        metricTypeOrdinal = (byte) getMetricType(actionParams).ordinal();
    }

    private static final boolean getBooleanPropValue(QueryFactory.Param actionParams, String propertyName, boolean defaultValue) {
        String propertyValue = actionParams.getPropertyValue(propertyName);
        // A null or empty value gives the default; anything else is parsed, so "TRUE" gives true
        // and "1" gives false.
        return StringHelper.isEmpty(propertyValue) ? defaultValue : Boolean.parseBoolean(propertyValue);
    }

    public SetAlertRuleQuery(IWritable.DataIn in) throws IOException {
        super(in);
        // The version is kept because the trailing two flags exist only in release 16 streams and
        // later.
        byte version = in.readAndCheckVersion(this);
        this.name = in.readAnyString();
        this.description = in.readAnyString();
        alertOnRed = in.readBoolean();
        alertOnYellow = in.readBoolean();
        alertOnNoData = in.readBoolean();
        useSnmp = in.readBoolean();
        useSmtp = in.readBoolean();
        smtpAddresses = in.readAnyString();
        alertOnGreen = in.readBoolean();
        metricTypeOrdinal = in.readByte();
        scripts = in.readAnyString();
        // the two flags are only in the stream from release 16
        if (16 <= version) {
            entireWeek = in.readBoolean();
            overwriteExisting = in.readBoolean();
        }
    }

    @Override
    public void write(IWritable.DataOut out) throws IOException {
        // alertOnGreen is written after smtpAddresses rather than with the other colours; the
        // stream constructor reads it in the same place, so both must change together.
        super.write(out);
        out.writeVersion();
        
        out.writeAnyString(name, NAME);
        out.writeAnyString(description, DESCRIPTION);
        out.writeBoolean(alertOnRed, ALERT_ON_RED);
        out.writeBoolean(alertOnYellow, ALERT_ON_YELLOW);
        out.writeBoolean(alertOnNoData, ALERT_ON_NO_DATA);
        out.writeBoolean(useSnmp, USE_SNMP);
        out.writeBoolean(useSmtp, USE_SMTP);
        out.writeAnyString(smtpAddresses, SMTP_ADDRESSES);
        out.writeBoolean(alertOnGreen, ALERT_ON_GREEN);
        out.writeByte(metricTypeOrdinal, "type");
        out.writeAnyString(scripts, SCRIPTS);
        // Mirrors the version check in the stream constructor.
        if (out.getTargetRelease() >= 16) {
            out.writeBoolean(entireWeek, ENTIRE_WEEK);
            out.writeBoolean(overwriteExisting, OVERWRITE_EXISTING);
        }
    }

    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        return SessionData.EXECUTE_PRIV;
    }

    public Metric.Type getMetricType() {
        // A stored ordinal outside the enum's range makes this throw
        // ArrayIndexOutOfBoundsException.
        return Metric.Type.values()[metricTypeOrdinal];
    }


    protected String getQueryAction() {
        return "set_alert_rule";
    }

    protected void addActionParameters(StringBuffer action) {
        super.addActionParameters(action);
        // The comma is added only when the superclass already wrote parameters.
        if(action.length() > 0)
            action.append(',');
        // Name and description are always written and UTF-8 encoded; SMTP addresses are appended
        // as they are, and only when SMTP is on and the list is not empty.
        action.append(NAME).append("='").append(StringHelper.encodeUtf8(name)).append("',");
        action.append(DESCRIPTION).append("='").append(StringHelper.encodeUtf8(description)).append('\'');
        addActionParameter(action, ALERT_ON_RED, alertOnRed, RED_DFLT);
        addActionParameter(action, ALERT_ON_YELLOW, alertOnYellow, YLW_DFLT);
        addActionParameter(action, ALERT_ON_NO_DATA, alertOnNoData, NOD_DFLT);
        addActionParameter(action, ALERT_ON_GREEN, alertOnGreen, GRN_DFLT);
        addActionParameter(action, USE_SNMP, useSnmp, SNMP_DFLT);
        addActionParameter(action, USE_SMTP, useSmtp, SMTP_DFLT);
        if (useSmtp && !StringHelper.isEmpty(smtpAddresses)) {
            action.append(',').append(SMTP_ADDRESSES).append("='").append(smtpAddresses).append('\'');
        }
        addMetricTypeOrdinalToAction(action, metricTypeOrdinal);
        // Scripts are omitted when null, so an action string parsed back yields null again.
        if (scripts != null) {
            action.append(',').append(SCRIPTS).append("='").append(StringHelper.encodeUtf8(scripts)).append('\'');
        }
    }

    /**
     * Reuses the action rendering, so the text includes the superclass parameters as well.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        addActionParameters(buf);
        return buf.toString();
    }

    /** Adds a parameter to the query string, only if it's not the default */
    protected static final void addActionParameter(StringBuffer action, String name, boolean value, boolean dflt) {
        // For example alertOnRed false with default true appends ",alert_on_red='false'", while
        // alertOnRed true appends nothing.
        if (value != dflt)
            action.append(',').append(name).append("='").append(value).append('\'');
    }

    protected void addQueryParameters(StringBuffer query) {
        super.addQueryParameters(query);
        // Both flags are always appended, even at their defaults, for example
        // "&entireWeek=false&overwrite=true".
        query.append("&").append(ENTIRE_WEEK).append('=').append(entireWeek);
        query.append('&').append(OVERWRITE_EXISTING).append("=").append(overwriteExisting);
    }
    
}
