/*
 * Wraps a set of alert events and writes them as a JSON "alert_events" member holding an array.
 * Each written event is enclosed in braces here, because AlertEvent.writeJson emits only the
 * members.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Set;

public final class AlertEventHolder implements Serializable, JsonSerialization {

    private static final long serialVersionUID = -4696433408482564011L;

    private final Set<AlertEvent> alertEventSet;

    public AlertEventHolder(final Set<AlertEvent> alertEventSet) {
        // Keeps the passed set itself rather than a copy.
        this.alertEventSet = alertEventSet;
    }

    public Set<AlertEvent> getAlertEventSet() {
        return alertEventSet;
    }

    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {

        output.write("\"alert_events\"");
        output.write(":");
        output.write("[");

        boolean first = true;
        for (AlertEvent event : alertEventSet) {

            // events without metric units are not written
            if (event.getMetricUnits() == null) {
                continue;
            }
            
            // first stays true until an event is actually written, so skipped events never cause a
            // leading or doubled comma.
            if (!first) {
                output.write(",");
            }

            output.write("{");

            event.writeJson(output, context);
            output.write("}");
            first = false;
        }

        output.write("]");
    }
}
