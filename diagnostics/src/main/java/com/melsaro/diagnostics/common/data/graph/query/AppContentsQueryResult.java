/*
 * Collects entity keys returned for an app_contents query into two sets, members and appContents.
 * Results from several sources merge by set union. addEntity rewrites each key's path before
 * storing it in members, while the one-key constructor seeds appContents. The stream constructor
 * must read fields in the order write emits them: base fields, version, members, then appContents.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppContentsQueryResult extends QueryResult {
    private final HashSet<EntityKey> members = new HashSet<EntityKey>();
    private final HashSet<EntityKey> appContents = new HashSet<EntityKey>();

    public AppContentsQueryResult() {
        ;
    }

    public AppContentsQueryResult(EntityKey contentsEK) {
        appContents.add(contentsEK);
    }

    public void addEntity(EntityKey ek) {
        // Each GroupBy on the node data path is replaced through convertToAmGroupBy and set back
        // into the list the key returned. A new NodeDataPathKey is then built from that list, with
        // the original path keys copied over. The cast means ek must be a NodeDataPathKey.
        ArrayList<INodeData> nd = ek.getNodeDataPath();
        for (int i = 0; i < nd.size(); i++) {
            INodeData entry = nd.get(i);
            if (entry instanceof GroupBy) {
                nd.set(i, ((GroupBy) entry).convertToAmGroupBy());
            }
        }
        NodeDataPathKey ndpk = new NodeDataPathKey((List) nd);
        ndpk.setPathKeys(((NodeDataPathKey) ek).getPathKeys());

        members.add(ndpk);
    }

    public AppContentsQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);
        WritableReader.readCollection(input, members, null);
        WritableReader.readCollection(input, appContents, null);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
        WritableReader.writeCollection(output, members);
        WritableReader.writeCollection(output, appContents);
    }

    public Set<EntityKey> getMembers() {
        return members;
    }

    public Set<EntityKey> getAppContentsForAllServers() {
        return appContents;
    }

    /**
     * Only members is given as the legacy serialized form; appContents is left out of it.
     */
    public Serializable getOldSerializedObject() {
        return members;
    }

    public boolean isCollatable() {
        return true;
    }

    public void collateResult(IQueryResult otherResult) {
        // Both sets are unioned from the other result, and duplicate keys collapse in the
        // HashSets. Any other result type is rejected with IllegalArgumentException.
        if (!(otherResult instanceof AppContentsQueryResult))
            throw new IllegalArgumentException("Can not collate ' " + otherResult.getClass() + "' into '" + getClass() + "'");

        members.addAll(((AppContentsQueryResult) otherResult).members);
        appContents.addAll(((AppContentsQueryResult) otherResult).appContents);

    }
}
