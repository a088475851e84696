/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): the panel shown in the popup of a combo box; it shows and edits one object.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PopupPanel extends JPanel {

    private String title;
    private Object selectedObject;
    private boolean resizable = true;

    public PopupPanel() {
        super(new BorderLayout());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange("title", old, title);
    }

    /** Whether the popup shows OK and Cancel buttons under the panel. */
    public boolean needsButtons() {
        return true;
    }

    public Object getSelectedObject() {
        return selectedObject;
    }

    public void setSelectedObject(Object selected) {
        Object old = this.selectedObject;
        this.selectedObject = selected;
        firePropertyChange("selectedObject", old, selected);
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}
