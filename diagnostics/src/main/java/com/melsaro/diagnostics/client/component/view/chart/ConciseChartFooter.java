package com.melsaro.diagnostics.client.component.view.chart;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import ilog.views.chart.IlvLegend;
import ilog.views.chart.IlvLegendLayout;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * The bottom scroller panel for the concise chart
 */
class ConciseChartFooter extends JPanel {
    
    /**
     * The scroller for the legend
     */
    private JScrollPane legendScroller;
    
    /**
     * The scroller for the chart 
     */
    private JScrollBar zoomScrollBar;
    
    /**
     * The legend
     */
    private IlvLegend conciseLegend;

    /**
     * Builds a ChartFooter, which displays the concise legend and the zoom
     * and scroll bars
     */
    public ConciseChartFooter() {
        // Transparent settings let the chart background show through the footer.
        setOpaque(false);
        setBackground(ColorsAndBorders.TRANSPARENT);
        setBorder(ColorsAndBorders.NO_LINE_BORDER);
        build();
    }
    
    /**
     * Builds the footer's internal layout
     * 
     * @return The panel thus built
     */
    public JPanel build() {
        // A fresh scroller is built on every call because attachScrollBar clears all children and
        // calls build again.
        legendScroller = new JScrollPane();
        legendScroller.setOpaque(false);
        legendScroller.setBorder(null);
        // The viewport paints its own background, so it must also be made non-opaque for the
        // transparency to hold.
        legendScroller.getViewport().setOpaque(false);
        // Wheel steps of 12 pixels and page steps of 36 pixels keep scrolling to about one or
        // three legend rows.
        legendScroller.getVerticalScrollBar().setUnitIncrement(12);
        legendScroller.getVerticalScrollBar().setBlockIncrement(36);
        
        FormLayout layout = new FormLayout(
                "fill:default:grow"
        );
        PanelBuilder builder = new PanelBuilder(layout, this);
        
        builder.appendRelatedComponentsGapRow();
        
        // The zoom scroll bar row is added only once attachScrollBar has supplied one; until then
        // the legend sits directly under the top gap.
        if(null != zoomScrollBar) {
            builder.appendRow("default");
            builder.nextLine();
            builder.add(zoomScrollBar);
            builder.appendRelatedComponentsGapRow();
            builder.nextLine();
        }
        // The legend row is at most 30 dialog units high, or smaller if its content needs less;
        // any overflow is reached through the scroller.
        builder.appendRow("min(30dlu;default)");
        builder.nextLine();
        builder.add(legendScroller);
        // A legend set before a rebuild is put back into the new scroller, otherwise it would
        // vanish when a scroll bar is attached.
        if(null != conciseLegend) {
            addLegendToScroller();
        }
        
        builder.appendRelatedComponentsGapRow();
        
        return builder.getPanel();
    }
    
    /**
     * Sets the footer's concise legend, updating the swing components to match
     * the legend's appearance
     * 
     * @param legend The legend to use for the legend area
     */
    public void setLegend(IlvLegend legend) {
        // Must not be null; the calls below dereference it straight away.
        this.conciseLegend = legend;
        conciseLegend.setOpaque(false);
        conciseLegend.setBackground(ColorsAndBorders.TRANSPARENT);
        conciseLegend.setBorder(null);
        addLegendToScroller();
    }
    
    /**
     * Adds the legend to the scroller
     */
    private void addLegendToScroller() {
        // The cast assumes the legend still uses the IlvLegendLayout it was created with.
        IlvLegendLayout legendLayout =
            (IlvLegendLayout) conciseLegend.getLayout();
        // Zero gaps keep the items packed tightly inside the small scroll area.
        legendLayout.setVGap(0);
        legendLayout.setHGap(0);
        legendScroller.setViewportView(conciseLegend);
    }
    
    /**
     * Attaches a scroll bar for use in scrolling the zoom location
     * 
     * @param scrollBar The scroll bar to attach
     */
    public void attachScrollBar(JScrollBar scrollBar) {
        zoomScrollBar = scrollBar;
        // The whole layout is rebuilt, since the form rows are fixed once they are appended.
        removeAll();
        build();
        // Lays out the rebuilt children immediately.
        validate();
    }
}
