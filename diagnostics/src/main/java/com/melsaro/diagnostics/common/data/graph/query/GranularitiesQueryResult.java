/*
 * Returns a set of granularity entries as a query result, sent as a count followed by each entry
 * through WritableReader. Results of this type are not merged with others.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class GranularitiesQueryResult extends QueryResult
{
	private Set<IGranularityData> granularities;

	public GranularitiesQueryResult(Set<IGranularityData> granularities) {
		this.granularities = granularities;
	}

	public GranularitiesQueryResult(IWritable.DataIn input) throws IOException {
		super(input);
        input.readAndCheckVersion(this);
		int count = input.readInt();
		// Reading always builds a HashSet, whatever set type the sender held, so iteration order
		// after reading follows HashSet rather than the sender's set.
		granularities = new HashSet<IGranularityData>();
		for (int i = 0; i < count; ++i)
		{
			granularities.add((IGranularityData)WritableReader.read(input, null));
		}
	}

	public void write(IWritable.DataOut output) throws IOException
	{
		super.write(output);
        output.writeCycloneVersion(1);
		// An empty set writes only a count of 0.
		output.writeInt(granularities.size(), "granularititiesSize");
		if (granularities.size() > 0)
		{
			for (IGranularityData granularity : granularities) {
                WritableReader.write(output, granularity, "granularity");
            }
		}
	}

	public Serializable getOldSerializedObject()
	{
		return (Serializable)granularities;
	}

	public Set<IGranularityData> getGranularities()
	{
		return granularities;
	}

	public boolean isCollatable() {
		return false;
	}
}
