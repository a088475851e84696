package com.melsaro.diagnostics.client.component.metadata;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.DataHandleListenerReferenceHolder;
import com.melsaro.diagnostics.client.datasource.GetMetaDataHandle;
import com.melsaro.diagnostics.client.datasource.SetMetaDataHandle;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaDataHolder;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * Abstract base class for actions designed to open a metadata dialog.
 * Extenders must provide the dialog which will be used and an initial
 * display. An extender should also provide the type that the action
 * is interested in (i.e. alerts, events, etc). The action first
 * fetches existing metadata, then displays a dialog
 * and allows modification of existing metadata. If the metadata is
 * modified by the user, then the action issues a set.
 */
abstract class MetaDataDialogAction<ITEM extends INodeMetaDataItem> extends AbstractAction {
	
	/**
	 * Instance of current diagnostics feature state
	 */
	final DiagnosticsFeatureState state;
	
	/**
	 * Data handle which will be used to access metadata
	 */
	final SummarySetDataHandle summarySetDataHandle;
	
	/**
	 * EntityKey which will be used to specify the location of the
	 * entity whose metadata is to be modified
	 */
	final EntityKey uniqueKey;

	/**
	 * Instance of current external environment
	 */
	final ExternalEnvironment externalEnvironment;
	
	/**
	 * ErrorManager used to report set/get errors
	 */
	final ErrorManager errorManager;
	
	/**
	 * Resource manager used to load error messages
	 */
	final IResourceManager resourceManager;
	
	/**
	 * DataHandleListenerReferenceHolder used to keep a reference
	 * to metadata listeners
	 */
	final DataHandleListenerReferenceHolder referenceHolder;
	
	/**
	 * Flag indicating if the user can modify the metadata
	 */
	final boolean canModifyMetadata;
	
	/**
	 * NodeMetaData which represents the metadata before the
	 * user clicked the action. This is initially queried
	 * from the server and compared to the user's inputs
	 * to determine whether a set must be issued
	 */
	NodeMetaData existingMetaData;
	
	/**
	 * Must be implemented to return the type of metadata which this
	 * action is interested in
	 * @return the type of metadata this action is interested in
	 */
	abstract INodeMetaDataItem.Type getType();

	/**
	 * Must be implemented to return the dialog which will be used
	 * @return the MetaDataDialog which will be used
	 */
	abstract MetaDataDialog<ITEM> getDialog();
	
	/**
	 * Must return an initial display for the dialog
	 * @return a meta data item which will contain the initial display of the dialog
	 */
	abstract ITEM getInitialDisplay();

	/**
	 * Must be implemented to allow sub classes to update template
	 * metadata items before returning them to the dialog
	 * @param templateItem an item to update, previously retrieved from
	 *                     the server
	 */
	abstract void updateTemplateItem(ITEM templateItem);
	
	/**
	 * Constructs a MetaDataDialogAction using the specified parameters
	 * @param state cannot be null
	 * @param summarySetDataHandle cannot be null
	 * @param uniqueKey cannot be null
	 * @param externalEnvironment cannot be null
	 * @param errorManager cannot be null
	 * @param resourceManager cannot be null
	 * @param referenceHolder cannot be null
	 * @param canModifyMetadata the ability to issue meta data set queries
	 */
	MetaDataDialogAction(
			DiagnosticsFeatureState state, 
			SummarySetDataHandle summarySetDataHandle, 
			EntityKey uniqueKey, 
			ExternalEnvironment externalEnvironment, 
			ErrorManager errorManager, 
			IResourceManager resourceManager, 
			DataHandleListenerReferenceHolder referenceHolder,
			boolean canModifyMetadata){
		this.state = state;
		this.summarySetDataHandle = summarySetDataHandle;
		this.uniqueKey = uniqueKey;
		this.externalEnvironment = externalEnvironment;
		this.errorManager = errorManager;
		this.resourceManager = resourceManager;
		this.referenceHolder = referenceHolder;
		this.canModifyMetadata = canModifyMetadata;
	}
	
	/**
	 * Returns true if the underlying node data has metadata flags
	 * set with respect to this action's metadata type
	 * @return true if the underlying node data has metadata
	 */
	final boolean isExistingMetaData(){
		if(state.getSelected() == null){
			return false;
		}
		// The type id is used as a bit mask over the node's metadata flags, so any set bit it
		// shares with them counts as existing metadata.
		return (state.getSelected().getMetaDataFlags() & getType().getId()) > 0;
	}

