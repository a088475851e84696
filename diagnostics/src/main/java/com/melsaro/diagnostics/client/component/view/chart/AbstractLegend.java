package com.melsaro.diagnostics.client.component.view.chart;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvLegend;
import ilog.views.chart.IlvLegendItem;

import java.awt.Component;
import java.awt.Font;

/**
 * A base <code>IlvLegend</code> implementation that handles disposal, 
 * clearing, and rebuilding
 */
public abstract class AbstractLegend extends IlvLegend {
    
    /**
     * The current <code>DiagnosticsChart</code>
     */
    protected DiagnosticsChart chart;
    
    /**
     * Rebuilds <code>IlvLegendItem</code>s; this method should return the
     * number of <code>IlvLegendItem</code>s thus generated
     */
    protected abstract int rebuildLegendItems();
    
    /**
     * A basic constructor; initializes immutable properties and sets the legend
     * not visible
     * 
     * @param chart The current <code>DiagnosticsChart</code>
     * @param font The font to use for the legend items
     */
    public AbstractLegend(DiagnosticsChart chart, Font font) {
        // The chart reference is nulled by dispose, so no method that reads it may run after
        // disposal.
        this.chart = chart;
        setAntiAliasing(true);
        // The legend sits inside a scroll pane, so it is scrolled rather than dragged.
        setMovable(false); // Can't move the legend; use scroller for it
        setFont(font);
        setOpaque(false);
        // Hidden until the first rebuild produces at least one item, so an empty legend takes no
        // space.
        setVisible(false);
    }
    
    /**
     * Regenerates the <code>IlvLegendItem</code>s as needed; visibility is
     * updated if required
     */
    public void rebuild() {
        // Subclasses may clear and re-add items here, so the count must reflect the final state.
        int itemCount = rebuildLegendItems();
        boolean shouldBeVisible = itemCount > 0 ? true : false;
        // Visibility is only touched on a real change, which avoids needless revalidation.
        if(isVisible() != shouldBeVisible) {
            setVisible(shouldBeVisible);
        }
    }
    
    /**
     * Disposes the existing legend entries and removes references to eliminate
     * memory leaks
     */
    public void dispose() {
        // Items are disposed before the chart reference is dropped, because disposeItem overrides
        // may still need it.
        clear();
        this.chart = null;
    }
    
    /**
     * Disposes the existing legend entries
     */
    public void clear() {
        // getComponents returns an array snapshot, so removing items inside the loop does not
        // disturb the iteration.
        for(Component component:getComponents()) {
            // Every child must be disposable; a plain item would keep its listeners alive, so it
            // fails loudly instead of leaking.
            if(!(component instanceof DisposableLegendItem)) {
                throw new IllegalStateException("Non-disposable legend item found in legend");
            }
            IlvLegendItem legendItem = (IlvLegendItem)component;
            removeLegendItem(legendItem);
            disposeItem((DisposableLegendItem)legendItem);
        }
    }
    
    /**
     * Disposes a <code>DisposableLegendItem</code>; default simply calls
     * <code>dispose</code> on the item though subclasses may want to clean up
     * other references
     * 
     * @param item The item to dispose
     */
    protected void disposeItem(DisposableLegendItem item) {
        item.dispose();
    }
    
    /**
     * Overrides the connection of the chart; always passes null charts to
     * the superclass
     */
    protected void chartConnected(IlvChart oldChart, IlvChart newChart) {
        // The real charts are never passed up, so the superclass never links the legend to a chart
        // and the legend stays detached in its own scroller.
        super.chartConnected(null, null);
    }
}
