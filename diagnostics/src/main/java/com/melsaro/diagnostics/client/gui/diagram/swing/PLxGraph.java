package com.melsaro.diagnostics.client.gui.diagram.swing;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.IPLxGraph;
import com.melsaro.diagnostics.client.gui.diagram.api.IPLxGraphComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;

/**
 * This class is the loox implementation for the diagram graph
 * 
 */
public class PLxGraph extends LxAbstractGraph implements IPLxGraph {

	
	/**
	 * The component handed back by getUserData; it is null after cleanUp or when the no-argument
	 * constructor is used.
	 */
	private IPLxGraphComponent plxGraph;
	
	/**
	 * Constructor
	 */
	public PLxGraph() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param plxGraph The loox object
	 */
	public PLxGraph(IPLxGraphComponent plxGraph) {
		setUserData(plxGraph);
	}
	
	/* (non-Javadoc)
	 * @see com.loox.jloox.LxAbstractGraph#cleanUp()
	 */
	public void cleanUp() {
		// The reference is dropped before the superclass cleanup runs, so getUserData returns null
		// from then on.
		plxGraph = null;
		super.cleanUp();
	}
	
	/**
	 * Sets the actual loox graph
	 * 
	 * @param aPLxGraph Your loox class
	 */
	public void setUserData(IPLxGraphComponent aPLxGraph) {
		plxGraph = aPLxGraph;
	}

	/**
	 * Returns the actual graph.
	 * 
	 * @return Returns the actual graph.
	 * @see com.loox.jloox.LxAbstractComponent#getUserData()
	 */
	public Object getUserData() {
		return plxGraph;
	}
	
	/**
	 * This method is a utility for getting the associated loox component
	 * 
	 * @param ob The object to get the loox component for
	 * @return The matching loox component
	 */
	public LxComponent getComponentFor(Object ob) {
		// Returns the first match in component order; a component whose user data is the object
		// itself wins over a shape that only claims it.
		for (int i = 0; i < getComponentCount(); i++) {
			LxComponent cmp = getComponent(i);
			Object userOb = cmp.getUserData();
			// Identity comparison, not equals.
			if (userOb == ob)
				return cmp;
			if ((userOb instanceof IShape) && ((IShape)userOb).isComponentFor(ob))
				return cmp;
		}
		// Null when no component matches.
		return null;
	}

	/**
	 * clears the selection from all the objects
	 */
	public void clearSelection() {
		// Only components are deselected; other selected objects are left as they are.
		Object[] obs = getSelectedObjects();
		if (null == obs)
			return;
		for (int i = 0; i < obs.length; i++) {
			if (obs[i] instanceof LxComponent)
				((LxComponent)obs[i]).setSelected(false);
		}		
	}


}
