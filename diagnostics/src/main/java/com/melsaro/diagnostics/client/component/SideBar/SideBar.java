/*
 * A tabbed sidebar whose tabs are ButtonGroupPanels, each built with its own context menu or the
 * sidebar's default one. Every panel gets a shared listener that installs a drag gesture
 * recognizer on each added button, so dragging a screen button starts a copy drag carrying its
 * action. A drag source listener registered in the constructor refreshes the dragged button when
 * the drop ends, and dispose removes it. Tab lookups cast each tab component to ButtonGroupPanel,
 * so only such panels may be added as tabs.
 */
package com.melsaro.diagnostics.client.component.SideBar;

import com.jgoodies.forms.util.DefaultUnitConverter;
import com.jidesoft.pane.FloorTabbedPane;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.enterprise.dnd.ActionTransferable;
import com.melsaro.diagnostics.client.solution.enterprise.dnd.DragSource;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import mercury.picocontainer.Disposable;

public class SideBar
	extends FloorTabbedPane
	implements SolutionElement, Disposable
{
	private JPopupMenu	defaultPanelContextMenu;

	private final DragSource					dragSource;
	private final DragGestureListener			dragGestureListener;
	private final DragSourceListener			dragSourceListener;
	private final ButtonGroupPanel.Listener		panelListener;
	private final IResourceManager				resources;


	public SideBar(final DragSource dragSource, final IResourceManager resources)
	{
		this.resources = resources;
		this.dragSource = dragSource;
		this.dragGestureListener = createDragGestureListener();
		this.dragSourceListener = createDragSourceListener();
		dragSource.addDragSourceListener(dragSourceListener);

		final DefaultUnitConverter unitConverter =
		        DefaultUnitConverter.getInstance();
		// The width is 90 dialog units converted to pixels for this component; the height is a
		// fixed 200 pixels.
		final int width = unitConverter.dialogUnitXAsPixel(90, this);

		setPreferredSize(new Dimension(width, 200));

		panelListener = createPanelListener();
	}
	
	public void setDefaultPanelContextMenu(final JPopupMenu defaultMenu)
	{
		// Only panels added after this call receive this menu; earlier panels keep the one they
		// were built with.
		defaultPanelContextMenu = defaultMenu;
	}

	public ButtonGroupPanel addSystemViewsGroupPanel(
			final String groupName,
			final Icon groupIcon,
			final JPopupMenu contextMenu)
	{
		// A system-views panel is an ordinary panel with the flag set afterwards, so it gets the
		// same listener, tab and menu handling.
		final ButtonGroupPanel panel = addUserViewsButtonGroupPanel(groupName, groupIcon, contextMenu);
		panel.setSystemViewsOnly(true);
		return panel;
	}

	public ButtonGroupPanel addUserViewsButtonGroupPanel(
			final String groupName,
            final Icon groupIcon,
            final JPopupMenu contextMenu)
	{
		
		// if no panel context menu is specified, it should have the 
		// context menu of entire sidebar
		JPopupMenu actualContextMenu;
		// If no default menu was ever set, the panel receives a null menu.
		if (null == contextMenu)
		{
			actualContextMenu = defaultPanelContextMenu;
		}
		else
		{
			actualContextMenu = contextMenu;
		}
		final ButtonGroupPanel panel = new ButtonGroupPanel(groupName, actualContextMenu, resources);
        panel.setOpaque(false);
        panel.getViewport().setOpaque(false);
		panel.addListener(panelListener);
		addTab(groupName, groupIcon, panel);

		return panel;
	}

	public ButtonGroupPanel getSelectedButtonGroupPanel()
	{
		final int index = getModel().getSelectedIndex();

		return (ButtonGroupPanel) getComponentAt(index);
	}

	public ButtonGroupPanel getButtonGroupPanel(final String name)
	{
		final int numTabs = getTabCount();
		for (int index = 0; index < numTabs; index++)
		{
			final String tabTitle = getTitleAt(index);

			// Matching is by exact tab title, which is the group name given when the panel was
			// added; the first match wins and null means no tab has that title. A null name throws
			// NullPointerException once any tab exists.
			if (name.equals(tabTitle))
			{
				return (ButtonGroupPanel)getComponentAt(index);
			}
		}

		return null;
	}

	public ButtonGroupPanel[] getButtonGroupPanels()
	{
		final ButtonGroupPanel[] panels = new ButtonGroupPanel[getTabCount()];

		final int numTabs = getTabCount();
		for (int index = 0; index < numTabs; index++)
		{
			panels[index] = (ButtonGroupPanel)getComponentAt(index);
		}

		return panels;
	}

	public void dispose()
	{
    	dragSource.removeDragSourceListener(dragSourceListener);
	}


	protected void customizeButton(final AbstractButton tabButton)
	{
		super.customizeButton(tabButton);

		tabButton.setHorizontalAlignment(SwingConstants.LEFT);

		// The current margins become an empty border, so the tab button keeps its spacing but
		// draws no border line.
		final Insets margin = tabButton.getMargin();
		tabButton.setBorder(
            BorderFactory.createEmptyBorder(
            	margin.top, margin.left, margin.bottom, margin.right));
	}


	private DragGestureListener createDragGestureListener()
	{
		final DragGestureListener listener =
			new DragGestureListener()
		    {
				public void dragGestureRecognized(final DragGestureEvent dge)
				{
					final Component comp = dge.getComponent();
		            // Gestures on any other component are ignored; a screen button starts a copy
		            // drag with the default copy-drop cursor, transferring its action.
		            if (comp instanceof ButtonGroupPanel.ScreenButton)
					{
		            	final ButtonGroupPanel.ScreenButton button = (ButtonGroupPanel.ScreenButton)comp;
    					dge.startDrag(
    						DragSource.DefaultCopyDrop,
							new ActionTransferable(button.getAction()));
					}
				}
		    };

		return listener;
	}

	private DragSourceListener createDragSourceListener()
	{
		final DragSourceListener listener =
			new DragSourceAdapter()
		    {
				public void dragDropEnd(final DragSourceDropEvent dsde)
				{
					final Component comp = dsde.getDragSourceContext().getComponent();
		            if (comp instanceof ButtonGroupPanel.ScreenButton)
		            {
		            	// Toggle the enabled state to refresh the dragged button.
		            	final ButtonGroupPanel.ScreenButton button = (ButtonGroupPanel.ScreenButton)comp;
		            	// This runs at every drop end, whether or not the drop succeeded.
		            	button.setEnabled(false);
		            	button.setEnabled(true);
		            }
				}
		    };

		return listener;
	}

	private ButtonGroupPanel.Listener createPanelListener()
	{
		final ButtonGroupPanel.Listener listener =
			new ButtonGroupPanel.Listener.Adapter()
			{
				public void buttonAdded(final JButton newButton)
				{
	                // The panel listener is attached as soon as a panel is created, before any
	                // button exists, so every button added to these panels becomes draggable.
	                dragSource.createDefaultDragGestureRecognizer(
                        newButton,
                        DnDConstants.ACTION_COPY,
                        dragGestureListener);
				}
			};

		return listener;
	}
}
