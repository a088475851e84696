/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): the cell renderers registered per value type and editor context.
 */
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableCellRenderer;

public final class CellRendererManager {

    private static final Map<String, TableCellRenderer> RENDERERS = new HashMap<String, TableCellRenderer>();

    private CellRendererManager() {
    }

    private static String key(Class type, Object context) {
        return type.getName() + "|" + context;
    }

    public static synchronized void registerRenderer(Class type, TableCellRenderer renderer, Object context) {
        RENDERERS.put(key(type, context), renderer);
    }

    public static synchronized void unregisterRenderer(Class type, Object context) {
        RENDERERS.remove(key(type, context));
    }

    /** The renderer for the type and context (walking up the superclasses), or null. */
    public static synchronized TableCellRenderer getRenderer(Class type, Object context) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            TableCellRenderer renderer = RENDERERS.get(key(c, context));
            if (renderer != null) {
                return renderer;
            }
        }
        return null;
    }
}
