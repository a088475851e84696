package com.melsaro.diagnostics.client.gui.swing;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A JLabel showing an image that behaves like a link: the mouse cursor
 * changes to a hand upon mouse over and clicks invoke #imageClicked().
 */

public class HyperlinkImage extends JLabel
{
	/**
	 * Swaps between the hand cursor on enter and the default cursor on exit.
	 */
	private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

	public HyperlinkImage(Icon image)
	{
		super(image);
		setOpaque(false);
		
		addMouseListener( new MouseAdapter(){
			public void mouseClicked( MouseEvent e ) {
				imageClicked();
			}
			
			public void mouseEntered( MouseEvent e ) {
				HyperlinkImage.this.setCursor( HAND_CURSOR );
			}
			
			public void mouseExited( MouseEvent e ) {
				HyperlinkImage.this.setCursor( DEFAULT_CURSOR );
			}
		} );
	}

	
	/**
	 * This method will be invoked on event dispatch thread when the image is
	 * clicked. The subclass may override this method to handle the click event. 
	 * By default, no action is done.
	 */
	public void imageClicked()
	{
	}
}
