package com.melsaro.diagnostics.client.gui.swing;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JPanel;

public class RangeFilterPanel extends JPanel
        implements FocusListener
{
    protected JPanel rangePanel = new JPanel();
    private PFloatField startField;
    private PFloatField endField;
    private PTripleSlider slider;

    private boolean isDone = false;
    private double min;
    private double max;
    private boolean maxExceeded = false;
    private NumberFormat mDecimalFormatter;
    private NumberFormat mSliderDecimalFormatter;


    /**
     * Init range filter panel w/ start & end (as well as min/max limits).
     * @param start         start of range
     * @param end           end of range
     * @param min           minimum
     * @param max           maximum
     * @param rangeListener listener for changes to start/end values (via slider or edit box)
     * @throws IllegalArgumentException if min > max, start < min or end > max
     */
    public RangeFilterPanel(double start, double end, double min, double max, PTripleSlider.IRangeListener rangeListener)
            throws IllegalArgumentException
    {
        super();
        // Only start below min and end above max are checked; start greater than end is accepted.
        if (min > max)
        {
            throw new IllegalArgumentException("Invalid range start (" + min + ") > end (" + max + ")");
        }
        else if (start < min || end > max)
        {
            throw new IllegalArgumentException(
                    "Invalid start/end (" + start + "/" + end + ") out of min/max (" + min + "/" + max + ") range.");
        }
        this.min = min;
        this.max = max;

        // create a decimal-number formatter that shows a minimum of 1 digit before the
        // decimal point and a minimum of one and maximum of 3 digits after the point
        mDecimalFormatter = NumberFormat.getNumberInstance(Locale.US);
        mDecimalFormatter.setParseIntegerOnly(false);
        mDecimalFormatter.setGroupingUsed(false);
        mDecimalFormatter.setMinimumFractionDigits(1);
        mDecimalFormatter.setMinimumIntegerDigits(1);
        mDecimalFormatter.setMaximumFractionDigits(3);

        // use the above formatter to 'massage' the end value into the correct number
        // of decimal places
        end = Double.valueOf(mDecimalFormatter.format(end));

        // now allow more decimal places on the same formatter for the slider,
        // so that it doesn't 'fight' with the decimal places from the text fields
        mDecimalFormatter.setMaximumFractionDigits(13);

        // Both fields get end as their last argument, the rounded end value and not max.
        startField = new PFloatField(start, 15, false, Double.NaN, end);
        endField = new PFloatField(end, 15, false, Double.NaN, end);
        slider = new PTripleSlider(startField, endField, mDecimalFormatter, rangeListener);
        startField.addFocusListener(this);
        endField.addFocusListener(this);

        FormLayout formLayout = new FormLayout(
                "7dlu, right:30dlu, 4dlu, f:p:g, 7dlu",
                "7dlu, p, 4dlu, p, 4dlu, p, 7dlu");

        PanelBuilder pb = new PanelBuilder(formLayout);
        CellConstraints cc = new CellConstraints();
        pb.addLabel("Start:", cc.xy(2, 2));
        pb.addLabel("End:", cc.xy(2, 4));
        pb.addLabel("Range:", cc.xy(2, 6));
        pb.add(startField, cc.xy(4, 2));
        pb.add(endField, cc.xy(4, 4));
        pb.add(slider, cc.xy(4, 6));
        startField.setEnabled(true);
        endField.setEnabled(true);
        slider.setEnabled(true);
        this.setLayout(new BorderLayout());
        this.add(pb.getPanel(), BorderLayout.CENTER);
    }

    public void setRangeListener(PTripleSlider.IRangeListener rangeListener)
    {
        if (slider != null)
        {
            slider.setRangeListener(rangeListener);
        }
    }

    public void setFilterEnabled(boolean enable)
    {
        startField.setEnabled(enable);
        endField.setEnabled(enable);
        slider.setEnabled(enable);
    }

    /**
     * FocusListener implementation
     */
    public void focusGained(FocusEvent e)
    {
    }

    /**
     * The thumbs go to the slider as a start value and a width, end minus start, which is never
     * negative.
     */
    public void focusLost(FocusEvent e)
    {
        double thumb1 = 0;
        double thumb2 = 0;
        if (e.getComponent() == startField)
        {
            // If the start text is empty or only "." or ",", thumb1 is 0.
            thumb1 = fieldValue(startField);
            if (thumb1 <= max)
            {
                // If the end text is empty or only "." or ",", the end is taken as 0.
                thumb2 = fieldValue(endField) - thumb1;
                // For example, start 8 and end 5 give -3, which is clamped to a width of 0.
                if (thumb2 < 0)
                {
                    thumb2 = 0;
                }
                slider.setValues(thumb1, thumb2);
            }
        }
        else if (e.getComponent() == endField)
        {
            // If the end text is empty or only "." or ",", thumb2 is 0, which is always at most
            // max.
            thumb2 = fieldValue(endField);
            if (thumb2 <= max)
            {
                thumb1 = fieldValue(startField);
                // If the end is below the start, the start is moved down to the end and the width
                // becomes 0.
                if (thumb1 > thumb2)
                {
                    thumb1 = thumb2;
                    thumb2 = 0.0;
                }
                else
                {
                    thumb2 -= thumb1;
                }
                slider.setValues(thumb1, thumb2);
            }
        }
    }

    public boolean fieldHasValidValue(PFloatField field)
    {
        // Lone separators are rejected because Double parsing would throw on them.
        return (field.getText() != null &&
                !field.getText().equals(".") &&
                !field.getText().equals(",") &&
                !field.getText().equals(""));
    }

    /**
     * The field's number, or 0 when fieldHasValidValue rejects its text.
     */
    private double fieldValue(PFloatField field)
    {
        return fieldHasValidValue(field) ? new Double(field.getText()).doubleValue() : 0;
    }


    public boolean isDone()
    {
        return isDone;
    }
}
