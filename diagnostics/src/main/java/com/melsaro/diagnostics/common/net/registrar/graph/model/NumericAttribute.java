/*
 * Attribute read as a double parsed from its String value; it sorts by that number and then by
 * name.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.model;

import com.melsaro.diagnostics.common.net.registrar.graph.api.IAttribute;

import java.io.Serializable;

public class NumericAttribute extends Attribute {
	public NumericAttribute(String newName, Serializable newValue) {
		super(newName, newValue);
	}

	@Override
	public Double getValue() {
		Double n;

		try {
			// Non-String or unparseable values give 0.0: "2.5" gives 2.5, but a Double 2.5 gives
			// 0.0.
			n = Double.parseDouble((String) super.getValue());
		} catch (Exception e) {
			n = 0.0d;
		}

		return n;
	}

	public int compareTo(IAttribute o) {
		if (o == null) {
			throw new NullPointerException();
		}
		int result = 0;

		if (o instanceof NumericAttribute) {
			result = this.getValue().compareTo(
					((NumericAttribute) o).getValue());
		}

		if (result == 0) {
			result = super.compareTo(o);
		}

		return result;
	}
}
