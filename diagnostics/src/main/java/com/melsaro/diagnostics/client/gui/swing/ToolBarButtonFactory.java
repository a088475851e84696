package com.melsaro.diagnostics.client.gui.swing;

import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Utility to create icon tool bar style JButton from an Action. Use this like:
 * <pre>
 * JToolBar aToolBar = new JToolBar();
 * ...
 * Action aAction = new AbstractAction( "KeepHistoryPanel->Expand", IMAGE_EXPAND )
 * {
 * {@code
 *    public void actionPerformed( ActionEvent aActionEvent )
 *    {
 *       doExpand();
 *    }
 * }
 * };
 *
 * aToolBar.add( ToolBarButtonFactory.createButton( aAction ));
 * </pre>
 */

public class ToolBarButtonFactory
{

    /**
     * Creates a button for the action.  Tooltip is taken from "ShortDescription"
     * and icon from "SmallIcon"; the text is cleared.
     */
    public static JButton createButton(Action action)
    {

        // setAction copies the action's name into the button text, which is why the text is
        // cleared afterwards.
        JButton aNewButton = new JButton((Icon) action.getValue(Action.SMALL_ICON));
        aNewButton.setAction(action);

        // setAction already takes the enabled state from the action; this call repeats it
        // explicitly.
        aNewButton.setEnabled(action.isEnabled());
        aNewButton.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
        // This keeps icon-only buttons at a consistent 30x30 size.
        aNewButton.setText("");

        // This always passes true, so every button from the factory uses the fixed 30x30 size.
        setButtonBehavior(aNewButton, true);
        return aNewButton;
    }

    /**
     * Set default behavior associated with this button.
     * <p>
     * This button has the following trait:
     * <ol>
     * <li>Set consistent size for all button</li>
     * <li>Use empty border, no focus painted, background ENTERED_BG_COLOR shown only when opaque</li>
     * <li>On mouse enter (if enabled): set line border, state to be opaque</li>
     * <li>On mouse exit: set empty border, state to be not opaque</li>
     * </ol>
     */
    private static void setButtonBehavior(JButton theButton, boolean isIcon)
    {
        if (isIcon)
        {
            theButton.setPreferredSize(new Dimension(30, 30));
        }
        else
        { // set for button with text.
            int points = theButton.getFont().getSize();
            int length = theButton.getText().length();
            // The width is estimated as font points times character count, for example 12pt and 5
            // characters give 60.
            theButton.setPreferredSize(new Dimension(points * length, 30));
        }
        theButton.setBorder(ColorsAndBorders.NO_LINE_BORDER); // start with empty border

        theButton.setFocusPainted(false);
        theButton.setBackground(ColorsAndBorders.ENTERED_BG_COLOR);
        // The button starts transparent so ENTERED_BG_COLOR shows only while hovered.
        theButton.setOpaque(false);

        theButton.addMouseListener(new MouseAdapter()
        {
            public void mouseEntered(MouseEvent aMouseEvent)
            {
                JComponent aJComponent = (JComponent) aMouseEvent.getSource();
                // Disabled buttons show no hover highlight.
                if (aJComponent.isEnabled())
                {
                    aJComponent.setOpaque(true);
                    aJComponent.setBorder(ColorsAndBorders.LINE_BORDER);
                    aJComponent.repaint();
                }
            }

            /**
             * No need to check for enabled/disabled here - be sure to disable opaque and border!
             */
            public void mouseExited(MouseEvent aMouseEvent)
            {
                JComponent aJComponent = (JComponent) aMouseEvent.getSource();
                // This runs regardless of enabled state, so a button that was disabled while
                // hovered still loses its highlight.
                aJComponent.setOpaque(false);
                aJComponent.setBorder(ColorsAndBorders.NO_LINE_BORDER);
                aJComponent.repaint();
            }
        });
    }
}
