/*
 * A vertically scrolling panel of sidebar buttons, each driven by a Swing Action. Adding or
 * removing a button updates the button list, the context-menu listener and a per-button
 * name-change listener, then rebuilds the whole layout and fires buttonAdded or buttonRemoved.
 * Buttons are kept sorted, summary buttons first, each group ordered by text. The context menu
 * opens only for mouse events on the scroll pane itself.
 */
package com.melsaro.diagnostics.client.component.SideBar;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;
import com.melsaro.diagnostics.client.component.view.ToolTipBuilder;
import com.melsaro.diagnostics.client.gui.swing.event.DisplayContextMenuListener;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.common.util.listenable.EventListenable;
import com.melsaro.diagnostics.common.util.listenable.Listenable;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class ButtonGroupPanel
extends JideScrollPane
implements Listenable<ButtonGroupPanel.Listener>
{
    private final static Cursor HAND_CURSOR =
    	Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

	private final List<ScreenButton> buttons;
	/**
	 * Keyed by button so removeButton can detach the exact listener that addButton attached to
	 * that button's action.
	 */
	private final Map<JideButton, PropertyChangeListener> nameChangeListeners;

	private final JPopupMenu contextMenu;
	private DisplayContextMenuListener contextMenuListener;
	private final EventListenable<Listener> eventManager;
	private final IResourceManager		resources;
    private boolean systemViewsOnly;

    ButtonGroupPanel(final String name, final JPopupMenu contextMenu, final IResourceManager resources)
	{
		super(
            JideScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JideScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		this.eventManager = new SwingEventListenable<Listener>(Listener.class, 0);
	
		this.resources = resources;
        this.setName(name);
        this.contextMenu = contextMenu;
        
        buttons = new ArrayList<ScreenButton>();
        nameChangeListeners = new HashMap<JideButton, PropertyChangeListener>();

        // Must run in the constructor, because addButton registers each new button with the
        // listener it creates.
        configurePopupMenuListener();
	}

	public JButton addButton(
			final Action buttonAction,
			final boolean summaryButton)
	{
        final ScreenButton button = new ScreenButton(buttonAction, summaryButton);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setCursor(HAND_CURSOR);

        // Configure visual elements based on the action.
        final String name = (String)buttonAction.getValue(Action.NAME);
        // The HTML wrapper centers the label under the icon; a null name shows as the text null.
        button.setText("<html><center>" + name + "</center></html>");

        final String description =
        	(String)buttonAction.getValue(Action.SHORT_DESCRIPTION);
        // A tooltip is set only for a non-blank description; its header is the name formatted with
        // the screen_tooltip_format resource.
        if (null != description && description.trim().length() > 0)
        {
        	final String header = resources.getFormattedString("screen_tooltip_format", new String[] { name });
        	final String tooltip =
        		ToolTipBuilder.buildToolTip(header, description);
            button.setToolTipText(tooltip);
        }
        contextMenuListener.addComponent(button);
        buttons.add(button);

        // The layout is rebuilt before listeners are told, so the button is already placed when
        // buttonAdded runs.
        rebuildPanel();
		eventManager.getInputListener().buttonAdded(button);

       // Listen for action property changes.
        final PropertyChangeListener nameChangeListener =
        	new PropertyChangeListener()
        	{
        		public void propertyChange(final PropertyChangeEvent evt)
        		{
        			// Only NAME changes are mirrored; a changed description leaves the tooltip as
        			// it was.
        			if (Action.NAME.equals(evt.getPropertyName()))
        			{
                        button.setText(
                        		"<html><center>" + evt.getNewValue() + "</center></html>");
        			}
        		}
        	};
        buttonAction.addPropertyChangeListener(nameChangeListener);
        nameChangeListeners.put(button, nameChangeListener);

        return button;
	}

	public List<ScreenButton> getButtons()
	{
        // A read-only view of the live list, so it reflects later additions, removals and
        // re-sorting.
        return Collections.unmodifiableList(buttons);
	}

	public JButton removeButton(final Action buttonAction)
	{
		JButton removed = null;
		for (ScreenButton button : buttons)
		{
			// Matching is by action identity, and only the first matching button is removed.
			if (button.getAction() == buttonAction)
			{
				removed = button;

				contextMenuListener.removeComponent(button);
				buttons.remove(button);
				final PropertyChangeListener nameChangeListener = nameChangeListeners.remove(button);
				if (null != nameChangeListener)
				{
					buttonAction.removePropertyChangeListener(nameChangeListener);
				}
				eventManager.getInputListener().buttonRemoved(button);
				// Leaving the loop right after removing from the list it iterates avoids a
				// ConcurrentModificationException on the next step.
				break;
			}
		}

		// The layout is rebuilt even when nothing matched, and null is then returned.
		rebuildPanel();
		return removed;
	}

	public void addListener(final Listener listener)
	{
		eventManager.addListener(listener);
	}

	public boolean removeListener(final Listener listener)
	{
		return eventManager.removeListener(listener);
	}

	public String toString()
	{
		return getName();
	}

	private void rebuildPanel()
	{
        sortButtons();

        // Each rebuild makes a new one-column form: an empty first row, then per button a
        // default-height row and an unrelated gap row, then a growing glue row below the last
        // button.
        final FormLayout layout = new FormLayout("center:10dlu:grow");
        final PanelBuilder builder = new PanelBuilder(layout);
        builder.setBorder(Borders.DLU4_BORDER);
        builder.appendRow("0dlu");
        for (final JideButton button : buttons)
        {
            builder.appendRow("default");
            builder.nextRow();
            builder.add(button);
            builder.appendUnrelatedComponentsGapRow();
            builder.nextRow();
        }
        builder.appendGlueRow();

        final JPanel view = builder.getPanel();
        // The preferred size follows the new view so the panel sizes itself to its buttons.
        this.setPreferredSize(view.getPreferredSize());
        this.setViewportView(view);
        view.setOpaque(false);
        this.revalidate();
        this.repaint();
    }

    private void sortButtons()
	{
        final Comparator<ScreenButton> buttonComparator =
        	new Comparator<ScreenButton>()
            {
                public int compare(
                        final ScreenButton button1,
                        final ScreenButton button2)
                {
                	// Example: summary buttons B and A with plain button C sort as A, B, C; all
                	// texts share the same HTML prefix, so the names decide within each group.
                	if ((button1.isSummary && button2.isSummary) ||
                		(!button1.isSummary && !button2.isSummary))
                	{
                		return button1.getText().compareTo(button2.getText());
                	}
                	else if (button1.isSummary)
                	{
                		return -1;
                	}
                	else
                	{
                		return 1;
                	}
                }
            };
        Collections.sort(buttons, buttonComparator);
    }

    private void configurePopupMenuListener()
	{
    	contextMenuListener = new DisplayContextMenuListener(this, contextMenu)
    	{
            protected void maybeShowContextMenu(MouseEvent mouseEvent)
            {
                // Events from the buttons registered in addButton carry the button as their
                // component and open no menu.
                if (ButtonGroupPanel.this == mouseEvent.getComponent())
                {
                    super.maybeShowContextMenu(mouseEvent);
                }
            }
        };
    }

    void setSystemViewsOnly(final boolean systemViewsOnly)
    {
        this.systemViewsOnly = systemViewsOnly;
    }

    public boolean isSystemViewsOnly()
    {
        return systemViewsOnly;
    }

    public class ScreenButton
	extends JideButton
    {
    	private final boolean isSummary;

    	public ScreenButton(
    			final Action buttonAction,
    			final boolean summaryScreen)
    	{
    		super(buttonAction);

    		isSummary = summaryScreen;
    	}

		public String getScreenName()
		{
			// Read from the action each time, so it follows renames and returns the plain name,
			// not the HTML button text.
			return (String)getAction().getValue(Action.NAME);
		}
	}

	public static interface Listener
    {
    	public void buttonAdded(JButton newButton);
    
    	public void buttonRemoved(JButton oldButton);

        /**
         * Empty methods let a listener override only the event it needs, as SideBar does for
         * buttonAdded.
         */
        public static class Adapter
        implements Listener 
        {
            public void buttonAdded(JButton newButton) {}
            public void buttonRemoved(JButton oldButton) {}
        }
    
    }	
}
