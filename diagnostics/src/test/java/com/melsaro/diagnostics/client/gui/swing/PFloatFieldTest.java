package com.melsaro.diagnostics.client.gui.swing;

import static org.junit.Assert.assertEquals;

import javax.swing.text.Document;

import org.junit.Test;

/**
 * A number field that takes only the digits of a number within its limits.
 */
public class PFloatFieldTest {

    // a refused key shows an error dialog, which waits for the user
    @Test(timeout = 30000)
    public void aNumberAboveTheMinimumCanBeTypedDigitByDigit() throws Exception {
        PFloatField field = new PFloatField(20, 6, false, 10, Double.NaN);
        field.setText("");
        Document typed = field.getDocument();
        for (String key : new String[] {"1", "5", ".", "5"}) {
            typed.insertString(typed.getLength(), key, null);
        }
        assertEquals("15.5", field.getText());
        assertEquals(15.5, field.getValue(), 0);
    }
}
