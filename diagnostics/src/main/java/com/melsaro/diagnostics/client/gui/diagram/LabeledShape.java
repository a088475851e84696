/*
 * Keeps a LabelShape child in step with this shape's label string, size and position.
 * updateNameLabel copies the text to the child unless updates are delayed, and builds the child's
 * UI in this shape's graph. For some positions it then either scales the label to fit or resizes
 * this shape to the label. Finally resetNameLabelPosition places the label from the
 * initialLabelPosition code. getLabelShape and resizeToMatchChildren both depend on the label
 * being child 0; the text constructor creates that child, and the copy constructor copies the
 * label settings without calling createNameLabel.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.ILabelShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ILabeledShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IPosition;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ISize;
import com.melsaro.diagnostics.client.gui.diagram.util.Position;

public class LabeledShape extends Shape implements ILabeledShape {
    private static final boolean debugLabelShape = false;
    
    static final long serialVersionUID = 7843726693918546076L;

    /**
     * Space, in diagram units, between this shape's edge and the label.
     */
    private static final int NAME_LABEL_GAP = 5;

    private String label = null;
    private boolean delayed = false;
	/**
	 * Position code: 1 below, 2 above, 3 inside top, 4 inside bottom, 5 centre, 6 to 9 inside
	 * corners (top-left, top-right, bottom-left, bottom-right). Any other value leaves the label
	 * at a default Position.
	 */
	private int initialLabelPosition = 1;
	/**
	 * For positions 3 to 5, true resizes this shape to the label and false scales the label to
	 * this shape.
	 */
	private boolean labelOverridesSize = true;

    public LabeledShape() {
        this(null, null);
    }

    public LabeledShape(String aLabel, Diagram diagram) {
        super(diagram);

        label = aLabel;

        createNameLabel();
    }

    public LabeledShape(LabeledShape source) {
        super(source);
        label = source.label;
        delayed = source.delayed;
        initialLabelPosition = source.initialLabelPosition;
        labelOverridesSize = source.labelOverridesSize;
    }

    public Object clone() {
        return new LabeledShape(this);
    }
    
    public void setLabelOverridesSize(boolean b) {
		labelOverridesSize = b;
	}

    /**
     * When not delayed, the child is refreshed only if the text changed or either value is null;
     * "A" to "A" does nothing, but null to null still refreshes. A change is reported in every
     * case.
     */
    public void setLabel(String aLabel, boolean dlyd) {
        String oldLabel = label;
        label = aLabel;
        delayed = dlyd;
        if (delayed == false) {
            if (oldLabel == null || label == null || oldLabel.equals(aLabel) == false) {
                updateNameLabel();
            }
        }

        _objectChanged();
    }

    public void setLabel(String aLabel) {
        setLabel(aLabel, false);
    }

    public void setDelayedLabel(String aLabel) {
        setLabel(aLabel, true);
    }

    /**
     * Only changes the flag; after clearing it, call updateNameLabel to apply text stored while
     * updates were delayed.
     */
    public void setLabelDelayed(boolean dlyd) {
        delayed = dlyd;
    }

    public boolean isLabelDelayed() {
        return delayed;
    }

    public String getLabel() {
        return label;
    }

    public ILabelShape getLabelShape() {
        // the name label is assumed to be the first child
        Shape child = getChild(0);
        if (child instanceof LabelShape) {
            return (LabelShape)child;
        } else {
            return null;
        }
    }

	public void setInitialLabelPosition(int initialPosition) {
		this.initialLabelPosition = initialPosition;
		_objectChanged();
	}

	public int getInitialLabelPosition() {
		return initialLabelPosition;
	}

    /**
     * Refreshes the label after the base update, so it follows this shape's new geometry.
     */
    public void updateShape(Object graph) {
        super.updateShape(graph);

        updateNameLabel();
    }

    /**
     * Calls the base resizeToMatch directly, because this class's override skips the label.
     */
    public void resizeToMatchLabel() {
    	if (!labelOverridesSize) {
    		return;
    	}
        ILabelShape labelShape = getLabelShape();
        if (labelShape != null) {
            super.resizeToMatch(labelShape);
        }
    }
    
    /**
     * Skipping the label stops generic child resizing from sizing this shape to its label text.
     */
    public void resizeToMatch(IShape child) {
    	if (child == getLabelShape()) {
    		return;
    	}
    	super.resizeToMatch(child);
	}

    public void resizeToMatchChildren() {
        // temporarily remove the name label so it is not included when sizing
        // to the children; this relies on the label being the first child.
        IShape labelShape = getLabelShape();
        if (labelShape != null) {
            removeChild(labelShape);
        }

        super.resizeToMatchChildren();

        if (labelShape != null) {
            // Puts the label back at index 0 to keep the first-child rule, then updates it because
            // this shape's size may have changed.
            insertChildAt(0, labelShape);
            updateNameLabel();
        }
    }

    private void createNameLabel() {
        LabelShape nameLabel = _createNameLabel();
        // Index 0 is where getLabelShape looks for the label; the label also takes this shape's
        // visibility.
        setChildAt(0, nameLabel);
        nameLabel.setVisible(isVisible());
    }

    /**
     * Can be overridden to supply another label type; the label starts empty until updateNameLabel
     * sets its text.
     */
    protected LabelShape _createNameLabel() {
        return new LabelShape("", (Diagram)getDiagram());
    }

    public void updateNameLabel() {
        // The label's UI object is only created and updated if this shape has one.
        boolean uiObject = getUiObject() != null;

        LabelShape nameLabel = null;
        String labelText = getLabel();
        if (labelText == null) {
            labelText = "";
        }

        nameLabel = (LabelShape)getLabelShape();

        if (nameLabel == null || delayed) {
            return;
        }
        
        // For inside positions with labelOverridesSize false, a shape smaller than 100 x 50 is
        // left alone. For example, 120 x 40 returns here and keeps the old text and placement.
        if (labelOverridesSize == false && initialLabelPosition >= 3 && initialLabelPosition <= 9) {
            int nodeWidth = (int)getWidth();
            if (nodeWidth < 100) {
            	return;
            }
            int nodeHeight = (int)getHeight();
            if (nodeHeight < 50) {
            	return;
            }
        }
        
        String currentText = nameLabel.getText();
        if (currentText == null || currentText.equals(labelText) == false) {
            nameLabel.setText(labelText);
        }

        if (uiObject) {
            LxComponent node = (LxComponent)getUiObject();
            // Builds the label's UI in the same graph; this does nothing if the label already has
            // a UI or its text is empty.
            nameLabel.createUiObject(node.getGraph());
        }

        if (labelOverridesSize == false) {
            switch(initialLabelPosition) {
            case 3:
            case 4:
            case 5:
            	nameLabel.scaleToFit(this);
            	break;
            }
        }

        // Placement runs after scaling, because the position depends on the label's current size.
        resetNameLabelPosition();

        if (labelOverridesSize == true) {
            switch(initialLabelPosition) {
            case 3:
            case 4:
            case 5:
            	resizeToMatchLabel();
            	break;
            }
        }

        if (uiObject) {
            LxComponent node = (LxComponent)getUiObject();
            nameLabel.updateShape(node.getGraph());
        }
    }

    /**
     * Requires the label child to exist. Example for code 1: a shape at (100,50) sized 80 x 40
     * with a 30 x 10 label gives x = 100 + 40 - 15 = 125 and y = 50 + 40 + 5 = 95; code 5 gives
     * (125, 65).
     */
    public void resetNameLabelPosition() {
        ILabelShape nameLabel = getLabelShape();
        IPosition location = getPosition();
        ISize size = getSize();
        ISize textSize = nameLabel.getSize();
        Position position = new Position();
        switch(initialLabelPosition) {
        case 1:
            position.setX(location.getX() + (size.getWidth() / 2.0) - (textSize.getWidth() / 2.0));
            position.setY(location.getY() + size.getHeight() + NAME_LABEL_GAP);
            break;
        case 2:
            position.setX(location.getX() + (size.getWidth() / 2.0) - (textSize.getWidth() / 2.0));
            position.setY(location.getY() - textSize.getHeight() - NAME_LABEL_GAP);
            break;
        case 3:
            position.setX(location.getX() + (size.getWidth() / 2.0) - (textSize.getWidth() / 2.0));
            position.setY(location.getY() + NAME_LABEL_GAP);
            break;
        case 4:
            position.setX(location.getX() + (size.getWidth() / 2.0) - (textSize.getWidth() / 2.0));
            position.setY(location.getY() + size.getHeight() - textSize.getHeight() - NAME_LABEL_GAP);
            break;
        case 5:
            position.setX(location.getX() + (size.getWidth() / 2.0) - (textSize.getWidth() / 2.0));
            position.setY(location.getY() + (size.getHeight() / 2.0) - (textSize.getHeight() / 2.0));
            break;
        case 6:
            position.setX(location.getX() + NAME_LABEL_GAP);
            position.setY(location.getY() + NAME_LABEL_GAP);
            break;
        case 7:
            position.setX(location.getX() + size.getWidth() - textSize.getWidth() - NAME_LABEL_GAP);
            position.setY(location.getY() + NAME_LABEL_GAP);
            break;
        case 8:
            position.setX(location.getX() + NAME_LABEL_GAP);
            position.setY(location.getY() + size.getHeight() - textSize.getHeight() - NAME_LABEL_GAP);
            break;
        case 9:
            position.setX(location.getX() + size.getWidth() - textSize.getWidth() - NAME_LABEL_GAP);
            position.setY(location.getY() + size.getHeight() - textSize.getHeight() - NAME_LABEL_GAP);
            break;
        }
    	// The manual-resizing flag is raised only while the label moves, and the finally block
    	// always clears it, even if setPosition throws.
    	setManuallyResizing(true);
        try {
			nameLabel.setPosition(position);
		} finally {
	    	setManuallyResizing(false);
		}
        _objectChanged();
    }

    /**
     * Closes the label child before this shape.
     */
    public void close() {
        Shape shape = (Shape)getLabelShape();
        if (shape != null) {
            shape.close();
        }
        super.close();
    }
}
