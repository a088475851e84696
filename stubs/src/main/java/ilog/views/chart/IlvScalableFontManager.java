/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): keeps the fonts of a chart in scale with its size.
 */
package ilog.views.chart;

import java.util.Map;
import java.util.WeakHashMap;

public class IlvScalableFontManager {

    private static final Map<IlvChart, IlvScalableFontManager> MANAGERS =
            new WeakHashMap<IlvChart, IlvScalableFontManager>();

    private final IlvChart chart;

    private IlvScalableFontManager(IlvChart chart) {
        this.chart = chart;
    }

    /** The manager of <code>chart</code>, made on first use. */
    public static synchronized IlvScalableFontManager getFontManager(IlvChart chart) {
        IlvScalableFontManager manager = MANAGERS.get(chart);
        if (manager == null) {
            manager = new IlvScalableFontManager(chart);
            MANAGERS.put(chart, manager);
        }
        return manager;
    }

    public IlvChart getChart() {
        return chart;
    }

    /** Detaches this manager from its chart. */
    public void dispose() {
        synchronized (IlvScalableFontManager.class) {
            MANAGERS.remove(chart);
        }
    }
}
