/*
 * Factory for the menu actions that open, create or delete metadata on a diagnostics entity. The
 * user name and the modify right are read once from the session when the factory is built. They
 * are passed into each action, along with one reference holder shared by all the actions this
 * factory creates. createDialogAction returns an alert or comments dialog action for any user,
 * while createDeleteAction succeeds only for users with the execute privilege.
 */
package com.melsaro.diagnostics.client.component.metadata;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.DataHandleListenerReferenceHolder;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;

/**
 * Create actions related to metadata.
 */
public class MetaDataActionFactory implements SolutionElement {
    private final IResourceManager resourceManager;
    private final ErrorManager errorManager;
    private final ExternalEnvironment externalEnvironment;
    private final String userName;
    /**
     * True when the session holds EXECUTE_PRIV; it decides whether dialogs enable OK and whether
     * delete actions can be built.
     */
    private final boolean canModifyMetadata;
    private final DataHandleListenerReferenceHolder referenceHolder;

    public MetaDataActionFactory(IResourceManager resourceManager,
                                 ErrorManager errorManager,
                                 ExternalEnvironment externalEnvironment,
                                 SessionData sessionData) {
        this.resourceManager = resourceManager;
        this.errorManager = errorManager;
        this.externalEnvironment = externalEnvironment;
        this.userName = sessionData.getUserName();
        // Privileges are sampled once here, so later changes to the session are not seen by this
        // factory.
        this.canModifyMetadata = sessionData.hasPrivileges(SessionData.EXECUTE_PRIV);
        // Keeps strong references to pending listeners in a set until each one releases itself;
        // every action from this factory shares this one set.
        referenceHolder = new DataHandleListenerReferenceHolder() {
            private final Set<DataHandleListener> listenerSet = new HashSet<DataHandleListener>();

            public void holdReference(DataHandleListener listener) {
                // A HashSet ignores a second add of the same listener, so a single release removes
                // it entirely.
                listenerSet.add(listener);
            }

            public void releaseReference(DataHandleListener listener) {
                listenerSet.remove(listener);
            }
        };
    }

    /**
     * Builds a new action on each call, bound to the given state, summary set handle and entity
     * key.
     */
    public Action createDialogAction(INodeMetaDataItem.Type type,
                                     DiagnosticsFeatureState state,
                                     SummarySetDataHandle summarySetDataHandle,
                                     EntityKey uniqueKey) {
        final Action action;
        // Only ALERT and COMMENTS have dialog actions, and any other type throws
        // IllegalArgumentException; only the comments action receives the user name.
        switch(type) {
            case ALERT:
                action = new AlertDialogAction(
                        state,
                        summarySetDataHandle,
                        uniqueKey,
                        externalEnvironment,
                        errorManager,
                        resourceManager,
                        referenceHolder,
                        canModifyMetadata);
                break;
            case COMMENTS:
                action = new CommentsDialogAction(
                        state,
                        summarySetDataHandle,
                        uniqueKey,
                        externalEnvironment,
                        errorManager,
                        resourceManager,
                        referenceHolder,
                        canModifyMetadata,
                        userName);
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type.name());
        }
        return action;
    }

    public Action createDeleteAction(INodeMetaDataItem.Type type,
                                     DiagnosticsFeatureState state,
                                     SummarySetDataHandle summarySetDataHandle,
                                     EntityKey uniqueKey) {
        // Callers must check the privilege first, because without it this throws
        // IllegalStateException instead of returning a disabled action.
        if(canModifyMetadata) {
            return new DeleteMetaDataAction(
                    state,
                    summarySetDataHandle,
                    uniqueKey,
                    externalEnvironment,
                    errorManager,
                    resourceManager,
                    referenceHolder,
                    type);
        } else {
            throw new IllegalStateException();
        }
    }
}
