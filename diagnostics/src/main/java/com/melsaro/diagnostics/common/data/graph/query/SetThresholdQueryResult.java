/*
 * Carries the threshold that a set_threshold request produced and a count of thresholds it set,
 * serializing the base result, the threshold and then the count in that order. Results are
 * collatable; collating sums the counts and keeps this result's own threshold.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.data.graph.thresholds.ThresholdFactory;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class SetThresholdQueryResult extends QueryResult
{
	private static final long serialVersionUID = 2297249779983138902L;

	private final Threshold threshold;
	
	/** How many thresholds were set, due to this query. */
	public int numberOfThresholdsSet;

	public SetThresholdQueryResult(Threshold threshold,
									int numberOfThresholdsSet)
	{
		this.threshold = threshold;
		this.numberOfThresholdsSet = numberOfThresholdsSet;
	}

    public SetThresholdQueryResult(IWritable.DataIn input) throws IOException
    {
        super(input);

        threshold = ThresholdFactory.createFromDataIn(input);

        // Read after the threshold to match the order used by write.
        numberOfThresholdsSet = input.readInt();
    }
    
    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);

        threshold.write(output);
        
        output.writeInt(numberOfThresholdsSet, "numberOfThresholdsSet");
    }

	@Override
	public Serializable getOldSerializedObject()
	{
		// Only the threshold is handed out in the older form; the count is not part of it.
		return threshold;
	}

	public Threshold getThreshold()
	{
		return threshold;
	}
	
    @Override
    public boolean isCollatable()
    {
    	return true;
    }
    
    @Override
    public void collateResult(IQueryResult otherResult)
    {
    	// Results of other types are ignored.
    	if (otherResult instanceof SetThresholdQueryResult)
    	{
    		SetThresholdQueryResult other = (SetThresholdQueryResult) otherResult;
    		
    		// Counts add up, so 3 set here and 4 in the other result give 7; the other result's
    		// threshold is not kept.
    		numberOfThresholdsSet += other.numberOfThresholdsSet;
    	}
    }

}
