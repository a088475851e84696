/*
 * Edits a double through a labelled text field laid out with JGoodies Forms. propertySave commits
 * edits by parsing the field's text into setValue, and it runs when the field loses focus
 * permanently. propertyInit snapshots the value when the view is built so that propertyCanceled
 * can restore it.
 */
package com.melsaro.diagnostics.client.gui.diagram.properties;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.gui.swing.PFloatField;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class NumericProperty extends ModifierProperty
		implements FocusListener {

	static final long serialVersionUID = 8089904570371584379L;
    private static final int DEFAULT_LABEL_LENGTH=55;

    protected int labelLength = DEFAULT_LABEL_LENGTH;
	protected transient double initialValue;
	protected double value;
	protected transient JTextField field;
	
	public NumericProperty(String name, double initialValue, boolean enabled) {
		super(name, enabled);
		value = initialValue;
	}
	
	public NumericProperty(String name, double initialValue) {
		this(name, initialValue, true);
	}

	public NumericProperty(String name) {
		this(name, 0d);
	}

	public double getValue() {
		return value;
	}
	
	public void setValue(double v) {
        double old = value;
		this.value = v;
		if (old != value)
	        fireValueChanged(new Double(old));
	}

	public void propertyInit() {
		super.propertyInit();
		initialValue = value;
	}
	
	public void propertyCanceled() {
		super.propertyCanceled();
		setValue(initialValue);
	}

	public void propertySave() {
		if (null != field) {
			// Text that does not parse as a double makes Double.parseDouble throw
			// NumberFormatException.
			Double d = new Double(Double.parseDouble(field.getText()));
			double v = d.doubleValue();
			setValue(v);
		}
	}
	

	public void updateEnabled() {
		// Only the text field is enabled or disabled; the label is left as is.
		updateEnabled(field);
	}

	protected JComponent constructComponentView() {
		// The label column is right-aligned and labelLength dialog units wide, followed by a
		// 7-unit gap and then the field, which grows to fill the rest. labelLength is read only
		// here, so a change takes effect on the next view built.
		FormLayout formLayout = new FormLayout("right:" + labelLength + "dlu, 7dlu, f:p:g", "p");
		PanelBuilder pb = new PanelBuilder(formLayout);
		CellConstraints cc = new CellConstraints();
		pb.addLabel(name, cc.xy(1, 1));
		field = new PFloatField(value, 4, false);
		pb.add(field, cc.xy(3, 1));
        field.addFocusListener(this);
		return pb.getPanel();
	}

	public void releaseComponentView() {
		if (field != null) {
			field.removeFocusListener(this);
			field = null;
		}
		super.releaseComponentView();
	}

	public void focusLost(FocusEvent fe) {
		// Temporary focus loss, such as switching windows, does not commit.
		if (!fe.isTemporary())
			propertySave();
	}

	public void focusGained(FocusEvent fe) {
	}

}
