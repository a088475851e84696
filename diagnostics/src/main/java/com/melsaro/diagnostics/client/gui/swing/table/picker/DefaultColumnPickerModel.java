/*
 * Keeps the two DefaultListModels behind a column picker, the visible entries (selectList) and the
 * hidden ones (unselectList), and moves objects between them or swaps a visible entry with its
 * neighbour. Each change calls a fire method that hands a ColumnPickerModelEvent to every
 * registered ColumnPickerModelListener, newest first. Replacing a list through a setter sends both
 * the new and the replaced list, so listeners can detach from the old one. Objects are located
 * with DefaultListModel's equals-based search, so the first equal entry is the one affected.
 */
package com.melsaro.diagnostics.client.gui.swing.table.picker;

import java.util.Vector;

import javax.swing.DefaultListModel;

public class DefaultColumnPickerModel implements ColumnPickerModel {

    /** The selected items list. */
    protected DefaultListModel selectList;

    /** The unselected items list. */
    protected DefaultListModel unselectList;

    /** The ColumnPickerModelListeners */
    protected Vector listeners = new Vector(); // type: ColumnPickerModelListener

    /** Creates a new instance of DefaultColumnPickerModel */
    public DefaultColumnPickerModel() {
        this(new DefaultListModel(), new DefaultListModel());
    }

    /** Creates a new instance of DefaultColumnPickerModel */
    public DefaultColumnPickerModel(DefaultListModel selectList) {
        this(selectList, new DefaultListModel());
    }

    /**
     * A null argument is replaced by a new empty list, so a new model always starts with two
     * non-null lists.
     */
    public DefaultColumnPickerModel(DefaultListModel selectList, DefaultListModel unselectList) {
        if (selectList == null) {
            selectList = new DefaultListModel();
        }
        this.selectList = selectList;
        if (unselectList == null) {
            unselectList = new DefaultListModel();
        }
        this.unselectList = unselectList;
    }

    public DefaultListModel getVisibleModel() {
        return this.selectList;
    }

    /**
     * The replaced list's contents are not carried over; listeners get the new and old list so
     * they can re-register.
     */
    public void setVisibleModel(DefaultListModel lm) {
        if (lm == null) {
            throw new IllegalArgumentException("null list model!");
        }
        DefaultListModel oldListModel = this.selectList;
        this.selectList = lm;
        fireSelectModelSet(new ColumnPickerModelEvent(this.selectList, oldListModel));
    }

    public DefaultListModel getHiddenModel() {
        return this.unselectList;
    }

    public void setHiddenModel(DefaultListModel lm) {
        if (lm == null) {
            throw new IllegalArgumentException("null list model!");
        }
        DefaultListModel oldListModel = this.unselectList;
        this.unselectList = lm;
        fireUnselectModelSet(new ColumnPickerModelEvent(this.unselectList, oldListModel));
    }

