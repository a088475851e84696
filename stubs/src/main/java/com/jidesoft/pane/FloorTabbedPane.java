/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): tabs shown as a stack of buttons (floors); the selected tab's content opens under its button.
 */
package com.jidesoft.pane;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FloorTabbedPane extends JPanel {

    private final List<String> titles = new ArrayList<String>();
    private final List<Component> contents = new ArrayList<Component>();
    private final List<AbstractButton> buttons = new ArrayList<AbstractButton>();
    private final SingleSelectionModel model = new DefaultSingleSelectionModel();

    public FloorTabbedPane() {
        super(new GridBagLayout());
        model.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                relayout();
            }
        });
    }

    public void addTab(String title, Icon icon, Component content) {
        final JButton button = new JButton(title, icon);
        button.setHorizontalAlignment(SwingConstants.LEADING);
        customizeButton(button);
        final int index = titles.size();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.setSelectedIndex(buttons.indexOf(button));
            }
        });
        titles.add(title);
        contents.add(content);
        buttons.add(button);
        if (index == 0) {
            model.setSelectedIndex(0);
        }
        relayout();
    }

    /** Called for each new tab button; subclasses may change its look. */
    protected void customizeButton(AbstractButton button) {
        button.setFocusPainted(false);
    }

    public int getTabCount() {
        return titles.size();
    }

    public String getTitleAt(int index) {
        return titles.get(index);
    }

    public Component getComponentAt(int index) {
        return contents.get(index);
    }

    public SingleSelectionModel getModel() {
        return model;
    }

    public int getSelectedIndex() {
        return model.getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        model.setSelectedIndex(index);
    }

    public Component getSelectedComponent() {
        int index = model.getSelectedIndex();
        return index < 0 ? null : contents.get(index);
    }

    public void setSelectedComponent(Component c) {
        int index = contents.indexOf(c);
        if (index < 0) {
            throw new IllegalArgumentException("component not found in tabbed pane");
        }
        model.setSelectedIndex(index);
    }

    public void removeTabAt(int index) {
        titles.remove(index);
        contents.remove(index);
        buttons.remove(index);
        if (model.getSelectedIndex() >= titles.size()) {
            model.setSelectedIndex(titles.size() - 1);
        }
        relayout();
    }

    private void relayout() {
        removeAll();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        int selected = model.getSelectedIndex();
        for (int i = 0; i < buttons.size(); i++) {
            c.gridy = GridBagConstraints.RELATIVE;
            c.weighty = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(buttons.get(i), c);
            if (i == selected) {
                c.weighty = 1;
                c.fill = GridBagConstraints.BOTH;
                add(contents.get(i), c);
            }
        }
        revalidate();
        repaint();
    }
}
