/*
 * Declares an empty package-private class that holds no state and defines no behavior.
 */
package com.melsaro.diagnostics.client.gui.swing;

/**
 * Without a public modifier, only classes in this package can reference it.
 */
class PTableClosure {
}