    /**
     * Swaps obj with the entry above it using the value set returns. Example: [A, B, C] and C:
     * index 2, set(1, C) returns B, which goes to index 2, leaving [A, C, B]. An absent or already
     * first object changes nothing and fires no event.
     */
    public void moveVisibleObjectUp(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("null object!");
        }
        int objInd = this.selectList.indexOf(obj);
        if (objInd != -1 && objInd != 0) {
            Object tmpObj = this.selectList.set(objInd - 1, obj);
            this.selectList.set(objInd, tmpObj);
            fireSelectObjectMovedUp(new ColumnPickerModelEvent(this.selectList, obj));
        }
    }

    /**
     * Mirror of moveVisibleObjectUp: [A, B, C] with A gives [B, A, C]; an absent or last entry is
     * left alone with no event.
     */
    public void moveVisibleObjectDown(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("null object!");
        }
        int objInd = this.selectList.indexOf(obj);
        if (objInd != -1 && objInd != this.selectList.size() - 1) {
            Object tmpObj = this.selectList.set(objInd + 1, obj);
            this.selectList.set(objInd, tmpObj);
            fireSelectObjectMovedDown(new ColumnPickerModelEvent(this.selectList, obj));
       }
    }

    /**
     * Removes obj from the hidden list if it is there, then appends it to the visible list even
     * when it is already present, so repeating the call leaves two equal visible entries; the
     * event fires in every case.
     */
    public void makeObjectVisible(Object obj) {

        if (obj == null) {
            throw new IllegalArgumentException("null object!");
        }
        if (this.unselectList.contains(obj)) {
            this.unselectList.removeElement(obj);
        }
        this.selectList.addElement(obj);
        fireObjectSelected(new ColumnPickerModelEvent(this.selectList, obj));
    }

    /**
     * Mirror of makeObjectVisible: obj leaves the visible list if present and is always appended
     * to the hidden list.
     */
    public void makeObjectHidden(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("null object!");
        }
        if (this.selectList.contains(obj)) {
            this.selectList.removeElement(obj);
        }
        this.unselectList.addElement(obj);
        fireObjectUnselected(new ColumnPickerModelEvent(this.unselectList, obj));
    }

    /**
     * Null is rejected and a listener already present (by equals) is not added again, so each
     * listener hears every event once.
     */
    public void addColumnPickerModelListener(ColumnPickerModelListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null listener!");
        }
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Null is rejected; removing a listener that was never added changes nothing.
     */
    public void removeColumnPickerModelListener(ColumnPickerModelListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null listener!");
        }
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Walks from the last index down, so the newest listener is called first, and a listener that
     * removes itself during its call leaves the indices still to be visited unchanged.
     */
    protected void fireSelectModelSet(ColumnPickerModelEvent modEvt) {
        // We have to notify our listeners so they do the home work
        for (int listInd = this.listeners.size() - 1; listInd >= 0; listInd--) {
            ColumnPickerModelListener listener = (ColumnPickerModelListener) this.listeners.get(listInd);
            listener.selectModelSet(modEvt);
        }
    }

    protected void fireUnselectModelSet(ColumnPickerModelEvent modEvt) {
        // We have to notify our listeners so they do the home work
        for (int listInd = this.listeners.size() - 1; listInd >= 0; listInd--) {
            ColumnPickerModelListener listener = (ColumnPickerModelListener) this.listeners.get(listInd);
            listener.unselectModelSet(modEvt);
        }
    }

    protected void fireSelectObjectMovedUp(ColumnPickerModelEvent modEvt) {
        // We have to notify our listeners so they do the home work.
        for (int listInd = this.listeners.size() - 1; listInd >= 0; listInd--) {
            ColumnPickerModelListener listener = (ColumnPickerModelListener) this.listeners.get(listInd);
            listener.selectedObjectMovedUp(modEvt);
        }
    }

    protected void fireSelectObjectMovedDown(ColumnPickerModelEvent modEvt) {
        // We have to notify our listeners so they do the home work.
        for (int listInd = this.listeners.size() - 1; listInd >= 0; listInd--) {
            ColumnPickerModelListener listener = (ColumnPickerModelListener) this.listeners.get(listInd);
            listener.selectedObjectMovedDown(modEvt);
        }
    }

    protected void fireObjectSelected(ColumnPickerModelEvent modEvt) {
        // We have to notify our listeners so they do the home work.
        for (int listInd = this.listeners.size() - 1; listInd >= 0; listInd--) {
            ColumnPickerModelListener listener = (ColumnPickerModelListener) this.listeners.get(listInd);
            listener.objectMadeVisible(modEvt);
        }
    }

    protected void fireObjectUnselected(ColumnPickerModelEvent modEvt) {
        // We have to notify our listeners so they do the home work.
        for (int listInd = this.listeners.size() - 1; listInd >= 0; listInd--) {
            ColumnPickerModelListener listener = (ColumnPickerModelListener) this.listeners.get(listInd);
            listener.objectMadeHidden(modEvt);
        }
    }

}
