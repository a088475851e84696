/*
 * Lets a table model report the index of the column that holds its record.
 */
package com.melsaro.diagnostics.client.component.control;

public interface RecordColumnTableModel {
    public int getRecordColumnIndex();
}
