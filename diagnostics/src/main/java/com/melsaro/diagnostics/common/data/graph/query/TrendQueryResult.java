/*
 * Holds a set of Trend objects as a query result, writes it to and reads it back from the
 * IWritable stream, and merges other trend results into itself. Writing puts out the base
 * QueryResult fields, a version of 1, the trend count and then each trend, and the stream
 * constructor reads them back in that same order. Collation matches trends by unique key,
 * aggregating matches in place and adding the rest.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Trends query result contains the set of Trend graphs from
 * a TrendQueryResult.  Use its <code>getTrends</code> accessor to get to the
 * resulting trends.
 */
public class TrendQueryResult extends QueryResult {
    /**
     * The caller's set, kept by reference; getTrends hands it out and collateResult adds to it.
     */
    private Set<Trend> trends;

    public TrendQueryResult(Set<Trend> trends) {
        this.trends = trends;
    }

    public TrendQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        // Must come after super(input) and before the count, mirroring the order write produces.
        input.readAndCheckVersion(TrendQueryResult.this);
        int trendCount = input.readInt();
        trends = new HashSet<Trend>();
        for (int i = 0; i < trendCount; ++i) {
            trends.add((Trend) WritableReader.read(input, null));
        }
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
        output.writeInt(trends.size(), "trendsSize");
        if (trends.size() > 0) {
            for (Trend trend : trends) {
                WritableReader.write(output, trend, "trend");
            }
        }
    }

    public Set<Trend> getTrends() {
        return trends;
    }


    public Serializable getOldSerializedObject() {
        return (Serializable) trends;
    }

    /**
     * TrendQueryResults can be collated.
     *
     * @return true
     */
    public boolean isCollatable() {
        return true;
    }

    public void collateResult(IQueryResult otherResult) {
        if (!(otherResult instanceof TrendQueryResult)) {
            throw new IllegalArgumentException("Can not collate ' "
                    + otherResult.getClass() + "' into '" + getClass() + "'");
        }
        Set<Trend> otherResults = ((TrendQueryResult) otherResult).getTrends();
        // use a map to collate the unique keys .... full key is used.
		HashMap<EntityKey, Trend> trendsHM = new HashMap<EntityKey, Trend>();
        // Indexes the current trends so each incoming trend finds its match in one lookup.
        // Example: this holds keys A and B, the other holds B and C; B is aggregated into the
        // existing trend and C is added, leaving A, B and C.
        for (Trend trend : this.trends) {
        	trendsHM.put(trend.getUniqueKey(), trend);
        }
        Trend trend;
		for(Trend otherTrend : otherResults){
			trend = trendsHM.get(otherTrend.getUniqueKey());
			if(trend != null){
				trend.aggregate(otherTrend);
			}else{
				this.trends.add(otherTrend);
				trendsHM.put(otherTrend.getUniqueKey(),otherTrend);				
			}
		}
    }
}
