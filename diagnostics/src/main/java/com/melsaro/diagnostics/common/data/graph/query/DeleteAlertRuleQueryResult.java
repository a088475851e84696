/*
 * Result of deleting alert rules that holds only the number of rules removed. Results from several
 * sources collate by adding counts, and the legacy form is the count boxed as an Integer.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class DeleteAlertRuleQueryResult extends QueryResult {

    private static final long serialVersionUID = 5210620581760142280L;

    public int numberOfAlertRulesDeleted;

    public DeleteAlertRuleQueryResult(int numberOfAlertRulesDeleted) {
        this.numberOfAlertRulesDeleted = numberOfAlertRulesDeleted;
    }

    public DeleteAlertRuleQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);
        numberOfAlertRulesDeleted = input.readInt();
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
        output.writeInt(numberOfAlertRulesDeleted, "numberOfAlertRulesDeleted");
    }

    public Serializable getOldSerializedObject() {
        return Integer.valueOf(numberOfAlertRulesDeleted);
    }

    public boolean isCollatable() {
        return true;
    }

    public void collateResult(IQueryResult otherResult) {
        // A result of another type is ignored rather than rejected. For example, counts of 3 and 2
        // collate into 5.
        if (otherResult instanceof DeleteAlertRuleQueryResult) {
            numberOfAlertRulesDeleted += (((DeleteAlertRuleQueryResult) otherResult).numberOfAlertRulesDeleted);
        }
    }


}
