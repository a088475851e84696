package com.melsaro.diagnostics.client.component.view.chart;

import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvStyle;
import ilog.views.chart.event.ChartHighlightInteractionEvent;
import ilog.views.chart.event.ChartInteractionEvent;
import ilog.views.chart.event.ChartInteractionListener;
import ilog.views.chart.graphic.IlvDataRenderingHint;

/**
 * Brightens a point's renderer while the mouse is over it and restores it afterwards.
 */
public class HighlightListener implements ChartInteractionListener {
    
    protected IlvDataRenderingHint highlightHint = new HighlightHint();
    
    /**
     * Highlights points as they are moused over
     */
    @Override
    public void interactionPerformed(ChartInteractionEvent evt) {
        // The cast assumes this listener is registered only for highlight interactions.
        ChartHighlightInteractionEvent hevt = (ChartHighlightInteractionEvent) evt;
        IlvDisplayPoint dp = hevt.getDisplayPoint();
        pointHighlighted(dp, hevt.isHighlighted());
    }
    /**
     * Applies or clears the highlight rendering hint on the point's renderer
     * 
     * @param dp The point that changed
     * @param highlighted Whether the point is now highlighted
     */
    protected void pointHighlighted(IlvDisplayPoint dp, boolean highlighted)
    {
        if (highlighted) {
            // The hint is set on the whole renderer, so every point of that series is drawn
            // brighter, not only the one under the mouse.
            dp.getRenderer().setRenderingHint(highlightHint);
        } else {
            // Clearing sets the hint to null, which also drops any other hint on the renderer.
            dp.getRenderer().setRenderingHint(null);
        }
        
    }
    
    static class HighlightHint implements IlvDataRenderingHint {
        
        /**
         * Intensity change factor 2; one shared instance serves every style passed in.
         */
        IlvStyle.Change change = new IlvStyle.IntensityChange(2);
        
        @Override
        public IlvStyle getStyle(IlvDisplayPoint dp, IlvStyle defaultStyle) {
            return change.change(defaultStyle);
        }
    }
}
