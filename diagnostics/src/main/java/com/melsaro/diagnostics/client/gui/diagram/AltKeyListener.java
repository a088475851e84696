/*
 * Receives keyboard events from whatever component it is registered on; only the Alt key is
 * singled out when keys are pressed or released, and typed characters are ignored.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class AltKeyListener implements KeyListener
{
    public void keyPressed(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_ALT)
        {
        }
    }


    public void keyReleased(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_ALT)
        {
        }
    }


    public void keyTyped(KeyEvent e)
    {
        ;
    }
}