	/**
	 * 1. Queries for existing metadata and 
	 * 2. updates action template with existing metadata, 
	 * 3. displays dialog which is populated with response from 2.
	 * 4. If user selects affirmative, then 
	 *    4a. check to see if any modifications were made
	 *    4b. if modifications were made, then issue a metadata set
	 * 5. An error in 1 will still cause a dialog to be opened.
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent e) {
		//cache the dialog
		final MetaDataDialog<ITEM> dialog = getDialog();
		SummaryDataHandle pathHandle = summarySetDataHandle.deriveSummaryDataHandleFromSummaryKey(uniqueKey);
		final GetMetaDataHandle getMetaDataHandle = pathHandle.createGetMetaDataHandle();
			
		//add internal listener to dialog, which will be responsible for populating dialog
		MetaDataDialogAction<ITEM>.GetMetaDataListener getListener = new GetMetaDataListener(dialog);
		// The handle may keep only a weak reference to the listener, so it is held here until the
		// response arrives and released in dataChanged.
		referenceHolder.holdReference(getListener);
		getMetaDataHandle.execute(getListener);
		
		//display feedback dialog with initial state
		dialog.showOptionsDialog(getInitialDisplay());
		
		//wait for user to complete interaction with dialog
		int resultCode = dialog.getDialogResult();
		// Any other result code, such as a cancel, leaves the server untouched.
		if(resultCode == MetaDataDialog.RESULT_AFFIRMED){

			//dialog result has to be acknowledged by server
			//fetch payload from dialog and replace in existing meta data
			ITEM updatedItem = dialog.getResults();
			// existingMetaData is only assigned when the get response arrives; if it failed or has
			// not come back yet, there is no server copy to update and no set can be issued.
			if(existingMetaData == null){
				errorManager.postError(resourceManager.getString("metadata.set_error"));
				Loggers.USER_INTERFACE.warning("No existing metadata available; set not issued");
				return;
			}
			ITEM existingItem = (ITEM) existingMetaData.getMetaDataItem(getType());
			
			//if data has changed, then fire set
			if((updatedItem == null && existingItem != null) || (updatedItem != null && !updatedItem.equals(existingItem))){
				// This mutates the cached server copy in place, so the same object is both sent
				// and later handed to the state on success.
				existingMetaData.setMetaDataItemforType(getType(), updatedItem);
				try{
					SetMetaDataHandle setMetaDataHandle = pathHandle.createSetMetaDataHandle(existingMetaData);
					setMetaDataHandle.setGranularity(state.getGranularity());
					SetMetaDataListener setListener = new SetMetaDataListener(existingMetaData);
					// Held for the same reason as the get listener and released when the set
					// response arrives.
					referenceHolder.holdReference(setListener);
					setMetaDataHandle.execute(setListener);
				}catch(IOException ioe){
					Loggers.USER_INTERFACE.severe("Unable to create SetMetaDataHandle: ", ioe);
				}
			}
		}
	}

	/**
	 * Internal class which listens for the response from the server, then
	 * populates the dialog if no error is received
	 */
	private class GetMetaDataListener extends DataHandleListener.Adapter{

		/**
		 * the dialog which will be populated with the server's response
		 */
		private final MetaDataDialog<ITEM> dialog;

		GetMetaDataListener(MetaDataDialog<ITEM> dialog) {
			this.dialog = dialog;
		}
		
		/**
		 * If no error is received, then populate dialog
		 * 
		 * @see com.melsaro.diagnostics.client.datasource.DataHandleListener#dataChanged(java.lang.Object, Exception)
		 */
		public void dataChanged(final NodeMetaDataHolder nodeMetaDataHolder, Exception error) {
			// Cleanup
			referenceHolder.releaseReference(this);
			
			// A get error only posts a message; the dialog stays open with its initial display.
			if (error != null) {
				errorManager.postError(resourceManager.getString("metadata.get_error"));
				Loggers.USER_INTERFACE.warning("Server reports error on attempt to get metadata: " + error);
			} else {
				if(nodeMetaDataHolder == null){
					throw new IllegalStateException("No metadata for " + uniqueKey.getLast().getDisplayName());
				}
				//should only be one metadata
				else if(nodeMetaDataHolder.getNodeMetaDataSet().size() != 1){
					throw new IllegalStateException("Multiple (" + nodeMetaDataHolder.getNodeMetaDataSet().size() + " metadata returned for " + uniqueKey.getLast().getDisplayName());
				}else{
					//cache in class, so that we can do a comparison later (if user makes modifications)
					existingMetaData = nodeMetaDataHolder.getNodeMetaDataSet().iterator().next();
				}
				//populate dialog
				ITEM existingItem = (ITEM) existingMetaData.getMetaDataItem(getType());
				
				// The template comes from the same response and gives the subclass defaults to
				// fill before the dialog sees them.
				NodeMetaData template = nodeMetaDataHolder.getTemplate();
				ITEM templateItem = (ITEM) template.getMetaDataItem(getType());
				updateTemplateItem(templateItem);
				dialog.dataReceived(existingItem, templateItem);
			}
		}

		/**
		 * Generic entry point from the handle; the cast fails fast if the payload is not a
		 * NodeMetaDataHolder.
		 */
		public void dataChanged(Object data, Exception error) {
			dataChanged((NodeMetaDataHolder) data, error);
		}
	}
	
	/**
	 * Internal class which listens for the response from the server, then
	 * updates the state if no error is received
	 */
	private class SetMetaDataListener extends DataHandleListener.Adapter{

		private final NodeMetaData updatedData;
				
		SetMetaDataListener(NodeMetaData updatedData) {
			this.updatedData = updatedData;
		}

		/**
		 * If no error is received, then replace metadata on selected set of nodes
		 * 
		 * @see com.melsaro.diagnostics.client.datasource.DataHandleListener#dataChanged(java.lang.Object, Exception)
		 */
		public void dataChanged(final Boolean response, Exception error) {
			// Cleanup
			referenceHolder.releaseReference(this);
			
			if (error != null) {
				errorManager.postError(resourceManager.getString("metadata.set_error"));
				Loggers.USER_INTERFACE.warning("Server reports error on attempt to set metadata: " + error);
			} else {
				// Only an explicit true counts as success; false or null is reported as an
				// unexpected reply.
				if(response != null && response.booleanValue()){
					state.setMetaData(updatedData);					
				}else{
					throw new IllegalArgumentException("Unexpected value returned from set_meta query: " + response);
				}
			}
		}

		/**
		 * Generic entry point; the payload is expected to be a Boolean.
		 */
		public void dataChanged(Object data, Exception error) {
			dataChanged((Boolean) data, error);
		}
	}
}
