package com.melsaro.diagnostics.client.gui.diagram.gen;

import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.NoGraphDataException;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
* This abstract class is extended by other generators.
* It handles the layout operations and holds the 
* diagram that all generators draw on.
*/
public abstract class CallGraphGen implements Serializable, ICallGraphGenerator { 
  static final long serialVersionUID = 8917684652550437504L;

	private static final boolean dump = false;

	/**
	* The root shapes added to the diagram by the current generation.
	*/
	private Set diagramRoots = new HashSet();

	/**
	* The diagram to generate the call graph into.
	*/
	protected ICallGraphDiagram diagram = null;

	/**
	* A collection of self link calls.
	*/
	protected List selfLinks = new ArrayList();

	/**
	* This boolean indicates whether the layout has been called at least once.
	*/
	protected boolean layedOutOnce = false;

	/**
	* This map is used to reference nodes to their respective link.
	*/
	protected transient HashMap callsToShapes;

	/**
	* This inner class is used for the positioning of the call graph.
	*/
	protected class LayoutPosition {
		final int W = 25;
		final int H = 15;
		int currentRootX = 10;
		int currentRootY = 10;
		
		public void dbg(String where) {
		}
	}

	/**
	* This data member is used to update the layout location and positioning of the call graph.
	*/
	protected transient LayoutPosition layoutPosition;

	/**
	* Used to keep track and number each shape being created.
	*/
	protected transient long createdComponents = 0;

	/**
	* Used to keep track and number each link being created.
	*/
	protected transient long createdLinks = 0;

	/**
	* The current diagram layout being used to layout the 
	* diagram once it has been completely generated.
	*/
	protected transient DiagramLayoutManager currentLayout = null;
	
	/**
	* The length to truncate called object names.
	*/
	protected transient int truncateNameLength = 0;
	
	/**
	* Constructor initializes object.
	* @param diagram The diagram to generate into.
	*/
	public CallGraphGen(ICallGraphDiagram diagram) {
		this.diagram = diagram;
	}

	/**
	* Returns the diagram roots added to when generating the call graph.
	* @return The diagram roots added to when generating the call graph.
	* @see		#addDiagramRoot
	*/
	public Set getDiagramRoots() {
		return this.diagramRoots;
	}

	/**
	* Iterates through the set of roots and hands each 
	* root INode to the generator.
	* @param rootNodes The root nodes of the call graph.
	*/
	public void generateCallGraph(Collection<INode> rootNodes) {
		// initialize
		layoutPosition = new LayoutPosition();
		// The map lives only for one generation pass and is dropped at the end, so it is null
		// outside generateCallGraph.
		callsToShapes = new HashMap();

		Iterator nodes = rootNodes.iterator();
		while (nodes.hasNext()) {
			INode rootNode = (INode)nodes.next();
			// Each root is handed over in iteration order; subclasses decide what shapes and roots
			// to create.
			_rootNode(rootNode);
		}

		callsToShapes = null;
	}

	abstract protected void _rootNode(INode rootNode);

	/**
	 * Runs the current layout at most once: currentLayout is cleared afterwards whatever the
	 * outcome, so createLayout must be called again before another run.
	 */
	public void runLayout() throws NoGraphDataException {
		if (currentLayout != null) {
			try {
				int result = currentLayout.run();
				switch (result) {
					// Zero is the success code of DiagramLayoutManager.run; any other value is an
					// error code.
					case 0:
						layedOutOnce = true;
						LoggerManager.debug(
						"com.melsaro.opal.common.gui.diagram", "Layout completed successfully.");
						break;
					default:
						displayLayoutError(result);
						break;
				}
			}
			catch (StackOverflowError so) {
				LoggerManager.warning(
				"com.melsaro.opal.common.gui.diagram", "Stack overflow laying out call graph.");
			}
			catch (NoGraphDataException ngde) {
				throw ngde;
			}
			// any other failure is only logged.
			catch (Throwable t) {
				LoggerManager.severe(
				"com.melsaro.opal.common.gui.diagram", "Error laying out created call graph.", t);
			}
			// Also reached after a logged failure, so a broken layout is not retried.
			currentLayout = null;
		}
	}

	/**
	 * Subclasses override this to map their own error codes; unknown codes are only logged.
	 */
	protected void displayLayoutError(int result) throws NoGraphDataException {
		LoggerManager.severe(
		"com.melsaro.opal.common.gui.diagram", "Unknown layout error : " + result);
	}

	/**
	 * This method is used to track if the layout has been run at least once.  Typically, 
	 * extending classes do not modify the expected false initial return value.
	 * @return If the layout has been processed at least once.
	 */
	public boolean layedOutOnce() {
		return this.layedOutOnce;
	}

	/**
	* This method adds a new root to the set of root shapes generated.
	*/
	protected void addDiagramRoot(ICalledObjectShape shape) {
		this.diagramRoots.add(shape);
	}
		
	/**
	* This method is called to connect self link calls to their respective owner node.
	*/
	public void resetLinks() {
	}

	public void finishCallGraph() {
	}
	/**
	* This helper method truncates the name.
	*/
	protected String _truncateName(String name) {
		// Throws NullPointerException on a null name.
		int length = name.length();

		// Names of up to truncateNameLength + 3 characters are kept whole. With 35, a 50-character
		// name becomes "..." plus its last 38 characters; the result is 41 long, not 38, since the
		// subtraction keeps 3 more than the length.
		if (length > truncateNameLength + 3)
		{
			name = "..." + name.substring(length - truncateNameLength+ 3);
		}
		return name;
	}
}
