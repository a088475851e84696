/*
 * Identifies one listener method call within a chain of nested event notifications, so that a
 * chain can notice the same call recurring. Equality and hashing use the listener's identity plus
 * the method. Depth only sets the indentation in toString, so two entries at different depths
 * still match.
 */
package com.melsaro.diagnostics.client.gui.swing.util;

import java.lang.reflect.Method;

class CycleEntity<T> {
    private final T listener;
    private final Method method;
    private final int depth;

    CycleEntity(T listener, Method method, int depth) {
        this.listener = listener;
        this.method = method;
        this.depth = depth;
    }

    int getDepth() {
        return depth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CycleEntity)) return false;

        final CycleEntity cycleEntity = (CycleEntity) o;

        // Reference comparison, matching identityHashCode in hashCode, so listeners that override
        // equals are still told apart.
        if (listener != cycleEntity.listener) return false;
        if (!method.equals(cycleEntity.method)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = System.identityHashCode(listener);
        result = 29 * result + method.hashCode();
        return result;
    }

    private String getSpaces(int num) {
        StringBuffer sb = new StringBuffer(num);
        for (int i = 0; i < num; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private String getShortListenerName(T n) {
        String name = n.toString();
        String prefix = "com.melsaro.diagnostics.client.";
        if (name.startsWith(prefix)) {
            return name.substring(prefix.length());
        } else {
            return name;
        }
    }

    /**
     * Starts on a new line indented by depth spaces; at depth 2 the line begins with two spaces
     * and then an opening brace.
     */
    public String toString() {
        return "\n" + getSpaces(depth) + "{" +
                "listener=" + getShortListenerName(listener) +
                ",\tmethod=" + method.getName() +
                '}';
    }
}
