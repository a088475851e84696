package com.melsaro.diagnostics.client.gui.diagram.properties;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Single-line text editor; the field's text is copied into the value when focus leaves permanently
 * or on propertySave.
 */
public class TextProperty extends ModifierProperty implements FocusListener {

    static final long serialVersionUID = 5005899735248946516L;

    private static final int DEFAULT_LABEL_LENGTH = 45;

    /* Set to increase label length */
    protected int labelLength = DEFAULT_LABEL_LENGTH;

    protected transient String initialValue;
    protected String value;

    protected transient JTextField field;

    public TextProperty(String name, String initialValue, boolean enabled) {
        super(name, enabled);
        this.value = initialValue;
    }

    public TextProperty(String name, String initialValue) {
        this(name, initialValue, true);
    }

    public TextProperty(String name) {
        // The empty default keeps value non-null.
        this(name, "");
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String newValue) {
        String old = value;
        value = newValue;
        // Null values are compared safely; a change between null and non-null fires an event.
        if (!Objects.equals(old, value)) {
            fireValueChanged(old);
        }
    }

    /**
     * Sets Length of label for this element. This value allows increasing of the
     * length of the label
     * @param length int
     */
    public void setLabelLength(int length) {
        labelLength = length;
    }

    /**
     * Save the initial value in case we need to cancel
     */
    public void propertyInit() {
        super.propertyInit();
        initialValue = this.value;
    }

    /**
     * Set the value back to the value passed to propertyInit()
     */
    public void propertyCanceled() {
        super.propertyCanceled();
        // If propertyInit never ran, initialValue is null and the value becomes null.
        setValue(initialValue);
    }

    /**
     * Save any changes in the property
     */
    public void propertySave() {
        // Without a view there is no pending text, so the current value is kept.
        if (null != field) {
            setValue(field.getText());
        }
    }

    public void updateEnabled() {
        updateEnabled(field);
    }

    /**
     * Constructs nad initializes the components that make up this property.
     * @return java.awt.Component
     */
    protected JComponent constructComponentView() {
        FormLayout formLayout = new FormLayout("right:" + labelLength + "dlu, 7dlu, f:p:g", "p");
        PanelBuilder pb = new PanelBuilder(formLayout);
        CellConstraints cc = new CellConstraints();
        pb.addLabel(this.name, cc.xy(1, 1));
        this.field = new JTextField(this.value);
        pb.add(this.field, cc.xy(3, 1));
        this.field.addFocusListener(this);
        return pb.getPanel();
    }

    /**
     * Method void releaseComponentView()
     */
    public void releaseComponentView() {
        if (field != null) {
            this.field.removeFocusListener(this);
            this.field = null;
        }
        super.releaseComponentView();
    }

    /* Prop the contents of the field into the value */
    public void focusLost(FocusEvent fe) {
        // Temporary focus loss, such as switching windows, is ignored so half-typed text is not
        // stored.
        if (!fe.isTemporary()) {
            propertySave();
        }
    }

    public void focusGained(FocusEvent fe) {
    }
}
