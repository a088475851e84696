/*
 * Builds a Swing panel with a hidden-columns list on the left, a visible-columns list on the
 * right, arrow buttons between them to move selected entries across, and up/down buttons to
 * reorder the visible list. Both JLists show the two DefaultListModels owned by a
 * ColumnPickerModel. The panel listens to that model, to both list models and to both lists'
 * selections, so each button is enabled only while the list it acts on has a selection. Button
 * clicks and double-clicks call the handle methods, which change the picker model rather than the
 * lists directly. After a make-visible or make-hidden action, the new visible count goes to the
 * registered ColumnChangeListeners.
 */
package com.melsaro.diagnostics.client.gui.swing.table.picker;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ColumnPickerPanel extends JPanel implements ColumnPickerModelListener, ListDataListener,
        ActionListener, ListSelectionListener {

    /**
     * Receives the visible list's size after a make-visible or make-hidden action run with a
     * non-empty selection; nothing is sent when the selection was empty.
     */
    public static interface ColumnChangeListener {

        public void visibleListChanged(int size);
    } // end interface ColumnChangeListener

    private JLabel hiddenLabel;

    private JList hiddenList;

    private JLabel visibleLabel;

    private JList visibleList;

    private JButton moveUpButton;

    protected JButton moveDownButton;

    protected JButton makeVisibleButton;

    protected JButton makeHiddenButton;

    /**
     * Its visible and hidden list models back the two JLists; setPickerModel registers the panel
     * as its listener.
     */
    protected ColumnPickerModel pickerModel;

    /**
     * Kept in fields so cleanUpListeners can remove the exact adapter instances that build added.
     */
    private MouseAdapter hiddenListMouseListener;

    private MouseAdapter visibleListMouseListener;
    
    /**
     * Resource keys looked up through the IResourceManager for the text of the two list headings.
     */
    private static final String COLUMN_PICKER_VISIBLE_KEY = "column_picker.visible";
    private static final String COLUMN_PICKER_HIDDEN_KEY = "column_picker.hidden";

    /**
     * Holds ColumnChangeListener registrations; handleMakeVisible and handleMakeHidden send
     * visibleListChanged through its input listener.
     */
    private final SwingEventListenable<ColumnChangeListener> columnListeners;

    /** Creates a new instance of ColumnPickerPanel */
    public ColumnPickerPanel(IResourceManager resourceManager) {
        super();
        // build must run first because setPickerModel ends in update(), which installs models into
        // hiddenList and visibleList and enables buttons, all of them created in build.
        build(resourceManager);
        // setPickerModel is private and called only here, so the panel always works on this
        // initially empty default model.
        setPickerModel(new DefaultColumnPickerModel());
        this.columnListeners = new SwingEventListenable<ColumnChangeListener>(ColumnChangeListener.class, 0);
    }

    private void build(IResourceManager resourceManager) {
        CellConstraints cc = new CellConstraints();

        // Seven columns: hidden list, gap, move-across buttons, gap, visible list, gap, up/down
        // buttons; grow(0.5) splits extra width equally between the two lists, while the rows are
        // headings, a gap, and the lists taking all extra height.
        String topLevelColSpec = "fill:pref:grow(0.5), 4dlu, pref, 4dlu, fill:pref:grow(0.5), 4dlu, pref";
        String topLevelRowSpec = "pref, 2dlu, fill:pref:grow";
        FormLayout topLevelLayout = new FormLayout(topLevelColSpec, topLevelRowSpec);

        // Grouping columns 1 and 5 gives both lists the same width even when their contents would
        // prefer different widths.
        topLevelLayout.setColumnGroups(new int[][] { { 1, 5 }})
                      ;
        this.setLayout(topLevelLayout);

        this.hiddenLabel = new JLabel(resourceManager.getString(COLUMN_PICKER_HIDDEN_KEY));
        this.add(this.hiddenLabel, cc.xywh(1, 1, 1, 1, CellConstraints.CENTER, CellConstraints.DEFAULT));

        this.visibleLabel = new JLabel(resourceManager.getString(COLUMN_PICKER_VISIBLE_KEY));
        this.add(this.visibleLabel, cc.xywh(5, 1, 1, 1, CellConstraints.CENTER, CellConstraints.DEFAULT));

        this.hiddenList = new JList();
        // Only a vertical scrollbar can appear; the list is never scrolled sideways.
        JScrollPane unselectListScrollPane = new JScrollPane(this.hiddenList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.add(unselectListScrollPane, cc.xy(1, 3));
        this.hiddenList.addListSelectionListener(this);
        // A double-click on the hidden list moves its current selection to the visible list,
        // exactly as the right-arrow button does; testing for a click count of exactly 2 keeps a
        // triple click from repeating the move.
        this.hiddenListMouseListener = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    handleMakeVisible();
                }
            }
        };
        this.hiddenList.addMouseListener(this.hiddenListMouseListener);

        this.visibleList = new JList();
        JScrollPane selectListScrollPane = new JScrollPane(this.visibleList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.add(selectListScrollPane, cc.xy(5, 3));
        this.visibleList.addListSelectionListener(this);
        // Mirror of the hidden list's adapter: a double-click moves the visible selection back to
        // the hidden list.
        this.visibleListMouseListener = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    handleMakeHidden();
                }
            }
        };
        this.visibleList.addMouseListener(this.visibleListMouseListener);

        JPanel selectUnselectPanel = new JPanel();
        String selDesColSpec = "center:pref";
        // Each button sits in a pref row separated by 4dlu gaps, and the final fill:min:grow row
        // takes the leftover height so the buttons stay packed at the top.
        String selDesRowSpec = "center:pref, 4dlu, center:pref, 4dlu, center:pref, 4dlu, center:pref, fill:min:grow";
        FormLayout selUnselectLayout = new FormLayout(selDesColSpec, selDesRowSpec);
        selectUnselectPanel.setLayout(selUnselectLayout);
        this.add(selectUnselectPanel, cc.xy(3, 3));

        this.makeVisibleButton = new JButton(Icons.RIGHT_ARROW);
        selectUnselectPanel.add(this.makeVisibleButton, cc.xywh(1, 1, 1, 1, CellConstraints.FILL,
                CellConstraints.DEFAULT));
        this.makeVisibleButton.addActionListener(this);
        this.makeHiddenButton = new JButton(Icons.LEFT_ARROW);
        selectUnselectPanel.add(this.makeHiddenButton, cc.xywh(1, 3, 1, 1, CellConstraints.FILL, CellConstraints.DEFAULT));
        this.makeHiddenButton.addActionListener(this);

        JPanel upDownPanel = new JPanel();
        String upDownColSpec = "center:pref";
        String upDownRowSpec = "center:pref, 4dlu, center:pref, fill:min:grow";
        FormLayout upDownLayout = new FormLayout(upDownColSpec, upDownRowSpec);
        upDownPanel.setLayout(upDownLayout);
        // Right alignment inside column 7 keeps the up/down buttons against the panel's right
        // edge.
        this.add(upDownPanel, cc.xywh(7, 3, 1, 1, CellConstraints.RIGHT, CellConstraints.DEFAULT));

        this.moveUpButton = new JButton(Icons.UP_ARROW);
        this.moveDownButton = new JButton(Icons.DOWN_ARROW);
        upDownPanel.add(this.moveUpButton, cc.xy(1, 1));
        upDownPanel.add(this.moveDownButton, cc.xy(1, 3));
        this.moveUpButton.addActionListener(this);
        this.moveDownButton.addActionListener(this);
    }

    /**
     * Models are installed before the buttons are evaluated because JList.setModel clears the
     * list's selection, so the button checks then see the fresh, empty selection.
     */
    private void update() {
        updateHiddenList();
        updateVisibleList();
        updateMakeVisibleButton();
        updateMakeHiddenButton();
    }

    public void addColumnListener(ColumnChangeListener listener) {
        this.columnListeners.addListener(listener);
    }

    public boolean removeColumnListener(ColumnChangeListener listener) {
        return this.columnListeners.removeListener(listener);
    }

    /**
     * Detaches everything the panel registered: mouse, selection and action listeners on its own
     * components, then itself from the picker model and both list models, each model step
     * null-checked. Afterwards the panel reacts neither to input nor to model changes.
     */
    protected void cleanUpListeners() {
        this.hiddenList.removeMouseListener(this.hiddenListMouseListener);
        this.visibleList.removeMouseListener(this.visibleListMouseListener);
        this.hiddenList.removeListSelectionListener(this);
        this.visibleList.removeListSelectionListener(this);
        this.makeHiddenButton.removeActionListener(this);
        this.makeVisibleButton.removeActionListener(this);
        this.moveUpButton.removeActionListener(this);
        this.moveDownButton.removeActionListener(this);

        if (this.pickerModel != null) {
            this.pickerModel.removeColumnPickerModelListener(this);
            if (this.pickerModel.getVisibleModel() != null) {
                this.pickerModel.getVisibleModel().removeListDataListener(this);
            }
            if (this.pickerModel.getHiddenModel() != null) {
                this.pickerModel.getHiddenModel().removeListDataListener(this);
            }
        }
    } // end cleanUpListeners()

    /**
     * Each call adds the panel as a ListDataListener on the current hidden model; when the model
     * replaces that list, unselectModelSet removes the panel from the old one before calling here.
     */
    private void updateHiddenList() {
        DefaultListModel unselectModel = this.pickerModel.getHiddenModel();
        this.hiddenList.setModel(unselectModel);
        unselectModel.addListDataListener(this);
    }

    /**
     * The right arrow works on the hidden selection, so it is enabled only while at least one
     * hidden entry is selected.
     */
    private void updateMakeVisibleButton() {
        boolean enabled = !this.hiddenList.getSelectionModel().isSelectionEmpty();
        this.makeVisibleButton.setEnabled(enabled);
    }

    private void updateVisibleList() {
        DefaultListModel visibleModel = this.pickerModel.getVisibleModel();
        this.visibleList.setModel(visibleModel);
        visibleModel.addListDataListener(this);
    }

    /**
     * Hide, up and down all act on the visible selection; up and down stay enabled even when the
     * selection is already at an end, and the move handlers then leave those rows where they are.
     */
    private void updateMakeHiddenButton() {
        boolean enabled = !this.visibleList.getSelectionModel().isSelectionEmpty();
        this.makeHiddenButton.setEnabled(enabled);
        this.moveUpButton.setEnabled(enabled);
        this.moveDownButton.setEnabled(enabled);
    }

    protected JLabel getHiddenLabel() {
        return this.hiddenLabel;
    }

    protected JList getHiddenList() {
        return this.hiddenList;
    }

    protected JLabel getVisibleLabel() {
        return this.visibleLabel;
    }

    protected JList getVisibleList() {
        return this.visibleList;
    }

    protected JButton getMoveUpButton() {
        return this.moveUpButton;
    }

    protected JButton getMoveDownButton() {
        return this.moveDownButton;
    }

    protected JButton getMakeVisibleButton() {
        return this.makeVisibleButton;
    }

    protected JButton getMakeHiddenButton() {
        return this.makeHiddenButton;
    }

    protected ColumnPickerModel getPickerModel() {
        return this.pickerModel;
    }

    /**
     * Rejects null, detaches the panel from the previous model's listeners, attaches it to the new
     * one and rebuilds both lists and all buttons through update().
     */
    private void setPickerModel(ColumnPickerModel selectorModel) {
        if (selectorModel == null) {
            throw new IllegalArgumentException("null columnPicker model!");
        }
        if (this.pickerModel != null) {
            this.pickerModel.removeColumnPickerModelListener(this);
        }
        this.pickerModel = selectorModel;
        if (selectorModel != null) {
            this.pickerModel.addColumnPickerModelListener(this);
        }
        update();
    }

    /**
     * Called when the picker model swaps its visible list model: the panel stops listening to the
     * old list, installs and listens to the new one (which clears the visible selection) and
     * re-evaluates hide, up and down.
     */
    public void selectModelSet(ColumnPickerModelEvent modEvt) {
        DefaultListModel oldModel = modEvt.getOldListModel();
        if (oldModel != null) {
            oldModel.removeListDataListener(this);
        }
        updateVisibleList();
        updateMakeHiddenButton();
    }

    /**
     * Same sequence for the hidden list model, ending with the right-arrow button.
     */
    public void unselectModelSet(ColumnPickerModelEvent modEvt) {
        DefaultListModel oldModel = modEvt.getOldListModel();
        if (oldModel != null) {
            oldModel.removeListDataListener(this);
        }
        updateHiddenList();
        updateMakeVisibleButton();
    }

    /**
     * No-ops: with DefaultListModel lists, every move already fires ListDataEvents that reach
     * handleListDataEvent and refresh the buttons, so these model notifications need no handling
     * here.
     */
    public void selectedObjectMovedUp(ColumnPickerModelEvent modEvt) {
    }

    public void selectedObjectMovedDown(ColumnPickerModelEvent modEvt) {
    }

    public void objectMadeVisible(ColumnPickerModelEvent modEvt) {
    }

    public void objectMadeHidden(ColumnPickerModelEvent modEvt) {
    }

    public void contentsChanged(ListDataEvent listEvt) {
        handleListDataEvent(listEvt);
    }

    public void intervalAdded(ListDataEvent listEvt) {
        handleListDataEvent(listEvt);
    }

    public void intervalRemoved(ListDataEvent listEvt) {
        handleListDataEvent(listEvt);
    }

    /**
     * Compares the event source by identity with the model's current lists, so events from any
     * other list model are ignored; a visible-list change refreshes hide, up and down, a
     * hidden-list change refreshes the right arrow.
     */
    private void handleListDataEvent(ListDataEvent listEvt) {
        ListModel lm = (ListModel) listEvt.getSource();
        if (lm == this.pickerModel.getVisibleModel()) {
            updateMakeHiddenButton();
        } else if (lm == this.pickerModel.getHiddenModel()) {
            updateMakeVisibleButton();
        }
    }

    /**
     * Events fired while a drag or range selection is still adjusting are skipped, so the buttons
     * are re-evaluated once when the selection settles; sources other than a JList are ignored.
     */
    public void valueChanged(ListSelectionEvent listEvent) {
        Object source = listEvent.getSource();
        if (listEvent.getValueIsAdjusting() || !(source instanceof JList)) {
            return;
        }
        JList sourceList = (JList) source;
        if (sourceList == this.getVisibleList()) {
            this.updateMakeHiddenButton();
        } else if (sourceList == this.getHiddenList()) {
            this.updateMakeVisibleButton();
        }
    }

    /**
     * All four buttons route here; the clicked button is matched by identity.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        JButton actionButton = (JButton) actionEvent.getSource();
        if (actionButton == this.moveUpButton) {
            handleSelectMovedUp();
        } else if (actionButton == this.moveDownButton) {
            handleSelectMovedDown();
        } else if (actionButton == this.makeVisibleButton) {
            handleMakeVisible();
        } else if (actionButton == this.makeHiddenButton) {
            handleMakeHidden();
        }
    }

    /**
     * Rows are processed in ascending order. Example: [A, B, C, D] with B and C selected: B moves
     * to index 0 and the selection becomes {0, 2}; C's upper neighbour, index 1, is now
     * unselected, so C moves too, giving [B, C, A, D] with {0, 1} selected.
     */
    void handleSelectMovedUp() {
        ListModel lm = this.visibleList.getModel();
        int[] selInds = this.visibleList.getSelectedIndices();
        if (selInds != null && selInds.length > 0) {
            for (int selInd = 0; selInd < selInds.length; selInd++) {
                // Index 0 cannot move, and a row whose upper neighbour is still selected is
                // skipped, so a selected block already touching the top stays as it is.
                if (selInds[selInd] != 0 && !this.visibleList.isSelectedIndex(selInds[selInd] - 1)) {
                    this.pickerModel.moveVisibleObjectUp(lm.getElementAt(selInds[selInd]));
                    // The selection follows the moved row; clearing the old index is what lets the
                    // next selected row below see a free neighbour and move in the same pass.
                    this.visibleList.addSelectionInterval(selInds[selInd] - 1, selInds[selInd] - 1);
                    this.visibleList.removeSelectionInterval(selInds[selInd], selInds[selInd]);
                }
            }
        }
    }

    /**
     * Rows are processed from the bottom up. Example: [A, B, C, D] with B and C selected: C moves
     * to index 3, selection {1, 3}; B then moves to index 2, giving [A, D, B, C] with {2, 3}
     * selected. A block touching the last row stays put.
     */
    void handleSelectMovedDown() {
        ListModel lm = this.visibleList.getModel();
        int[] selInds = this.visibleList.getSelectedIndices();
        if (selInds != null && selInds.length > 0) {
            for (int selInd = selInds.length - 1; selInd >= 0; selInd--) {
                if (selInds[selInd] != lm.getSize() - 1 && !this.visibleList.isSelectedIndex(selInds[selInd] + 1)) {
                    this.pickerModel.moveVisibleObjectDown(lm.getElementAt(selInds[selInd]));
                    this.visibleList.addSelectionInterval(selInds[selInd] + 1, selInds[selInd] + 1);
                    this.visibleList.removeSelectionInterval(selInds[selInd], selInds[selInd]);
                }
            }
        }
    }

    /**
     * The selected values are read before any change, so removing them from the hidden model
     * cannot alter what is moved; each one is appended to the end of the visible list in selection
     * order. Example: 3 visible plus 2 selected hidden entries sends 5 to the listeners.
     */
    void handleMakeVisible() {
        Object[] selObjs = this.hiddenList.getSelectedValues();
        if (selObjs != null && selObjs.length > 0) {
            for (int selInd = 0; selInd < selObjs.length; selInd++) {
                this.pickerModel.makeObjectVisible(selObjs[selInd]);
            }
            this.columnListeners.getInputListener().visibleListChanged(this.visibleList.getModel().getSize());
        }
    }

    /**
     * Mirror of handleMakeVisible: selected visible entries are appended to the hidden list and
     * the reduced visible size is reported, e.g. 5 visible with 2 selected sends 3.
     */
    void handleMakeHidden() {
        Object[] selObjs = this.visibleList.getSelectedValues();
        if (selObjs != null && selObjs.length > 0) {
            for (int selInd = 0; selInd < selObjs.length; selInd++) {
                this.pickerModel.makeObjectHidden(selObjs[selInd]);
            }
            this.columnListeners.getInputListener().visibleListChanged(this.visibleList.getModel().getSize());
        }
    }

} // end class ColumnPickerPanel
