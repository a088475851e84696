/*
 * Shows text on a diagram through a JLoox LxText and resizes that text's font to fit a box.
 * createUiObject builds the LxText only once, from the stored text, font size, position, size and
 * paint. For scale method 1, scaleToFit and scaleToFitHeight choose _scaleDown when the text is
 * larger than the box and _scaleUp otherwise. Those two methods call each other with half the step
 * factor, so the text size settles near FIT_PAD_PCT of the box. Each font change is written back
 * through setFontSize, so fontSize follows the UI font, and tooltip and popup requests go to the
 * parent shape when there is one.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxAbstractText;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxHandle;
import com.loox.jloox.LxMouseEvent;
import com.loox.jloox.LxText;
import com.melsaro.diagnostics.client.gui.diagram.api.ILabelShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ILabeledShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IPaint;
import com.melsaro.diagnostics.client.gui.diagram.api.IPosition;
import com.melsaro.diagnostics.client.gui.diagram.api.ISize;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.awt.Font;

public class LabelShape extends Shape implements ILabelShape  {
    static final long serialVersionUID = -6611573402430987043L;

    public static final double FIT_PAD_PCT = 0.92; // fraction of the node size the text is scaled up to fill
    public static final int INITIAL_FONT_SIZE = 10;
	/**
	 * Upper limit used by _scaleUp, read once from the "label.maximum.font.size" property with a
	 * default of 12.
	 */
	public static final int MAXIMUM_FONT_SIZE;
    public static final int FONT_STYLE = Font.BOLD;

	static {
	    // Runs when the class is first initialized, so DiagramFactory must be able to supply its
	    // properties before any LabelShape is touched.
	    PropertiesUtil properties = DiagramFactory.get().getProperties();
	    MAXIMUM_FONT_SIZE = properties.getProperty("label.maximum.font.size", 12);
	}

    /**
     * Only the value 1 turns on scaling in _scaleToFit and scaleToFitHeight; any other value makes
     * both do nothing.
     */
    private int scaleMethod = 1;
    private String labelText = null;
    /**
     * Zero or less means no size has been chosen yet; createUiObject then applies
     * INITIAL_FONT_SIZE and stores it here.
     */
    private int fontSize = 0;

    public LabelShape() {
        this(null, null);
    }

    public LabelShape(String aLabelText, Diagram aDiagram) {
        super(aDiagram);
        setText(aLabelText);
    }

    public LabelShape(LabelShape source) {
        super(source);
        setText(source.getText());
    }

    public Object clone() {
        return new LabelShape(this);
    }

    public String getText() {
        return labelText;
    }

    /**
     * Stores the text, copies it to an existing LxText UI if there is one, and reports the change
     * even when the text is null.
     */
    public void setText(String aLabelText) {
        labelText = aLabelText;
        Object ui = getUiObject();
        if(null != ui && ui instanceof LxText){
            LxText text = (LxText)ui;
            text.setText(labelText);
        }

        _objectChanged();
    }

    public void setScaleMethod(int aMethod) {
        scaleMethod = aMethod;
    }

    public void setFontSize(int aFontSize) {
        fontSize = aFontSize;
        _objectChanged();
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getToolTipText() {
        // Assumes the parent is a Shape, so the label shows the same tooltip as the shape it
        // labels.
        Shape parentShape = (Shape)getParent();
        if (parentShape != null) {
        	return parentShape.getToolTipText();
        }
        return super.getToolTipText();
    }

    /**
     * Returns any existing UI object unchanged; otherwise builds an LxText only for non-null,
     * non-empty text and returns null when there is no text.
     */
    protected LxComponent createUiObject(LxAbstractGraph graph) {
        Object ui = getUiObject();
        if (null == ui && labelText != null && !labelText.equals("")) {
            LxText text = new LxText(labelText);
            int handleCount = text.getHandleCount();
            // Clears the linkable flag on every handle, so no link can attach to the label text.
            for (int i = 0; i < handleCount; i++) {
                LxHandle handle = text.getHandle(i);
                if (handle.isLinkable() == true) {
                    handle.setLinkable(false);
                }
            }
            Font font = text.getFont();
            // A font size of 0 gives a bold 10-point font and stores 10; a stored size of 14 gives
            // a bold 14-point font.
            if (fontSize <= 0) {
                font = font.deriveFont(FONT_STYLE, INITIAL_FONT_SIZE);
                text.setFont(font);
                fontSize = font.getSize();
            } else {
                font = font.deriveFont(FONT_STYLE, fontSize);
                text.setFont(font);
            }

            IPosition position = getPosition();
            // A position of (0,0) is treated as unset and keeps the LxText default location; a 0 x
            // 0 size is treated the same way.
            if (position != null && (position.getX() > 0 || position.getY() > 0)) {
                text.setLocation(position.getX(), position.getY());
            }
            ISize size = getSize();
            if (size != null && (size.getWidth() > 0 || size.getHeight() > 0)) {
                text.setSize(size.getWidth(), size.getHeight());
            }
            IPaint paint = getPaint();
            if (paint != null) {
                text.setPaint(paint.getPaint());
            }

            // Registering the text here lets later getUiObject calls, such as the one in
            // _scaleToFit, find it.
            setUiObject(text);

            updatePosition();
            updateSize();

            return text;
        }

        return (LxComponent)ui;
    }

    /**
     * Shrinks the font until the text fits every dimension that was too large on entry; a negative
     * node dimension is ignored. If the text then ends up below FIT_PAD_PCT of the box, it grows
     * again with half the step.
     */
    private void _scaleDown(LxAbstractText textUi, double nodeWidth, double nodeHeight, float mult) {
        Font font = textUi.getFont();
        boolean noEffect = false;
        boolean scalingWidth = false;
        boolean scalingHeight = false;

        if (nodeWidth >= 0 && textUi.getWidth() > nodeWidth) {
            scalingWidth = true;
        }
        if (nodeHeight >= 0 && textUi.getHeight() > nodeHeight) {
            scalingHeight = true;
        }

        // Stops at 1 point, so very long text can stay larger than the node.
        while (font.getSize() > 1 && ((scalingWidth == true && textUi.getWidth() > nodeWidth) || (scalingHeight && textUi.getHeight() > nodeHeight))) {
            double fontSize = font.getSize();
            // With mult 2 each step divides by 3, so 12 points becomes 4.
            font = font.deriveFont(FONT_STYLE, (float)(fontSize / (1 + mult)));
            // If rounding leaves the integer size unchanged, it steps down by one point and sets
            // noEffect, which blocks the call back to _scaleUp.
            if (font.getSize() == fontSize) {
                font = font.deriveFont(FONT_STYLE, (float)(--fontSize));
                noEffect = true;  // this way, we won't try to re-scale up.
            }
            textUi.setFont(font);
            // Keeps fontSize equal to the UI font; setFontSize also reports a change on every
            // step.
            setFontSize(font.getSize());
        }

        // check to make sure we are not below FIT_PAD_PCT; if so, we need to back off a bit
        if (!noEffect && ((scalingWidth == true && textUi.getWidth() < (nodeWidth * FIT_PAD_PCT)) ||
                          (scalingHeight == true && textUi.getHeight() < (nodeHeight * FIT_PAD_PCT)))) {
            _scaleUp(textUi, nodeWidth, nodeHeight, mult / 2);
        }
    }

    /**
     * Grows the font by (1 + mult) each step, capped at MAXIMUM_FONT_SIZE, while the text is below
     * FIT_PAD_PCT of the box. If it overshoots the full box, it shrinks again with half the step;
     * a negative node dimension means no limit in that direction.
     */
    private void _scaleUp(LxAbstractText textUi, double nodeWidth, double nodeHeight, float mult) {
        Font font = textUi.getFont();
        boolean noEffect = false;

        if (font.getSize() == 0) {
            // abort; we have no font size to work with.
            return;
        }

        if (textUi.getHeight() <= 0 || textUi.getWidth() <= 0) {
            // abort; the text has no width or height
            return;
        }

        boolean scalingWidth = false;
        boolean scalingHeight = false;

        // These flags show which dimensions were under the padded size on entry and decide whether
        // the follow-up shrink checks width, height or both.
        if (nodeWidth >= 0 && textUi.getWidth() < (nodeWidth * FIT_PAD_PCT)) {
            scalingWidth = true;
        }
        if (nodeHeight >= 0 && textUi.getHeight() < (nodeHeight * FIT_PAD_PCT)) {
            scalingHeight = true;
        }

        // check in case don't even need to do any scaling
        if (scalingWidth == false && scalingHeight == false) {
            return;
        }

        boolean reachedMaximum = false;
        // Both constrained dimensions must still be under 92% for another step, so growth stops as
        // soon as either one reaches the padded size.
        while ((nodeWidth < 0 || (textUi.getWidth() < (nodeWidth * FIT_PAD_PCT))) &&
               (nodeHeight < 0 || (textUi.getHeight() < (nodeHeight * FIT_PAD_PCT))) 
               && reachedMaximum == false) {
            double fontSize = font.getSize();
			// Example: 4 points with mult 1 becomes 8, then 16, which is capped to 12 and ends the
			// loop after that step.
			float newSize = (float)(fontSize * (1 + mult));
			if (newSize > MAXIMUM_FONT_SIZE) {
				newSize = MAXIMUM_FONT_SIZE;
				reachedMaximum = true;
			}
            font = font.deriveFont(FONT_STYLE, newSize);
            // When rounding does not change the size, it adds one point and sets noEffect, which
            // stops the later call back to _scaleDown.
            if (font.getSize() == fontSize) {
                font = font.deriveFont(FONT_STYLE, (float)(++fontSize));
                noEffect = true; // this way, we won't try to re-scale down.
            }
            textUi.setFont(font);
            setFontSize(font.getSize());
        }

        // The overshoot check uses the full node size, not the padded size, so text between 92%
        // and 100% is kept.
        if (!noEffect && ((scalingWidth == true && textUi.getWidth() > nodeWidth) ||
                          (scalingHeight == true && textUi.getHeight() > nodeHeight))) {
            _scaleDown(textUi, nodeWidth, nodeHeight, mult / 2);
        }
    }

    /**
     * Does nothing until a UI object exists, and assumes it is an LxAbstractText. It shrinks when
     * either dimension is too large, otherwise grows, with a starting step of 2 (divide or
     * multiply by 3), then calls updateSize.
     */
    protected void _scaleToFit(double nodeWidth, double nodeHeight) {
        LxAbstractText textUi = (LxAbstractText)getUiObject();
        if (null == textUi) {
            return;
        }

        switch (scaleMethod) {
        case 1:
            boolean scaleDown = false;
            if (textUi.getWidth() > nodeWidth || textUi.getHeight() > nodeHeight) {
                scaleDown = true;
            }

            if (scaleDown == true) {
                _scaleDown(textUi, nodeWidth, nodeHeight, 2);
            } else {
                _scaleUp(textUi, nodeWidth, nodeHeight, 2);
            }

            // update our shape
            updateSize();

            break;

        default:
            break;
        }
    }

    /**
     * Uses the current width and height of the labeled shape's UI component, so nothing happens
     * before that component exists.
     */
    public void scaleToFit(ILabeledShape shape) {
        LxComponent node = (LxComponent)shape.getUiObject();
        if (null == node) {
            return;
        }
        _scaleToFit(node.getWidth(), node.getHeight());
    }

    /**
     * Passes -1 for the width, which _scaleDown skips and _scaleUp treats as always within bounds,
     * so only the height limits the font.
     */
    public void scaleToFitHeight(int height) {
        LxAbstractText textUi = (LxAbstractText)getUiObject();
        if (null == textUi) {
            return;
        }

        boolean scaleDown = false;

        switch (scaleMethod) {
        case 1:
            if (textUi.getHeight() > height) {
                scaleDown = true;
            }

            if (scaleDown == true) {
                _scaleDown(textUi, -1, height, 2);
            } else {
                _scaleUp(textUi, -1, height, 2);
            }

            // update our shape
            updateSize();

            break;

        default:
            break;
        }
    }

    /**
     * Sends popup events to the parent shape, so right-clicking the label acts like right-clicking
     * the shape it labels.
     */
    public void lx_mousePopup(LxMouseEvent me) {
        Shape parent = (Shape)getParent();
        if (parent != null) {
            parent.lx_mousePopup(me);
        } else {
            super.lx_mousePopup(me);
        }
    }
}
