package com.melsaro.diagnostics.client.gui.swing;

import static org.junit.Assert.assertNotNull;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Assume;
import org.junit.Test;

/**
 * The table of the clients, in the containers of a window.
 */
public class PTableTest {

    @Test
    public void aTableMovedToAnotherPanelStillHasItsUI() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                JPanel first = new JPanel();
                JPanel second = new JPanel();
                frame.getContentPane().add(first, "North");
                frame.getContentPane().add(second, "South");
                frame.pack();
                PTable table = new PTable(new DefaultTableModel(2, 2));
                first.add(table);
                first.remove(table);
                second.add(table);
                // the table paints and takes input through its UI
                assertNotNull(table.getUI());
                frame.dispose();
            }
        });
    }
}
