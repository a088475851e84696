/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): turns a data value into the text of a scale label.
 */
package ilog.views.chart;

public interface IlvValueFormat {

    String formatValue(double value);
}
