package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

/**
 * contains the number of alert rules set by a SetAlertRuleQuery
 */
public class SetAlertRuleQueryResult extends QueryResult {

    private static final long serialVersionUID = 3151242529522778380L;
    public int numberOfAlertRulesSet;

    public SetAlertRuleQueryResult(int numberOfAlertRulesSet) {
        this.numberOfAlertRulesSet = numberOfAlertRulesSet;
    }

    /**
     * Reads in the order write emits: superclass data, version, then the count. Changing one side
     * without the other misaligns the stream.
     */
    public SetAlertRuleQueryResult(IWritable.DataIn in) throws IOException {
        super(in);
        in.readAndCheckVersion(this);
        this.numberOfAlertRulesSet = in.readInt();
    }

    @Override
    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        out.writeCycloneVersion(1);
        out.writeInt(numberOfAlertRulesSet,"numberOfAlertRulesSet");        

    }

    public Serializable getOldSerializedObject() {
        return numberOfAlertRulesSet;
    }

    /** @return true (can be rolled-up) */
    public boolean isCollatable() {
        return true;
    }

    /** @param otherResult is added to add the number of alert rules set */
    public void collateResult(IQueryResult otherResult) {
        // Results of any other type are ignored. Counts add with int wrap-around, e.g. 3 merged
        // with 2 gives 5.
        if (otherResult instanceof SetAlertRuleQueryResult)
            numberOfAlertRulesSet += ((SetAlertRuleQueryResult) otherResult).numberOfAlertRulesSet;
    }

}
