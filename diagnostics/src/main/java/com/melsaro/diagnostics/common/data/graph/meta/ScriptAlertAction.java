/*
 * Holds the distinct, trimmed script names for a script alert action, kept in the order they were
 * added. Names arrive one at a time or as a comma separated string, and the list is written into
 * the Groovy DSL under the scripts key.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.util.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ScriptAlertAction extends AbstractAlertAction {

    private static final long serialVersionUID = 6301387449659677059L;

    private final Collection<String> scripts = new ArrayList<String>();

    public ScriptAlertAction(boolean enabled, String scripts) {
        super(Type.SCRIPT, enabled);
        if (!StringHelper.isEmpty(scripts)) {
            addScripts(scripts);
        }
    }

    /**
     * Trimming comes first, so " a" and "a" count as the same script, and a duplicate returns
     * false. A null script throws from trim.
     */
    public boolean addScript(String script) {
        script = script.trim();
        return !scripts.contains(script) && scripts.add(script);
    }

    public boolean addScripts(String csvScripts) {
        // There is no escaping. For "a, b,a" the pieces are "a", " b" and "a", so "a" and "b" are
        // added, the last "a" is dropped as a duplicate, and the result is true. An empty piece
        // such as the middle one of "a,,b" is added once as an empty string.
        String[] scripts = csvScripts.split(",");
        boolean changed = false;
        for (String script : scripts) {
            if (addScript(script)) {
                changed = true;
            }
        }
        return changed;
    }

    public Collection<String> getScripts() {
        return Collections.unmodifiableCollection(scripts);
    }

    @Override
    public final void appendGroovyDsl(StringBuilder sb) {
        appendGroovyDslCollection(sb, "scripts:", scripts);
    }


    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScriptAlertAction)) {
            return false;
        }

        final ScriptAlertAction otherAction = (ScriptAlertAction) o;

        if (!scripts.equals(otherAction.scripts)) {
            return false;
        }

        return true;
    }

}
