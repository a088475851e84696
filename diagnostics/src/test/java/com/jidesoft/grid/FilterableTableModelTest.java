package com.jidesoft.grid;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class FilterableTableModelTest {

    @Test
    public void refusesUseWithoutAPurchasedGridProduct() {
        try {
            new FilterableTableModel(new DefaultTableModel(2, 2));
            fail("FilterableTableModel was usable without a purchased grid product");
        } catch (ExceptionInInitializerError expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }
}
