/*
 * Computes the size for a label whose parent is a called-object shape and hands it to the
 * inherited _scaleToFit. The width is taken from the shape being labeled. The height is capped by
 * the label text of every object that calls the parent, so this label is never sized taller than
 * its callers' labels.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractText;
import com.loox.jloox.LxComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ILabelShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ILabeledShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;

import java.util.Iterator;

public class CalledObjectLabel extends LabelShape {
	static final long serialVersionUID = 8108405338285021112L;
    public CalledObjectLabel() {
    	this(null, null);
    }
    
    public CalledObjectLabel(String aName, Diagram diagram) {
    	super(aName, diagram);
    }
    
    public CalledObjectLabel(CalledObjectLabel source) {
    	super(source);
    }
    
    /**
     * Returns without scaling when the labeled shape has no UI component yet. Example: a node 40
     * high whose parent has callers with label text 25 and 30 high is scaled to height 25. If
     * there are no callers, or the parent is not a called object, the node's own height is used.
     */
    public void scaleToFit(ILabeledShape shape){
    	LxComponent node = (LxComponent)shape.getUiObject();
    	if (node == null) { return; }
    	double nodeWidth = node.getWidth();
    	double nodeHeight = node.getHeight();
        Shape parentShape = (Shape)getParent();
        if(parentShape != null && parentShape instanceof ICalledObjectShape){
            ICalledObjectShape parent = (ICalledObjectShape)parentShape;
            Iterator i = parent.getCallerIterator();
            while (i.hasNext()){
                IMethodCallShape link = (IMethodCallShape)i.next();
                ICalledObjectShape caller = (ICalledObjectShape)link.getSource();
                ILabelShape cLabel = caller.getLabelShape();
                if (cLabel!=null){
                    LxAbstractText callerText = (LxAbstractText)cLabel.getUiObject(); 
                    if (callerText!=null){
                        nodeHeight = Math.min(nodeHeight, callerText.getHeight()); 
                    }
                }
            }
        }

        _scaleToFit(nodeWidth, nodeHeight);
    }
}
