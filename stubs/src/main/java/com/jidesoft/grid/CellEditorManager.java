/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): the cell editor factories registered per value type and editor context.
 */
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;

import javax.swing.CellEditor;

public final class CellEditorManager {

    private static final Map<String, CellEditorFactory> FACTORIES = new HashMap<String, CellEditorFactory>();

    private CellEditorManager() {
    }

    private static String key(Class type, Object context) {
        return type.getName() + "|" + context;
    }

    public static synchronized void registerEditor(Class type, CellEditorFactory factory, Object context) {
        FACTORIES.put(key(type, context), factory);
    }

    public static synchronized void unregisterEditor(Class type, Object context) {
        FACTORIES.remove(key(type, context));
    }

    /** A new editor for the type and context (walking up the superclasses), or null. */
    public static synchronized CellEditor getEditor(Class type, Object context) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            CellEditorFactory factory = FACTORIES.get(key(c, context));
            if (factory != null) {
                return factory.create();
            }
        }
        return null;
    }
}
