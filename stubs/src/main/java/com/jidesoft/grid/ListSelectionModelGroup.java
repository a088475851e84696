/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): keeps at most one of several list selection models holding a selection.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSelectionModelGroup {

    private final List<ListSelectionModel> models = new ArrayList<ListSelectionModel>();
    private boolean adjusting;

    private final ListSelectionListener listener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            ListSelectionModel source = (ListSelectionModel) e.getSource();
            if (adjusting || source.isSelectionEmpty()) {
                return;
            }
            adjusting = true;
            try {
                for (ListSelectionModel other : models) {
                    if (other != source) {
                        other.clearSelection();
                    }
                }
            } finally {
                adjusting = false;
            }
        }
    };

    public void add(ListSelectionModel model) {
        if (model != null && !models.contains(model)) {
            models.add(model);
            model.addListSelectionListener(listener);
        }
    }

    public void remove(ListSelectionModel model) {
        if (models.remove(model)) {
            model.removeListSelectionListener(listener);
        }
    }
}
