/*
 * Checked exception declared by ICallGraphDiagram.generate. It adds no fields beyond Exception and
 * offers a bare constructor and a message constructor.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public class NoGraphDataException
    extends Exception
{
    // ----------------------------------------------------------------------
    // Member Functions
    // ----------------------------------------------------------------------
    public NoGraphDataException()
    {
        super();
    }

    public NoGraphDataException(String aString)
    {
        super(aString);
    }
}
