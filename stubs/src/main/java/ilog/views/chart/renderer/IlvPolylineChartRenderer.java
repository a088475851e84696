/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a renderer drawing each data set of its source with a child renderer, one polyline each.
 */
package ilog.views.chart.renderer;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ilog.views.chart.IlvChartDataPicker;
import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.IlvDataInterval;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvLegendItem;
import ilog.views.chart.IlvStyle;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.graphic.IlvDataRenderingHint;

public class IlvPolylineChartRenderer extends IlvChartRenderer {

    /** Mode: every data set drawn on its own. */
    public static final int SUPERIMPOSED = 1;
    /** Mode: data sets stacked on one another. */
    public static final int STACKED = 2;

    private final List<IlvChartRenderer> children = new ArrayList<IlvChartRenderer>();
    private final Map<IlvDataSet, IlvChartRenderer> childByDataSet = new IdentityHashMap<IlvDataSet, IlvChartRenderer>();
    private int mode = SUPERIMPOSED;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        dataChanged();
    }

    /** Makes the child renderer that draws <code>dataSet</code>. */
    protected IlvChartRenderer createChild(IlvDataSet dataSet) {
        return new IlvSinglePolylineRenderer();
    }

    protected void dataSetsAdded(int first, int last) {
        for (int i = first; i <= last; i++) {
            IlvDataSet dataSet = getDataSource().getDataSet(i);
            if (dataSet == null || childByDataSet.containsKey(dataSet)) {
                continue;
            }
            IlvChartRenderer child = createChild(dataSet);
            child.setParent(this);
            child.getDataSource().addDataSet(dataSet);
            if (getStyles() != null && getStyles().length > 0) {
                child.setStyles(new IlvStyle[] {getStyles()[i % getStyles().length]});
            }
            if (getAnnotation() != null) {
                child.setAnnotation(getAnnotation());
            }
            childByDataSet.put(dataSet, child);
            children.add(Math.min(i, children.size()), child);
        }
    }

    protected void dataSetsRemoved(int first, int last, IlvDataSet[] oldDataSets) {
        for (int i = first; i <= last; i++) {
            IlvChartRenderer child = childByDataSet.remove(oldDataSets[i]);
            if (child != null) {
                children.remove(child);
                if (child.getParent() == this) {
                    child.setParent(null);
                }
            }
        }
    }

    protected void childRemoved(IlvChartRenderer child) {
        children.remove(child);
        childByDataSet.values().remove(child);
        dataChanged();
    }

    /**
     * The value <code>child</code>'s points stand on at <code>x</code>: in {@link #STACKED} mode the sum of the values
     * at <code>x</code> of the children before it, else 0.
     */
    double stackBase(IlvChartRenderer child, double x) {
        double base = 0;
        if (mode == STACKED) {
            for (IlvChartRenderer below : children) {
                if (below == child) {
                    break;
                }
                for (IlvDataSet dataSet : below.isViewable() ? below.getDataSource().getDataSets() : new IlvDataSet[0]) {
                    base += dataSet == null ? 0 : valueAt(dataSet, x);
                }
            }
        }
        return base;
    }

    /** The value of <code>dataSet</code> (its points in x order, as time series are) at <code>x</code>; 0 where it has none. */
    private static double valueAt(IlvDataSet dataSet, double x) {
        int low = 0;
        int high = dataSet.getDataCount() - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            double middleX = dataSet.getXData(middle);
            if (middleX < x) {
                low = middle + 1;
            } else if (middleX > x) {
                high = middle - 1;
            } else {
                return dataSet.getYData(middle);
            }
        }
        return 0;
    }

    public IlvChartRenderer getChild(IlvDataSet dataSet) {
        return childByDataSet.get(dataSet);
    }

    public IlvChartRenderer getChild(int index) {
        return children.get(index);
    }

    public IlvSinglePolylineRenderer getPolyline(int index) {
        return (IlvSinglePolylineRenderer) children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public Iterator getChildIterator() {
        return new ArrayList<IlvChartRenderer>(children).iterator();
    }

    protected List<IlvChartRenderer> getChildList() {
        return new ArrayList<IlvChartRenderer>(children);
    }

    public boolean isViewable() {
        if (!isVisible()) {
            return false;
        }
        for (IlvChartRenderer child : children) {
            if (child.isViewable()) {
                return true;
            }
        }
        return false;
    }

    public void setRenderingHint(IlvDataSet dataSet, int index, IlvDataRenderingHint hint) {
        IlvChartRenderer child = childByDataSet.get(dataSet);
        if (child != null) {
            child.setRenderingHint(dataSet, index, hint);
        } else {
            super.setRenderingHint(dataSet, index, hint);
        }
    }

    public IlvDisplayPoint getDisplayPoint(IlvDataSet dataSet, int index) {
        IlvChartRenderer child = childByDataSet.get(dataSet);
        return child != null ? child.getDisplayPoint(dataSet, index) : super.getDisplayPoint(dataSet, index);
    }

    public IlvDisplayPoint pickData(IlvChartDataPicker picker) {
        IlvDisplayPoint best = null;
        double bestDistance = Double.MAX_VALUE;
        for (IlvChartRenderer child : children) {
            IlvDisplayPoint dp = child.pickData(picker);
            if (dp != null) {
                double d = picker.computeDistance(picker.getPickX(), picker.getPickY(), dp.getXCoord(), dp.getYCoord());
                if (d < bestDistance) {
                    best = dp;
                    bestDistance = d;
                }
            }
        }
        return best;
    }

    public IlvDataInterval getYRange(IlvDataInterval xRange, IlvDataInterval result) {
        IlvDataInterval range = (result != null) ? result : new IlvDataInterval();
        range.set(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        for (IlvChartRenderer child : children) {
            if (child.isViewable()) {
                range.add(child.getYRange(xRange, null));
            }
        }
        return range;
    }

    public IlvDataInterval getXRange() {
        IlvDataInterval range = new IlvDataInterval();
        for (IlvChartRenderer child : children) {
            if (child.isViewable()) {
                range.add(child.getXRange());
            }
        }
        return range;
    }

    public IlvLegendItem[] createLegendItems() {
        List<IlvLegendItem> items = new ArrayList<IlvLegendItem>();
        for (IlvChartRenderer child : children) {
            IlvLegendItem[] childItems = child.createLegendItems();
            if (childItems != null) {
                for (IlvLegendItem item : childItems) {
                    items.add(item);
                }
            }
        }
        return items.toArray(new IlvLegendItem[items.size()]);
    }

    public void draw(Graphics2D g) {
        for (IlvChartRenderer child : new ArrayList<IlvChartRenderer>(children)) {
            if (child.isViewable()) {
                child.draw(g);
            }
        }
    }
}
