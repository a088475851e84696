/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): a combo box made of an editor (a text field with the drop-down button) and a popup panel made on
 * demand.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public abstract class AbstractComboBox extends JPanel {

    private Object selectedItem;
    private final AbstractButton button;
    private final EditorComponent editor;
    private JPopupMenu popup;

    protected AbstractComboBox() {
        super(new BorderLayout());
        button = createButtonComponent();
        editor = createEditorComponent();
        add(editor, BorderLayout.CENTER);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPopup();
            }
        });
    }

    /** The editor: a text field showing the selected item, with the drop-down button. */
    public EditorComponent createEditorComponent() {
        return new EditorComponent(button);
    }

    public AbstractButton createButtonComponent() {
        JButton b = new JButton("...");
        b.setMargin(new java.awt.Insets(0, 2, 0, 2));
        return b;
    }

    /** The panel shown in the popup. */
    public abstract PopupPanel createPopupComponent();

    public Object getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Object item) {
        Object old = this.selectedItem;
        this.selectedItem = item;
        editor.setText(item == null ? "" : item.toString());
        firePropertyChange("selectedItem", old, item);
    }

    public EditorComponent getEditor() {
        return editor;
    }

    public AbstractButton getButton() {
        return button;
    }

    public void showPopup() {
        final PopupPanel panel = createPopupComponent();
        if (panel == null) {
            return;
        }
        panel.setSelectedObject(selectedItem);
        popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());
        if (panel.getTitle() != null) {
            popup.add(new javax.swing.JLabel(panel.getTitle()), BorderLayout.NORTH);
        }
        popup.add(panel, BorderLayout.CENTER);
        if (panel.needsButtons()) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton ok = new JButton("OK");
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setSelectedItem(panel.getSelectedObject());
                    hidePopup();
                }
            });
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    hidePopup();
                }
            });
            buttons.add(ok);
            buttons.add(cancel);
            popup.add(buttons, BorderLayout.SOUTH);
        }
        popup.show(this, 0, getHeight());
    }

    public void hidePopup() {
        if (popup != null) {
            popup.setVisible(false);
            popup = null;
        }
    }

    public boolean isPopupVisible() {
        return popup != null && popup.isVisible();
    }

    /** The editing part of the combo box. */
    public static class EditorComponent extends JPanel {
        private final JTextField field = new JTextField();

        public EditorComponent(AbstractButton button) {
            super(new BorderLayout());
            field.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            add(field, BorderLayout.CENTER);
            if (button != null) {
                add(button, BorderLayout.EAST);
            }
        }

        public void setText(String text) {
            field.setText(text);
        }

        public String getText() {
            return field.getText();
        }

        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            field.setEnabled(enabled);
            field.setEditable(enabled);
        }
    }
}
