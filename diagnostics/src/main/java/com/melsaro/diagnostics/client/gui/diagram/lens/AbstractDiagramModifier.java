package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IGraphSummary;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IVisualDiagramModifier;
import com.melsaro.diagnostics.client.gui.diagram.properties.AbstractVisualModifier;

/** Abstract implementation of <code>IVisualDiagramModifier</code>.  The main
 *	purpose of this class is to delegate to type-specific visit and reset methods.
 *	The <code>requiresVisit</code> and <code>diagramAttributeChanged</code>
 *	methods are also implemented to simple return true and perform no operation,
 *	respectively.
 */
public abstract class AbstractDiagramModifier extends AbstractVisualModifier
												implements IVisualDiagramModifier {

	static final long serialVersionUID = -9052522840562242461L;

	/** The graph summary. */
	protected IGraphSummary graphSummary;
	/** The Diagram that this modifier applies to. */
	protected ICallGraphDiagram diagram;

	/**
	 * Subclasses supply one visit and one reset per shape kind; visit and reset below only
	 * dispatch to them.
	 */
	protected abstract void _visit(IMethodCallShape callShape);
	protected abstract void _visit(ICalledObjectShape shape);
	protected abstract void _reset(IMethodCallShape callShape);
	protected abstract void _reset(ICalledObjectShape shape);

	public AbstractDiagramModifier(String name, boolean enabled,
									ICallGraphDiagram diagram) {

		super(name, enabled);
		this.diagram = diagram;
	}

	/**
	 * Passes a null name up to the superclass constructor.
	 */
	public AbstractDiagramModifier(boolean enabled, ICallGraphDiagram diagram) {
		this(null, enabled, diagram);
	}

	public void setGraphSummary(IGraphSummary aSummary) {
		graphSummary = aSummary;
	}

	public void setDiagram(ICallGraphDiagram aDiagram) {
		diagram = aDiagram;
	}
	public ICallGraphDiagram getDiagram() {
		return diagram;
	}

	/**
	 * Always true, so every shape is offered to this modifier.
	 */
	public boolean requiresVisit() {
		return true;
	}

    public void diagramAttributeChanged(int attribute) {
		/* do nothing */
    }

	/** Simple wrapper around the shape-specific visit methods, which are
	 *	implemented by subclasses. Subclasses can override this method if other
	 *	shapes are impacted.
	 */
	public void visit(IShape shape) {
		// Shapes that are neither method calls nor called objects fall through both checks and are
		// left untouched.
		if (shape instanceof IMethodCallShape) {
			_visit ((IMethodCallShape)shape);
		}
		else if (shape instanceof ICalledObjectShape) {
			_visit((ICalledObjectShape)shape);
		}
	}

	/** Simple wrapper around the shape-specific reset methods, which are
	 *	implemented by subclasses.  Subclasses can override this method if
	 *	other shapes are impacted.
	 */
	public void reset(IShape shape) {
		// Same dispatch as visit, so a subclass that handles a new shape kind in visit should do
		// the same here.
		if (shape instanceof IMethodCallShape)
			_reset ((IMethodCallShape)shape);
		else if (shape instanceof ICalledObjectShape)
			_reset((ICalledObjectShape)shape);
	}

	/** This method is implemented to do nothing. */
	public void finish() { }
}
