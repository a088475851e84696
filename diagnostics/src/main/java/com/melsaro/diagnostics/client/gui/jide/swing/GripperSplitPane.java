/*
 * Builds a JIDE split pane with grippers shown on its dividers and a non-opaque pane body with a
 * transparent background, while each divider it creates is switched back to opaque.
 */
package com.melsaro.diagnostics.client.gui.jide.swing;

import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneDivider;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

public class GripperSplitPane extends JideSplitPane
{
	public GripperSplitPane(int newOrientation)
	{
		super(newOrientation);
		setShowGripper(true);
		setOpaque(false);
		setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
	}

	
	/**
	 * Don't permit the split pane divider to be transparent
	 */
	@Override
    protected JideSplitPaneDivider createSplitPaneDivider()
    {
        JideSplitPaneDivider div = super.createSplitPaneDivider();
        div.setOpaque(true);
        return div;
    }  
	
}
