/*
 * Builds a JIDE PropertyPane whose pane, property table, header, toolbar and their enclosing
 * containers are all made non-opaque, so the parent's background shows through.
 */
package com.melsaro.diagnostics.client.gui.jide;

import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * A com.jidesoft.grid.PropertyPane that makes all its subcomponents
 * transparent for their parents.
 */
public class TransparentPropertyPane
	extends PropertyPane
{
	public TransparentPropertyPane( PropertyTable propertyTable, int visibleButtons ) {
		super( propertyTable, visibleButtons );

		setOpaque( false );
		setBackground(ColorsAndBorders.TRANSPARENT);

		// The later lines walk the table's parent chain three levels up and cast one level to
		// JScrollPane, relying on the layout made by the superclass constructor; the viewport
		// needs its own setOpaque call or it paints its background.
		getPropertyTable().setOpaque( false );
		getPropertyTable().getTableHeader().setOpaque( false );
		getPropertyTable().setMarginBackground(ColorsAndBorders.TRANSPARENT);

		getToolBar().setOpaque( false );
		getToolBar().setBackground(ColorsAndBorders.TRANSPARENT);

		((JComponent)getToolBar().getParent()).setOpaque( false );

		((JComponent)getPropertyTable().getParent()).setOpaque( false );
		((JComponent)getPropertyTable().getParent().getParent()).setOpaque( false );
		((JComponent)getPropertyTable().getParent().getParent().getParent()).setOpaque( false );

		((JScrollPane)getPropertyTable().getParent().getParent()).getViewport().setOpaque( false );
	}
}
