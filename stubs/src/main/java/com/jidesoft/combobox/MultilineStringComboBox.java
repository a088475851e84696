/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): a combo box editing a text of several lines in its popup.
 */
package com.jidesoft.combobox;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MultilineStringComboBox extends AbstractComboBox {

    public PopupPanel createPopupComponent() {
        final JTextArea area = new JTextArea(6, 30);
        PopupPanel panel = new PopupPanel() {
            public void setSelectedObject(Object selected) {
                super.setSelectedObject(selected);
                area.setText(selected == null ? "" : selected.toString());
            }

            public Object getSelectedObject() {
                return area.getText();
            }
        };
        panel.add(new JScrollPane(area));
        return panel;
    }
}
