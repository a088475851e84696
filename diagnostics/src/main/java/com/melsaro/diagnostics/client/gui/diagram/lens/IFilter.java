package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.properties.api.IVisualModifier;

/** Interface to be implemented by all filter classes.  A filter is just a
 *	<code>IFilter</code> modification that for purposes of decision making
 *	needs to know about the user's modification of visibility status.  In the
 *	case that the status is modified by the user the filter must
 *	<b>not</b> change the status and instead defer modifications to the user.
 *	To know that the user has modified the status, the <code>Diagram</code>
 *	class will let the filter know by calling <code>userModifiedVisibility</code>.
 *	The filter can then store this for future reference or ignore it.
*/
public interface IFilter extends IVisualModifier {

	/** Called by <code>Diagram</code> when the user changes the visibility
	*	status of a <code>Line</code>.
	*	@param ob the class that was modified manually.
	*	@param vis the user's new visibility modification.
	*/
	public void userModifiedVisibility(Object ob, boolean vis);
}
