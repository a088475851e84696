package com.melsaro.diagnostics.client.gui.jide.pane;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.plaf.office2003.Office2003CollapsiblePaneUI;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Collapsible panes that are painted transparently over a parent component.
 */
public class TransparentCollapsiblePane extends CollapsiblePane
{
	/**
	 * Creates a new transparent pane.
	 * @param strText the text to display on the title pane.
	 */
	public TransparentCollapsiblePane(String strText)
	{
		// Super constructor
		super(strText);

		// Revise the UI to paint only when opaque
		setUI(new UI());

		// A border layout to allow this pane to grow within another panel
		getContentPane().setLayout(new BorderLayout());

		// No focus stuff
		this.setRequestFocusEnabled(false);
		// Together with disabling request focus, this keeps the title from showing a focus
		// outline.
		setFocusPainted(false);

		// Not opaque
		this.setOpaque(false);
		this.setBackground(ColorsAndBorders.TRANSPARENT);
		// Okay, we really mean it: make this puppy transparent
		getContentPane().setOpaque(false);
		getContentPane().setBackground(ColorsAndBorders.TRANSPARENT);
		((JComponent) getContentPane().getParent()).setOpaque(false);
		getContentPane().getParent().setBackground(ColorsAndBorders.TRANSPARENT);
		((JComponent) getContentPane().getParent().getParent()).setOpaque(false);
		getContentPane().getParent().getParent().setBackground(ColorsAndBorders.TRANSPARENT);
		getActualComponent().setOpaque(false);
		getActualComponent().setBackground(ColorsAndBorders.TRANSPARENT);

		// A single step with no start delay makes expanding and collapsing close to instant.
		setSteps(1);
		setInitDelay(0);
		setStepDelay(2);
	}

	/**
	 * Defines a UI for the pane that paints it over the background of the
	 * parent component.
	 */
	protected class UI extends Office2003CollapsiblePaneUI
	{
		/**
		 * @see com.jidesoft.plaf.basic.BasicCollapsiblePaneUI#paint(
		 * java.awt.Graphics, javax.swing.JComponent)
		 */
		public void paint(final Graphics graphics, final JComponent component)
		{
			// Fill in the background
			if (TransparentCollapsiblePane.this.isOpaque())
			{
				// Opacity is false from the constructor on, so nothing is painted here unless a
				// caller turns opacity back on.
				super.paint(graphics, component);
			}
		}
	}


}
