/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): a property table with a tool bar above it and the name and description of the selected
 * property below it.
 */
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PropertyPane extends JPanel {

    /** Tool bar buttons (bit mask of the constructor). */
    public static final int BUTTON_CATEGORY = 1;
    public static final int BUTTON_SORT = 2;
    public static final int BUTTON_DESCRIPTION = 4;

    protected JLabel _nameLabel;
    protected JComponent _descriptionPanel;

    private final PropertyTable propertyTable;
    private final int buttons;
    private JTextArea descriptionText;
    private JComponent toolBar;
    private boolean showToolBar = true;
    private boolean showDescription = true;

    public PropertyPane(PropertyTable table) {
        this(table, BUTTON_CATEGORY | BUTTON_SORT | BUTTON_DESCRIPTION);
    }

    public PropertyPane(PropertyTable table, int buttons) {
        super(new BorderLayout());
        this.propertyTable = table;
        this.buttons = buttons;
        _nameLabel = new JLabel(" ");
        _nameLabel.setFont(_nameLabel.getFont().deriveFont(Font.BOLD));
        _descriptionPanel = createDescriptionPanel();
        toolBar = createToolBar();
        if (toolBar != null) {
            add(toolBar, BorderLayout.NORTH);
        }
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(_descriptionPanel, BorderLayout.SOUTH);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    updateDescription();
                }
            }
        });
    }

    /**
     * Tells {@link #updateDescription(String, String)} the name and description of the selected property; with none
     * selected (as while the table reloads) the name is "(Name)".
     */
    private void updateDescription() {
        Property p = propertyTable.getSelectedProperty();
        updateDescription(p == null ? "(Name)" : p.getDisplayName(), p == null || p.getDescription() == null ? "" : p.getDescription());
    }

    /** The panel below the table: the name label above the description text. */
    protected JComponent createDescriptionPanel() {
        descriptionText = new JTextArea(2, 20);
        descriptionText.setEditable(false);
        descriptionText.setLineWrap(true);
        descriptionText.setWrapStyleWord(true);
        descriptionText.setOpaque(false);
        JPanel description = new JPanel(new BorderLayout());
        description.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        description.add(_nameLabel, BorderLayout.NORTH);
        description.add(descriptionText, BorderLayout.CENTER);
        return description;
    }

    /** Shows the name and description of the selected property in the description panel. */
    protected void updateDescription(String name, String description) {
        _nameLabel.setText(name);
        if (descriptionText != null) {
            descriptionText.setText(description);
        }
    }

    /** The tool bar shown above the table. */
    protected JComponent createToolBar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        return bar;
    }

    public int getButtons() {
        return buttons;
    }

    public PropertyTable getPropertyTable() {
        return propertyTable;
    }

    public JComponent getToolBar() {
        return toolBar;
    }

    public void setShowToolBar(boolean show) {
        this.showToolBar = show;
        if (toolBar != null) {
            toolBar.setVisible(show);
        }
        revalidate();
    }

    public boolean isShowToolBar() {
        return showToolBar;
    }

    public void setShowDescription(boolean show) {
        this.showDescription = show;
        _descriptionPanel.setVisible(show);
        revalidate();
    }

    public boolean isShowDescription() {
        return showDescription;
    }
}
