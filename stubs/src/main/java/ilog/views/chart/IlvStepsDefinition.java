/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): places the major steps of a scale over a range and labels them.
 */
package ilog.views.chart;

public abstract class IlvStepsDefinition {

    /** The values of the major ticks inside <code>range</code>, in ascending order. */
    public abstract double[] computeSteps(IlvDataInterval range, int maxSteps);

    /** The label of a major tick; the scale's label format, when set, takes precedence. */
    public String computeLabel(double value) {
        return IlvDefaultStepsDefinition.formatNumber(value);
    }
}
