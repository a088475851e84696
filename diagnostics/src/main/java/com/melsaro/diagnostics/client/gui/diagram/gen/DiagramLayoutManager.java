package com.melsaro.diagnostics.client.gui.diagram.gen;

/**
* This class is the abstract class extended by subtypes that 
* layout the present diagram.
*/
public abstract class DiagramLayoutManager {
	/**
	* Layout a diagram.  If the layout succeeds, the method 
	* returns 0, otherwise an error code is returned.
	*/
	protected abstract int performLayout();

	/**
	* This method starts the layout of the call graph.
	* @return int An integer specifying if the layout was successful.
	*/
	public int run() {
		// Returns 0 on success and a subclass-defined error code otherwise.
		return performLayout();
	}
}
