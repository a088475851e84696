/*
 * Deletes the alert or comments metadata attached to one entity after the user confirms. The
 * constructor picks the menu label and icon by metadata type. actionPerformed shows a yes/no
 * dialog, then derives a summary handle for the entity key, creates a delete handle for the type
 * and executes it with a listener. The shared reference holder keeps that listener alive until its
 * callback runs, and on success the feature state's metadata is cleared.
 */
package com.melsaro.diagnostics.client.component.metadata;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.DataHandleListenerReferenceHolder;
import com.melsaro.diagnostics.client.datasource.DeleteMetaDataHandle;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * An action that deletes a meta data object.
 */
class DeleteMetaDataAction extends AbstractAction {
    final DiagnosticsFeatureState state;
    final SummarySetDataHandle summarySetDataHandle;
    final EntityKey uniqueKey;
    final ExternalEnvironment externalEnvironment;
    final ErrorManager errorManager;
    final IResourceManager resourceManager;
    /**
     * Kind of metadata to delete, fixed for the action's lifetime; only ALERT and COMMENTS are
     * accepted.
     */
    final INodeMetaDataItem.Type type;
    final DataHandleListenerReferenceHolder referenceHolder;

    DeleteMetaDataAction(DiagnosticsFeatureState state,
                         SummarySetDataHandle summarySetDataHandle,
                         EntityKey uniqueKey,
                         ExternalEnvironment externalEnvironment,
                         ErrorManager errorManager,
                         IResourceManager resourceManager,
                         DataHandleListenerReferenceHolder referenceHolder, INodeMetaDataItem.Type type) {
        this.state = state;
        this.summarySetDataHandle = summarySetDataHandle;
        this.uniqueKey = uniqueKey;
        this.externalEnvironment = externalEnvironment;
        this.errorManager = errorManager;
        this.resourceManager = resourceManager;
        this.referenceHolder = referenceHolder;
        this.type = type;

        final String resourceKey;
        final ImageIcon imageIcon;
        // Any other type fails here with IllegalArgumentException, so an unsupported type is
        // rejected when the action is built rather than when it is clicked.
        switch(type) {
            case ALERT:
                resourceKey = "metadata.alert.menu_text.delete";
                imageIcon = Icons.ALERT_DELETE;
                break;
            case COMMENTS:
                resourceKey = "metadata.comments.menu_text.delete";
                imageIcon = Icons.COMMENTS_DELETE;
                break;
            default:
                throw new IllegalArgumentException("Unknown metadata type: " + type);
        }
        putValue(NAME, resourceManager.getString(resourceKey));
        putValue(SMALL_ICON, imageIcon);
    }

    public void actionPerformed(ActionEvent e) {
        final String messageKey;
        final String titleKey;
        final Icon icon;
        // Same two-way choice as the constructor, here selecting the confirmation icon and the
        // message and title keys.
        switch(type) {
            case ALERT:
                messageKey = "metaData.alert.delete.message";
                titleKey = "metaData.alert.delete.title";
                icon = Icons.ALERT_DELETE_32;
                break;
            case COMMENTS:
                messageKey = "metaData.comments.delete.message";
                titleKey = "metaData.comments.delete.title";
                icon = Icons.COMMENTS_DELETE_32;
                break;
            default:
                throw new IllegalArgumentException("Unknown metadata type: " + type);
        }
        // The message key is formatted with the display name of the last element of the entity key
        // as its only argument; choosing No or closing the dialog leaves everything unchanged.
        final int result = JOptionPane.showConfirmDialog(externalEnvironment.getFrame(),
                resourceManager.getFormattedString(
                        messageKey,
                        new String[] {uniqueKey.getLast().getDisplayName()}),
                resourceManager.getString(titleKey),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                icon);
        if(result == JOptionPane.YES_OPTION) {
            // The delete runs against a handle for this entity's key, derived from the summary set
            // handle.
            final SummaryDataHandle pathHandle =
                    summarySetDataHandle.deriveSummaryDataHandleFromSummaryKey(uniqueKey);
            final DeleteMetaDataHandle deleteMetaDataHandle = pathHandle.createDeleteMetaDataHandle(type);
            final DataHandleListener listener = new DataHandleListener.Adapter<Boolean>() {
                public void dataChanged(Boolean success, Exception error) {
                    // Released first, so the holder drops the listener on every outcome, including
                    // the exception thrown below.
                    referenceHolder.releaseReference(this);
                    // A server error is shown to the user and logged, and the feature state is
                    // left untouched.
                    if(error != null) {
                        errorManager.postError(resourceManager.getString("metadata.delete_error"));
                        Loggers.USER_INTERFACE.warning(
                                "Server reports error on attempt to delete metadata: " + error);
                    } else if(success == null || !success) {
                        throw new IllegalArgumentException("Unexpected value returned from delete_meta query: " + success);
                    } else {
                        // Clearing the metadata in the feature state reflects the completed
                        // deletion.
                        state.setMetaData(null);
                    }
                }
            };
            // Held before execute so that, if the callback fires before execute returns, its
            // release still follows the hold and the listener does not stay in the holder.
            referenceHolder.holdReference(listener);
            deleteMetaDataHandle.execute(listener);
        }
    }
}
