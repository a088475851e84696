package com.melsaro.diagnostics.client.component.control;

/**
 * Interface for deciding what data to take as input to perform operations
 *
 * @param <DATA_TYPE> type of the data object saved in the filter
 */

public interface DiagnosticsFilter<DATA_TYPE> {
    /**
     * Return true if the data is contained in this filter or false otherwise.
     * @param dataObject object containing data to be checked
     * @return whether filter contains data or not
     */
    boolean contains(DATA_TYPE dataObject);

    /**
     * Serializes the filter as an XML fragment.
     */
    String toXML();
}
