/*
 * Maps a status change to one of four trigger kinds and renders an alert's trigger set as Groovy
 * DSL flags. getTriggerType returns null for changes that cannot alert; getType throws on them and
 * isAlertable tests for them.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.data.graph.StatusChangeEvent;

import java.util.Set;

/**
 * The set of alertable status changes
 */
public enum AlertTriggerType {

    STATUS_CHANGE_TO_RED("red"),
    STATUS_CHANGE_TO_YELLOW("yellow"),
    STATUS_CHANGE_TO_NO_RECENT_DATA("no_data"),
    STATUS_CHANGE_TO_GREEN("green");

    public final String shortName;


    AlertTriggerType(String color) {
        this.shortName = color;
    }


    /**
     * Returns null for a change to green from any status other than yellow or red (for example 1
     * to 2), and for codes outside 1 to 4.
     */
    private static final AlertTriggerType getTriggerType(StatusChangeEvent event) {

        // status codes: 1 = no recent data, 2 = green, 3 = yellow, 4 = red
        switch( event.getNewStatus() ) {
            case 1:
                return STATUS_CHANGE_TO_NO_RECENT_DATA;
            case 2:
                // green only counts when coming back from yellow or red
                if (event.getOldStatus() == 3 || event.getOldStatus() == 4) {
                    return STATUS_CHANGE_TO_GREEN;
                }
                break;
            case 3:
                return STATUS_CHANGE_TO_YELLOW;
            case 4:
                return STATUS_CHANGE_TO_RED;
        }

        return null;
    }


    /**
     * Callers can check isAlertable first to avoid the exception.
     */
    public static final AlertTriggerType getType(StatusChangeEvent event) {

        AlertTriggerType type = getTriggerType(event);
        if (type != null) {
            return type;
        }

        throw new IllegalArgumentException("No AlertTriggerType for new status: " + event);
    }


    public static final boolean isAlertable(StatusChangeEvent event) {
        return getTriggerType(event) != null;
    }


    public static final void appendGroovyDsl(final StringBuilder sb, final Set<String> triggers) {

        // uses on_<shortName> rather than the enum names
        for (final AlertTriggerType att : AlertTriggerType.values()) {
            // Every constant is written in declaration order as true or false by enum name;
            // {"STATUS_CHANGE_TO_RED"} gives "on_red:true, on_yellow:false, on_no_data:false,
            // on_green:false, " with a trailing separator.
            sb.append("on_").append(att.shortName).append(':');
            sb.append(triggers.contains(att.name())).append(", ");
        }
    }

}
