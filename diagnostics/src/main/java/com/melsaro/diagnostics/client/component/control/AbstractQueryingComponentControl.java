package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.properties.QueryingComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A control that queries data: it holds the feature's summary data handle and the summary set data
 * handle drilled down from it for the component's query type, at the feature's granularity and
 * probe group.
 */
public abstract class AbstractQueryingComponentControl<
        VIEW extends DiagnosticsView,
        STATE extends DiagnosticsFeatureState,
        PROPS extends QueryingComponentProperties>
        extends AbstractComponentControl<VIEW, STATE, PROPS> {

    /** The feature's data handle. */
    protected final SummaryDataHandle dataHandle;
    /** The kind of summaries this control asks for (the component's "queryType" property). */
    protected final DataHandleFactory.DataHandleType queryType;
    /** The granularity the summary set data handle was made for. */
    protected IGranularityData featureGranularity;
    /** The summary set for the query type, drilled down from {@link #dataHandle}. */
    protected SummarySetDataHandle summarySetDataHandle;

    protected AbstractQueryingComponentControl(PROPS componentProperties,
                                               STATE featureState,
                                               VIEW view,
                                               IResourceManager resourceManager,
                                               NavigationContext navigationContext,
                                               SummaryDataHandle dataHandle) {
        super(componentProperties, featureState, view, resourceManager, navigationContext);
        this.dataHandle = dataHandle;
        this.queryType = DataHandleFactory.DataHandleType.getCachedHandleType(
                componentProperties.getProperty(QueryingComponentProperties.QUERY_TYPE_KEY));
        recreateSummarySetDataHandle();
    }

    /**
     * Drills the feature's data handle down to the query type again, with the feature's present
     * filters, granularity and probe group.
     */
    protected void recreateSummarySetDataHandle() {
        featureGranularity = featureState.getGranularity();
        summarySetDataHandle = dataHandle.drillDown(queryType, featureState.getFilters());
        summarySetDataHandle.setGranularity(featureGranularity);
        if (null != featureState.getProbeGroup()) {
            summarySetDataHandle.setProbeGroup(featureState.getProbeGroup());
        }
    }

    /** A data handle for one summary of the set (and one metric, for controls that chart). */
    protected SummaryDataHandle createSummaryDataHandle(EntityKey key, Metric metric) {
        SummaryDataHandle summaryDataHandle = summarySetDataHandle.deriveSummaryDataHandleFromSummaryKey(key);
        summaryDataHandle.setGranularity(featureGranularity);
        return summaryDataHandle;
    }

    /** Shows a series of one summary and metric; controls that show series override it. */
    protected void addSeries(EntityKey summaryKey, Metric metric) {
    }

    /** Shows the series of the given summaries for every feature metric. */
    protected void addAllSeries(Collection<EntityKey> summaryKeys) {
        for (EntityKey key : summaryKeys) {
            for (Metric metric : getFeatureMetrics()) {
                addSeries(key, metric);
            }
        }
    }

    /** Removes every series shown and answers the summaries they were for. */
    protected List<EntityKey> removeAllSeries() {
        return new ArrayList<EntityKey>();
    }

    /**
     * Also confirms that the summary set data handle queries the expected granularity and probe
     * group.
     */
    public void validate(DiagnosticsFeatureState expectedState, DiagnosticsFeatureState actualState) {
        super.validate(expectedState, actualState);
        summarySetDataHandle.validateDataHandleQuery(expectedState.getGranularity(), expectedState.getProbeGroup());
    }
}
