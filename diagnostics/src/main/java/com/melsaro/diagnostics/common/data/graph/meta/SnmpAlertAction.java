/*
 * An SNMP alert action with no settings beyond enabled, and only an enabled one writes itself into
 * the Groovy DSL.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

public class SnmpAlertAction extends AbstractAlertAction {

    static final long serialVersionUID = 8867303641793448675L;

    public SnmpAlertAction(boolean enabled) {
        super(Type.SNMP, enabled);
    }

    @Override
    public final void appendGroovyDsl(StringBuilder sb) {
        if (isEnabled()) {
            sb.append("snmp:true, ");
        }
    }
}
