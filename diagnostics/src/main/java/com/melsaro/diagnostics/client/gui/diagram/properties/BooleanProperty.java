/*
 * A true/false property shown as a check box, or as a radio button when it belongs to a
 * BooleanPropertyGroup; clicks flow into setValue and from there to listeners. propertyInit
 * snapshots the value and propertyCanceled restores it through setValue, so listeners also see the
 * rollback.
 */
package com.melsaro.diagnostics.client.gui.diagram.properties;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public class BooleanProperty extends ModifierProperty 
		implements ActionListener {
	
	static final long serialVersionUID = -5985571258729976215L;
    protected transient boolean initialValue;
	protected boolean value;
	protected BooleanPropertyGroup group;
	
	public BooleanProperty(String name, boolean def, BooleanPropertyGroup group,
		Serializable data) {
		super(name, data);
		value = def;
		this.group = group;
		// The value is assigned first because addProperty reads it to decide whether this property
		// becomes the group's selection.
		if (this.group != null)
			this.group.addProperty(this);
	}

	public BooleanProperty(String name, boolean def) {
		this(name, def, null, null);
	}

	public void propertyInit() {
		super.propertyInit();
		initialValue = value;
	}

	public void propertyCanceled() {
		super.propertyCanceled();
		setValue(initialValue);
	}

	public boolean getValue() {
		return value;
	}
	
	public void setValue(boolean v) {
		boolean old = value;
		this.value = v;
		// Listeners fire only on an actual change and receive the previous value.
		if (old != value)
			fireValueChanged(new Boolean(old));
	}

	/**
	* Create a JCheckBox, or a JRadioButton when the property belongs to a group.
	*/
	protected JComponent constructComponentView() {
		AbstractButton button = null;
		if (group == null) {
			button = new JCheckBox(name, value);
		} else {
			button = new JRadioButton(name, value);
		}

		// The listener feeds clicks to actionPerformed; releaseComponentView removes it again.
		button.addActionListener(this);
		return button;
	}

	public void releaseComponentView() {
		((AbstractButton)componentView).removeActionListener(this);
		super.releaseComponentView();
	}

	/**
	* Handle user interaction (clicking) on the button.
	*/
	public void actionPerformed(ActionEvent ae) {
		AbstractButton b = (AbstractButton) ae.getSource();
		setValue(b.isSelected());
	}
}
