package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.properties.api.IVisualModifier;

/** Interface to be implemented by all lens classes.  A lens is a type of
 *	<code>IVisualModifier</code> that modifies the way the graph is displayed
 *	as opposed to explicitly setting any visibility attribute within any
 *	<code>Line</code>s or <code>Block</code>s.
 */
public interface ILens extends IVisualModifier {

}
