/*
 * Link shape for a call between called objects. It carries an aggregate timed record with count
 * and total time, plus caller class, method and line details.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;

public interface IMethodCallShape extends ILinkShape
{
    IAggregateTimedRecord getRecord();
    long getCount();
    double getTotalTime();
    void addCallData(IRecord aCallRecord, boolean aIsAggregate);

    void updateToolTip();

    String getCallerClassName();
    String getCallerMethodName();

    int getCallerMethodLineNumber();
}
