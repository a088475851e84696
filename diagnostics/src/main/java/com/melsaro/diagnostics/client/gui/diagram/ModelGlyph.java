package com.melsaro.diagnostics.client.gui.diagram;

import com.melsaro.diagnostics.client.gui.diagram.api.IModelGlyph;

/**
 * Provides a shape superclass that is able to provide state and methods for a 
 * shape that needs to interact with the data model.
 */

public abstract class ModelGlyph extends Glyph implements IModelGlyph {
  //--------------------------------------------------
  // Constants and Static Members
  //--------------------------------------------------

  /** Class serial version UID. */
  static final long      serialVersionUID      = 2002608531162553592L;
  
	//--------------------------------------------------
  // Member Data
  //--------------------------------------------------
  
  /** The model element for this shape. */
  protected transient IModelElement modelElement;
  
  //--------------------------------------------------
  // Constructors
  //--------------------------------------------------
  
  /** Constructor for a <code>Shape</code> object that resets all state. */
  public ModelGlyph(){
    // The cast selects the model-element constructor over the copy constructor, since a bare null
    // would be ambiguous.
    this((IModelElement)null);
  }
    
  /** Constructor for a <code>Shape</code> object with a given model element. */
  public ModelGlyph(IModelElement aModelElement) {
    super("Default.unknown");
    // A null element is skipped so no name-changed event fires for an empty shape.
    if(aModelElement != null) {
      setModelElement(aModelElement);
    }
  }
  
  /**
   * Construct a <code>Shape</code> object that is a copy of the given 
   * <code>Shape</code> object, sharing its model element.
   * @param source the shape to clone
   */
  public ModelGlyph(ModelGlyph source) {
  	super(source);
  	if(source != null) {
  		// The model element is shared with the copy, not cloned.
  		setModelElement(source.getModelElement());
  	}
  }
  
	//----------------------------------------
  // Abstract methods that need implementation
  //----------------------------------------
  
  /** We have to be cloneable. */
  public abstract Object clone();
  
  //----------------------------------------
  // Generic Access Methods
  //----------------------------------------
  
  /**
   * Get the model element used for this shape.
   * @return theModelElement we model
   */
  public IModelElement getModelElement() {
    return modelElement;
  }
  
  /**
   * Provides a means for various component to query a shape if
   * it can represent the object passed in.
   */
  public boolean isComponentFor(Object ob) {
    // Identity match only; an equal but different object is not accepted.
    if(ob == getModelElement()) {
      return true;
    }
    return false;
  }

  //----------------------------------------
  // Generic Update Methods
  //----------------------------------------

  /**
   * Set the model element for this shape.  Used for importing from
   * model file or copying.
   * @param aModelElement the model element for the shape
   */
  public void setModelElement(IModelElement aModelElement) {
    modelElement = aModelElement;
    // Setting null clears the element without firing a name change.
    if(modelElement != null) {
      fireGlyphNameChanged();
    }
  }
  
  /**
   * Override of close so that the diagram can call this guy and release
   * some model level references.
   */
  public void close() {
    if(modelElement != null) {
      //TODO: handle removal of ref from model
    }
  }
}
