/*
 * Renders area series with one child renderer per data set, each painted in the color the color
 * map gives for that data set's trend key, and returns no legend items.
 */
package com.melsaro.diagnostics.client.component.view.chart.renderer;

import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.view.chart.data.DataSet;

import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.IlvLegendItem;
import ilog.views.chart.IlvStyle;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.renderer.IlvAreaChartRenderer;

import java.awt.Color;

public class DisplayNameAreaRenderer extends IlvAreaChartRenderer {
    private final ColorManager.ColorMap colorMap;

    public DisplayNameAreaRenderer(ColorManager.ColorMap colorMap) {
        super();
        this.colorMap = colorMap;
    }

    public IlvLegendItem[] createLegendItems() {
        return null;
    }

    protected void dataSetsRemoved(int start, int end, IlvDataSet[] old) {
        // RendererUtil handles the removed data sets before the superclass updates its own
        // children.
        RendererUtil.removeDataSetFromRenderer(this, start, end, old);
        super.dataSetsRemoved(start, end, old);
    }

    protected IlvChartRenderer createChild(IlvDataSet ds) {
        DisplayNameSingleAreaRenderer r = new DisplayNameSingleAreaRenderer();

        // Every data set added must be a DataSet or this cast throws; the same color is used for
        // both of the style's paints.
        Color seriesColor = colorMap.getColor(((DataSet) ds).getTrendKey());
        IlvStyle style = new IlvStyle(seriesColor, seriesColor);
        r.setStyle(style);
        return r;
    }
}
