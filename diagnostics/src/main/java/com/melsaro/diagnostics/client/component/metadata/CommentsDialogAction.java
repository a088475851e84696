/*
 * Builds the menu action that opens the comments dialog for one entity, as the comments variant of
 * MetaDataDialogAction. The constructor sets the menu label and icon once. The label uses create,
 * edit or view wording, depending on whether metadata already exists and whether the user may
 * modify it. getDialog, getType, getInitialDisplay and updateTemplateItem supply the
 * comments-specific pieces, and the session user name is handed on to each new CommentsDialog.
 */
package com.melsaro.diagnostics.client.component.metadata;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataHandleListenerReferenceHolder;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.meta.Comments;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

/**
 * An action that opens a dialog to edit the metadata object.
 */
class CommentsDialogAction extends MetaDataDialogAction<Comments> {
    /**
     * Session user name, passed unchanged to every CommentsDialog this action creates.
     */
    private final String userName;

    CommentsDialogAction(DiagnosticsFeatureState state,
                         SummarySetDataHandle summarySetDataHandle,
                         EntityKey uniqueKey,
                         ExternalEnvironment externalEnvironment,
                         ErrorManager errorManager,
                         IResourceManager resourceManager,
                         DataHandleListenerReferenceHolder referenceHolder,
                         boolean canModifyMetadata, String userName) {
        super(state,
                summarySetDataHandle,
                uniqueKey,
                externalEnvironment,
                errorManager,
                resourceManager,
                referenceHolder,
                canModifyMetadata);
        this.userName = userName;

        // Runs after super(...) because the label reads the inherited resourceManager and
        // canModifyMetadata fields.
        putValue(NAME, getMenuItemText());
        putValue(SMALL_ICON, Icons.loadFromResource("metadata_comments.png"));
    }

    private String getMenuItemText() {
        String text;
        // Existing metadata gives edit wording, or view wording when the user lacks modify rights;
        // no metadata gives create wording.
        if(isExistingMetaData()) {
            if(canModifyMetadata) {
                text = resourceManager.getString("metadata.comments.menu_text.edit");
            } else {
                text = resourceManager.getString("metadata.comments.menu_text.view");
            }
        } else {
            text = resourceManager.getString("metadata.comments.menu_text.create");
        }
        return text;
    }

    INodeMetaDataItem.Type getType() {
        return INodeMetaDataItem.Type.COMMENTS;
    }

    /**
     * Builds a new dialog on each call, parented to the application frame, so no dialog state
     * carries over between openings.
     */
    MetaDataDialog<Comments> getDialog() {
        return new CommentsDialog(
                externalEnvironment.getFrame(),
                isExistingMetaData(),
                resourceManager,
                uniqueKey,
                canModifyMetadata,
                userName);
    }

    /**
     * An empty Comments object serves as the starting display.
     */
    Comments getInitialDisplay() {
        return new Comments();
    }

    /**
     * Makes no change to the template item for comments.
     */
    void updateTemplateItem(Comments item) {
    }
}
