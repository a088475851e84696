/*
 * Collects entity and threshold pairs as a query result. Its stream form is a count followed by
 * each pair, with the entity written through WritableReader and the threshold in its versionless
 * form. Reading rebuilds the pairs in the same order through addEntityThreshold, and collation
 * appends another result's pairs, keeping duplicates.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.data.graph.thresholds.ThresholdFactory;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetThresholdsQueryResult extends QueryResult
{
    private static final long serialVersionUID = 7357318902148802706L;

    public static class EntityThreshold implements Serializable
    {
        private static final long serialVersionUID = -4043451588078680764L;
        public final EntityKey entity;
        public final Threshold threshold;

        public EntityThreshold(EntityKey entity, Threshold threshold) {
            this.entity = entity;
            this.threshold = threshold;
        }
    }

    /**
     * Public and mutable: callers and collateResult append to it directly, and its insertion order
     * is kept on the wire.
     */
    public final List<EntityThreshold> entityThresholdList = new ArrayList<EntityThreshold>();

    public GetThresholdsQueryResult() {
    }

    public GetThresholdsQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        // No version marker is read here because write sends none; the count follows straight
        // after the base fields.
        int entityThresholdListSize = input.readInt();
        for ( int i=0; i<entityThresholdListSize; i++ ) {
            EntityKey entity = (EntityKey) WritableReader.read(input, null);
            // write omits each threshold's own version, so reading passes sentVersion to the
            // factory instead.
            Threshold threshold = ThresholdFactory.createFromDataIn(sentVersion, input);
            addEntityThreshold(entity, threshold);
        }
    }

    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);
        output.writeInt(entityThresholdList.size(), "size");
        for (EntityThreshold entityThreshold : entityThresholdList) {
            WritableReader.write(output, entityThreshold.entity, "entity");
            entityThreshold.threshold.writeSansVersion(output);
        }
    }

    public void addEntityThreshold(EntityKey entity, Threshold threshold) {
        entityThresholdList.add(new EntityThreshold(entity, threshold));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("Thresholds {\n");
        for (EntityThreshold entityThreshold : entityThresholdList) {
            sb.append("  (").append(entityThreshold.entity.toString()).append(", ");
            sb.append(entityThreshold.threshold.toString()).append(")\n");
        }
        return sb.append("}").toString();
    }

    public Serializable getOldSerializedObject()
    {
        // Returns the live list, so changes made through this reference show up in the result.
        return (Serializable)entityThresholdList;
    }

    public boolean isCollatable() {
        return true;
    }

    public void collateResult(IQueryResult otherResult) {
        if (!(otherResult instanceof GetThresholdsQueryResult)) {
            throw new IllegalArgumentException("Can not collate ' " + otherResult.getClass() + "' into '" + getClass() + "'");
        }
        GetThresholdsQueryResult thq = (GetThresholdsQueryResult)otherResult;
        // Appends the other's pairs in their order after this list's entries; a pair present in
        // both stays twice.
        entityThresholdList.addAll(thq.entityThresholdList);
    }
}
