/*
 * Shows a JPopupMenu when a mouse event on any registered component is the menu's popup trigger,
 * and gives subclasses two hooks around the menu's life. One shared mouse listener is attached to
 * each component given to the constructor or to addComponent, and press, release and click all go
 * to maybeShowContextMenu. The popup-menu listener is attached at the first show and passes the
 * stored triggering event to willShowMenu, while cancel or hide calls menuDismissed. dispose
 * detaches both kinds of listener.
 */
package com.melsaro.diagnostics.client.gui.swing.event;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class DisplayContextMenuListener {
    /**
     * Components currently carrying the mouse listener, kept so dispose can detach it from each
     * one.
     */
    private final List<JComponent> components;
    protected final JPopupMenu contextMenu;
    private final MouseListener displayMenuListener;
    private PopupMenuListener popupListener;
    /**
     * Set just before show, so the will-become-visible callback, which fires during show, can hand
     * the triggering event to willShowMenu.
     */
    private MouseEvent mostRecentMouseEvent;

    public DisplayContextMenuListener(JComponent component,
                                      JPopupMenu contextMenu) {
        components = new ArrayList<JComponent>();
        components.add(component);
        this.contextMenu = contextMenu;
        displayMenuListener = new DisplayMenuListener();
        popupListener = null;
        component.addMouseListener(displayMenuListener);
    }

    public void addComponent(JComponent component) {
        components.add(component);
        component.addMouseListener(displayMenuListener);
    }

    public void removeComponent(JComponent component) {
        components.remove(component);
        component.removeMouseListener(displayMenuListener);
    }

    public void dispose() {
        for (JComponent component : components) {
            component.removeMouseListener(displayMenuListener);
        }
        if (null != popupListener) {
            contextMenu.removePopupMenuListener(popupListener);
            popupListener = null;
        }
    }

    protected void maybeShowContextMenu(MouseEvent mouseEvent) {
        // All three mouse events are checked because platforms differ on whether press or release
        // is the trigger; a null menu makes every event a no-op.
        if (null != contextMenu && contextMenu.isPopupTrigger(mouseEvent)) {
            mostRecentMouseEvent = mouseEvent;
            // Created on the first show only, so the menu gets at most one listener from this
            // object until dispose removes it.
            if (null == popupListener) {
                popupListener = new PopupListener();
                contextMenu.addPopupMenuListener(popupListener);
            }
            contextMenu.show(mouseEvent.getComponent(),
                             mouseEvent.getX(),
                             mouseEvent.getY());
        }
    }

    protected void willShowMenu(MouseEvent mouseEvent,
                                PopupMenuEvent popupEvent) {
        // no-op
    }

    protected void menuDismissed() {
        // no-op
    }

    private class DisplayMenuListener extends MouseAdapter {
        public void mousePressed(MouseEvent mouseEvent) {
            maybeShowContextMenu(mouseEvent);
        }

        public void mouseReleased(MouseEvent mouseEvent) {
            maybeShowContextMenu(mouseEvent);
        }

        public void mouseClicked(MouseEvent mouseEvent) {
            maybeShowContextMenu(mouseEvent);
        }
    }


    private class PopupListener implements PopupMenuListener {
        public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
            menuDismissed();
        }

        /**
         * A cancel can be followed by the menu becoming invisible, so menuDismissed can run more
         * than once per dismissal and overrides should allow that.
         */
        public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
            menuDismissed();
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            willShowMenu(mostRecentMouseEvent, popupMenuEvent);
        }
    }
}
