/*
 * Stand-in for the JGoodies UIF Extras class of the same name (not served by any registry): a table with
 * extra editors; only its centred check-box editor for boolean cells is provided.
 */
package com.jgoodies.uifextras.util;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ExtTable extends JTable {

    /** Edits a boolean cell with a centred check box, committing on each click. */
    public static class BooleanEditor extends DefaultCellEditor {

        public BooleanEditor() {
            super(new JCheckBox());
            JCheckBox box = (JCheckBox) getComponent();
            box.setHorizontalAlignment(SwingConstants.CENTER);
            setClickCountToStart(1);
        }
    }
}
