/*
 * UserSimulator drives AWT components from test code by building synthetic mouse and key events
 * and dispatching them straight to the component, each batch run through
 * SwingThreader.callInSwingThreadAndWait. Failures surface as JUnit AssertionFailedError:
 * exceptions from the threading call are rewrapped with their message, and in the click methods an
 * assertion failure raised while dispatching is captured and rethrown to the caller after the
 * wait. doubleClickOn builds on clickOn, and typeKey derives the typed character from the key
 * code's text.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.solution.SolutionElement;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import junit.framework.AssertionFailedError;

/**
 * Utility class to simulate user clicking and typing
 */
public class UserSimulator implements SolutionElement {

    /**
     * Click on the given AWT component
     *
     * @param component Component to click on
     * @param xPos      X position at which to click
     * @param yPos      Y position at which to click
     */
    public void clickOn(final Component component, final int xPos, final int yPos) {

        // Holds an assertion failure caught inside the Swing work so it can be rethrown from this
        // method once the wait returns; it is final so the anonymous runnable can capture it, and
        // it gets at most one entry because dispatching stops at the first throw.
        final List<AssertionFailedError> exceptions = new ArrayList<AssertionFailedError>();

        try {
            SwingThreader.callInSwingThreadAndWait(new SwingRunnable() {

                protected void doSwingWork() {

                    try {
                        // Press, release and click go out in that order with button 1, click count
                        // 1 and no popup trigger, the sequence AWT reports for a real left click,
                        // so listeners on any of the three events fire.
                        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED,
                                System.currentTimeMillis(), InputEvent.BUTTON1_MASK, xPos, yPos, 1, false,
                                MouseEvent.BUTTON1));

                        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED,
                                System.currentTimeMillis(), InputEvent.BUTTON1_MASK, xPos, yPos, 1, false,
                                MouseEvent.BUTTON1));

                        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED,
                                System.currentTimeMillis(), InputEvent.BUTTON1_MASK, xPos, yPos, 1, false,
                                MouseEvent.BUTTON1));
                    } catch (AssertionFailedError e) {
                        exceptions.add(e);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception from the threading call becomes a test failure carrying only its
            // message, so the original type and stack trace are not kept.
            throw new AssertionFailedError(e.getMessage());
        }

        if (!exceptions.isEmpty()) {

            // Rethrown here, outside the runnable, so the failure reaches the test that called
            // clickOn.
            throw exceptions.get(0);
        }
    }

    /**
     * Double click on a given AWT component
     *
     * @param component Component to double click on
     * @param xPos      X position at which to double click
     * @param yPos      Y position at which to double click
     */
    public void doubleClickOn(final Component component, final int xPos, final int yPos) {

        final List<AssertionFailedError> exceptions = new ArrayList<AssertionFailedError>();

        try {
            SwingThreader.callInSwingThreadAndWait(new SwingRunnable() {

                protected void doSwingWork() {

                    try {
                        // The single click runs first, so listeners see six events: press, release
                        // and click with count 1, then the same three with count 2, as AWT reports
                        // a second click.
                        clickOn(component, xPos, yPos);

                        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED,
                                System.currentTimeMillis(), InputEvent.BUTTON1_MASK, xPos, yPos, 2, false,
                                MouseEvent.BUTTON1));

                        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED,
                                System.currentTimeMillis(), InputEvent.BUTTON1_MASK, xPos, yPos, 2, false,
                                MouseEvent.BUTTON1));

                        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED,
                                System.currentTimeMillis(), InputEvent.BUTTON1_MASK, xPos, yPos, 2, false,
                                MouseEvent.BUTTON1));
                    } catch (AssertionFailedError e) {
                        exceptions.add(e);
                    }
                }
            });
        } catch (Exception e) {
            throw new AssertionFailedError(e.getMessage());
        }

        if (!exceptions.isEmpty()) {

            throw exceptions.get(0);
        }
    }

    /**
     * Type a given key on the given AWT component
     *
     * @param component AWT component on which to type
     * @param keyStroke Key to dispatch
     */
    public void typeKey(final Component component, final int keyStroke) {

        try {
            SwingThreader.callInSwingThreadAndWait(new SwingRunnable() {

                protected void doSwingWork() {
                    // The key code's display text decides the typed character: for VK_A the text
                    // is the single letter A, so that becomes the key char, while for VK_ENTER the
                    // text is a longer word, so the char stays CHAR_UNDEFINED.
                    String keyText = KeyEvent.getKeyText(keyStroke);

                    char[] keyChar = new char[1];

                    if (1 == keyText.length()) {
                        keyText.getChars(0, 1, keyChar, 0);
                    } else {
                        keyChar[0] = KeyEvent.CHAR_UNDEFINED;
                    }

                    // Key pressed
                    component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED,
                            System.currentTimeMillis(), 0, keyStroke, keyChar[0]));

                    // Key released
                    component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_RELEASED,
                            System.currentTimeMillis(), 0, keyStroke, keyChar[0]));

                    // KEY_TYPED is sent only when a character was found, and, as AWT requires for
                    // typed events, it carries VK_UNDEFINED as its key code; modifiers are 0
                    // throughout, so no shift state is simulated.
                    if (KeyEvent.CHAR_UNDEFINED != keyChar[0]) {

                        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_TYPED,
                                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, keyChar[0]));
                    }
                }
            });
        } catch (Exception e) {
            throw new AssertionFailedError(e.getMessage());
        }
    }
}
