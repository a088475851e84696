package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Properties loaded from a file or a stream.
 */
public class BasicProperties extends PropertiesUtil {

    /**
     * Creates an empty set of properties; call load to fill it.
     */
    public BasicProperties() {
    }

    /**
     * @param logger logger to use
     */
    public BasicProperties(Logger logger) {
        // No defaults are passed to the parent, so only loaded values are present.
        super(null, logger);
    }

    /**
     * @param pPropFileName property file
     * @throws IOException  thrown if it can't read file
     */
    public void load(String pPropFileName)
            throws IOException {
        // Kept outside the try block so the finally block can close the stream even when loading
        // fails.
        FileInputStream propertyFileInput = null;

        try {
            propertyFileInput = new FileInputStream(pPropFileName);
            this.load(propertyFileInput);
        } finally {
            if (null != propertyFileInput) {
                propertyFileInput.close();
            }
        }
    }

    /**
     * The caller keeps ownership of the stream, and this method does not close it.
     */
    public void load(InputStream pInputStream) throws IOException {
        _props.load(pInputStream);
    }
    
}
