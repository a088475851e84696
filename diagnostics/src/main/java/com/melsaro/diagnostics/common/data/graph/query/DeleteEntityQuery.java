/*
 * Query for delete_entity that needs CHANGE_PRIV and turns the inherited query path into the node
 * data naming the entity. getDataPath walks the path, skipping bucket elements, refusing
 * application entities and failing on an element with no node data. getLastNodeData takes the
 * final entry of that list as the entity itself. Only a version marker is added to the base wire
 * form.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Query that deletes an entity, identified by the INodeData of each node on its path.
 */
public class DeleteEntityQuery extends Query {

    public DeleteEntityQuery(IWritable.DataIn input) throws IOException {
        super(input);
        // Reads the version marker that write emits after the base fields; the two must stay in
        // step.
        input.readAndCheckVersion(this);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeVersion();
    }


    public DeleteEntityQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
        super(request, actionParameter);
    }

    @Override
    protected void addQueryParameters(StringBuffer query) {
        super.addQueryParameters(query);
    }

    /**
     * The privilege mask needed for this query is CHANGE_PRIV.
     */
    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        return SessionData.CHANGE_PRIV;
    }

    protected String getQueryAction() {
        return "delete_entity";
    }

    /**
     * Return the node data path to the entity being deleted, skipping bucket elements.
     */
    public final List<INodeData> getDataPath() {
        // A new list is built on each call, so getLastNodeData rebuilds the whole path and repeats
        // every check.
        List<INodeData> dataPath = new ArrayList<INodeData>();
        for (final IQueryPathElement element : getPath()) {
            final INodeData data = element.getNodeData();
            // getQueryKey must return non-null here, since equals is called on it.
            final String key = element.getQueryKey();
            // bucket elements are not part of the node data path
            if (key.equals("bucket")) {
                continue;
            } else if (data != null) {
                // application entities cannot be deleted this way
                if (data instanceof AppData) {
                    throw new IllegalArgumentException("Cannot directly delete an application" +
                            " entity - set the app_deleted field instead");
                }
                dataPath.add(data);

            } else {
                // The new Throwable records the caller's stack in the log before the
                // IllegalStateException is thrown.
                Loggers.QUERY.severe("No INodeData for query key " + key + "\n; query=" + toString(), new Throwable());
                throw new IllegalStateException();
            }
        }
        return dataPath;
    }

    public final INodeData getLastNodeData() {
        List<INodeData> dataPath = getDataPath();
        // A path made only of bucket elements gives an empty list and ends in the
        // IllegalStateException below.
        if (null != dataPath && dataPath.size() > 0) {
            return dataPath.get(dataPath.size() - 1);
        }
        throw new IllegalStateException("Invalid node data path for query=" + toString());
    }

}
