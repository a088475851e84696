package com.melsaro.diagnostics.client.solution.enterprise.dnd;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.Action;

/**
 * Provide transferable interface implementation to allow an action to transfer
 * through DnD systems.
 * 
 */
public class ActionTransferable implements Transferable {

	private final Action actionToTransfer;

	/**
	 * The javaJVMLocalObjectMimeType prefix makes the flavor carry the Action reference itself
	 * within this JVM, so nothing is serialized. The class parameter ties the flavor to
	 * javax.swing.Action.
	 */
	private static final String MIME_TYPE = new StringBuffer()
	    .append(DataFlavor.javaJVMLocalObjectMimeType)
	    // Insert a mime-type class definition for the created flavor
	    .append(";class=").append(ClassLiteral.getClass("javax/swing/Action").getName()).toString();

	// Declare a dataflavor based on the mime type.
	public static final DataFlavor ACTION_FLAVOR;
	static {
		// Create a DataFlavor for the given MIME-type
		DataFlavor flavor = null;
		// The DataFlavor string constructor loads the class named in the MIME type, which is why
		// ClassNotFoundException must be caught here.
		try {
			flavor = new DataFlavor(MIME_TYPE);
		} catch (ClassNotFoundException exception) {
			Loggers.USER_INTERFACE.severe("Unable to create the transfer flavor.", exception);
		}
		// Assigned exactly once, after the try, so the final field is set on both paths. If
		// creation failed it holds null.
		ACTION_FLAVOR = flavor;
	}

	/**
	 * Create a new action transfer able for the given action.
	 * 
	 * @param action The action to transfer.
	 */
	public ActionTransferable(Action action) {
		// The action is stored as given; the same instance is handed to every drop target that
		// asks for it.
		actionToTransfer = action;
	}

	/**
	 * Return the transferable data.
	 * 
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Only the single action flavor is accepted. Any other flavor gets the checked exception
		// that the Transferable contract expects.
		if (isDataFlavorSupported(flavor)) {
			return actionToTransfer;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * Return the supported actions flavor.
	 * 
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	public DataFlavor[] getTransferDataFlavors() {
		// A new array on each call, so a caller that changes it cannot affect later calls.
		return new DataFlavor[] { ACTION_FLAVOR };
	}

	/**
	 * Return true if the flavor's mime type is the action flavor's mime type.
	 * 
	 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {

		// Only support actions transfered.
		boolean retVal = ACTION_FLAVOR.getMimeType().equals(flavor.getMimeType());

		// Flavors are compared by MIME type string, so an equivalent flavor built elsewhere from
		// the same string also matches.
		return retVal;
	}

}
