/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * an action with two states, each with its own label and tool tip.
 */
package com.loox.jloox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public abstract class LxAbstractToggleAction extends AbstractAction {

    private String originalLabel;
    private String originalTooltip;
    private String toggleLabel;
    private String toggleTooltip;
    private final Icon originalIcon;
    private final Icon toggleIcon;
    private boolean state;

    public LxAbstractToggleAction(String name, String label, String tooltip, Icon icon, String toggleLabelText,
                                  String toggleTooltipText, Icon toggleIconImage, boolean initialState,
                                  boolean enabled) {
        super(name);
        this.originalLabel = label;
        this.originalTooltip = tooltip;
        this.originalIcon = icon;
        this.toggleLabel = toggleLabelText;
        this.toggleTooltip = toggleTooltipText;
        this.toggleIcon = toggleIconImage;
        setEnabled(enabled);
        setState(initialState);
    }

    public String getOriginalLabel() {
        return originalLabel;
    }

    public void setOriginalLabel(String label) {
        this.originalLabel = label;
        update();
    }

    public String getOriginalTooltip() {
        return originalTooltip;
    }

    public void setOriginalTooltip(String tooltip) {
        this.originalTooltip = tooltip;
        update();
    }

    public void setToggleLabel(String label) {
        this.toggleLabel = label;
        update();
    }

    public void setToggleTooltip(String tooltip) {
        this.toggleTooltip = tooltip;
        update();
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
        update();
    }

    private void update() {
        putValue(Action.NAME, state ? toggleLabel : originalLabel);
        putValue(Action.SHORT_DESCRIPTION, state ? toggleTooltip : originalTooltip);
        putValue(Action.SMALL_ICON, state ? toggleIcon : originalIcon);
    }

    public void actionPerformed(ActionEvent e) {
        processAction(e);
    }

    /** Does the work of the action. */
    public abstract void processAction(ActionEvent e);
}
