package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.scripting.groovy.GroovyUtil;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.Serializable;
import java.util.Collection;

/**
 * Defines what to do when an alert event occurs.
 */
public abstract class AbstractAlertAction implements Serializable {

    @SuppressWarnings({"UnusedDeclaration"})
    static final long serialVersionUID = 5714522928791051796L;

    public static enum Type {
        SNMP,
        SMTP,
        SCRIPT;

        @SuppressWarnings({"UnusedDeclaration"})
        private static final long serialVersionUID = 2965304698391928978L;
    }

    private final Type type;

    private final boolean enabled;

    protected AbstractAlertAction(Type type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * Retrieves the type for the Action instance. Should never be null.
     *
     * @return the Type of the Action
     */
    public Type getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof AbstractAlertAction)) {
            return false;
        }

        final AbstractAlertAction abstractAlertAction = (AbstractAlertAction) o;

        if (enabled != abstractAlertAction.enabled) {
            return false;
        }
        // Types are compared by name rather than by identity, so an action still matches when its
        // enum constant comes from a different class loader or a deserialized copy.
        if (!type.name().equals((abstractAlertAction.type.name()))) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = type.hashCode();
        // Example: enabled adds 1, so two actions of the same type that differ only in enabled get
        // hashes one apart.
        result = 29 * result + (enabled ? 1 : 0);
        return result;
    }

    public abstract void appendGroovyDsl(StringBuilder sb);

    /**
     * Appends the given name followed by a quoted, comma-delimited list of the non-empty values, e.g. name"the,cat,sat",
     * Nothing is appended if the set is empty or its first value is empty.
     *
     * @param sb        to write to
     * @param nameOfCollection adds the given name before the collection items
     * @param set       values to use
     */
    public final void appendGroovyDslCollection(StringBuilder sb, String nameOfCollection, Collection<String> set) {

        // Only the first value is checked here, so a set whose first value is non-empty but whose
        // others are all empty still writes name"" with nothing between the quotes.
        if (set.isEmpty() || StringHelper.isEmpty(set.iterator().next())) {
            return;
        }

        sb.append(nameOfCollection).append('"');

        // need to escape quotes
        // need to ',' the non-first value
        boolean first = true;
        for (String addr : set) {

            // Empty values are skipped without setting first to false, so no leading or doubled
            // commas appear.
            if (!StringHelper.isEmpty(addr)) {

                if (!first) {
                    sb.append(',');
                }
                else {
                    first = false;
                }

                addr = GroovyUtil.escapeForScriptBinding(addr);
                sb.append(addr);
            }
        }

        // The trailing comma and space let the next DSL entry follow directly, matching the other
        // appenders.
        sb.append("\", ");
    }

}
