package com.melsaro.diagnostics.client.gui.swing;

import java.awt.Toolkit;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class PFloatField extends JTextField {
    private NumberFormat mDecimalFormatter;
    private boolean mNegativeValueAllowed = false;
    private boolean mZeroValueAllowed = true;
    private InputVerifier mZeroVerifier;
    private double maxAllowedValue;
    private double minAllowedValue;

    public PFloatField(double value, int columns, boolean fill) {
        this(value, columns, fill, Double.NaN, Double.NaN);
    }

    public PFloatField(double value, int columns, boolean fill, double minAllowedValueArg, double maxAllowedValueArg) {
        super(columns);
        mDecimalFormatter = NumberFormat.getNumberInstance(Locale.US);
        mDecimalFormatter.setMinimumFractionDigits(1);
        mDecimalFormatter.setMinimumIntegerDigits(1);
        // Need to leave room for the period, so subtract two
        // from the total.
        mDecimalFormatter.setMaximumFractionDigits(getColumns() - 2);
        mDecimalFormatter.setMaximumIntegerDigits(getColumns() - 2);
        mDecimalFormatter.setParseIntegerOnly(false);
        mDecimalFormatter.setGroupingUsed(false);
        if (fill) {
            // When fill is set, the integer part is zero-padded so that, with the period and one
            // fraction digit, the text fills the column count. Example:
            // 3.5 with 6 columns formats as "0003.5".
            mDecimalFormatter.setMinimumIntegerDigits(columns - 2);
        }
        minAllowedValue = minAllowedValueArg;
        maxAllowedValue = maxAllowedValueArg;

        // This goes through the document, so the formatted text must pass validateString. If it
        // fails, a beep and a possible dialog result, and the text stays empty.
        setValue(value);
    }

    public void setEnabled(boolean enabled) {
        // When zero is allowed, the verifier is left alone. A disabled field with zero disallowed
        // has no verifier, so focus can leave it.
        if (enabled == true && isZeroValueAllowed() == false) {
            setInputVerifier(mZeroVerifier);
        } else if (enabled == false && isZeroValueAllowed() == false) {
            setInputVerifier(null);
        }
        super.setEnabled(enabled);
    }

    public double getValue() {
        double retVal = 0;
        try {
            // Text that fails to parse, empty included, beeps and yields 0. In that case the zero
            // verifier rejects it too.
            retVal = mDecimalFormatter.parse(getText()).doubleValue();
        } catch (ParseException e) {
            Toolkit.getDefaultToolkit().beep();
        }
        return retVal;
    }

    public void setValue(double value) {
        String txt = mDecimalFormatter.format(value);
        int maxFraction = mDecimalFormatter.getMaximumFractionDigits();
        while (txt.length() > getColumns() && mDecimalFormatter.getMaximumFractionDigits() > mDecimalFormatter.getMinimumFractionDigits()) {
            mDecimalFormatter.setMaximumFractionDigits(mDecimalFormatter.getMaximumFractionDigits() - 1);
            txt = mDecimalFormatter.format(value);
        }
        mDecimalFormatter.setMaximumFractionDigits(maxFraction);
        setText(txt);
    }

    public void setColumns(int integer, int fraction, boolean fill) {
        // We need to combine the integer and fraction portions of the formatter
        // into one field for the call to the super's method; so add them with
        // one leftover column for the period.
        super.setColumns(integer + fraction + 1);
        if (fill) {
            mDecimalFormatter.setMinimumIntegerDigits(integer);
            mDecimalFormatter.setMinimumFractionDigits(fraction);
        }
    }

    public boolean isZeroValueAllowed() {
        return mZeroValueAllowed;
    }

    public void setZeroValueAllowed(boolean aZeroValueAllowed) {
        mZeroValueAllowed = aZeroValueAllowed;
        if (mZeroVerifier == null && aZeroValueAllowed == false) {
            mZeroVerifier = new ZeroInputVerifier();
        }
        if (aZeroValueAllowed == false) {
            setInputVerifier(mZeroVerifier);
        } else if (aZeroValueAllowed == true && mZeroVerifier != null && mZeroVerifier.equals(getInputVerifier())) {
            setInputVerifier(null);
        }
    }

    public void setNegativeValueAllowed(boolean aNegativeValueAllowed) {
        mNegativeValueAllowed = aNegativeValueAllowed;
    }

    private boolean isNegativeValueAllowed() {
        return mNegativeValueAllowed;
    }

    protected Document createDefaultModel() {
        return new DecimalNumberDocument(this);
    }

    public void setEditable(boolean b) {
        // Making the field non-editable also disables it, which changes the zero verifier as in
        // setEnabled.
        super.setEditable(b);
        setEnabled(b);
    }

    private class ZeroInputVerifier extends InputVerifier {
        public boolean verify(JComponent input) {
            if (getValue() == 0) {
                return false;
            }
            return true;
        }
    }

    // Document model that only accepts valid decimal input
    protected class DecimalNumberDocument extends PlainDocument {
        PFloatField floatField;

        public DecimalNumberDocument(PFloatField pFloatField) {
            floatField = pFloatField;
        }

        // @override insertString func of javax.swing.text.Document
        //
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

            // Let super class deal with empty Strings
            //
            if (str.equals("")) {
                super.insertString(offs, "", a);
                return;
            }

            String oldValue = floatField.getText();
            StringBuffer strBuf = new StringBuffer(oldValue);
            strBuf.insert(offs, str);
            String newValue = strBuf.toString();
            try {
                // Check to see if the new value is ok to insert
                //
                validateString(newValue);

                // If its ok let super classes finish the insertion
                //
                super.insertString(offs, str, a);
            } catch (NumberFormatException numFormatExc) {
                Toolkit.getDefaultToolkit().beep();

                // If validateString throws an exception display the message to
                // user
                //
                String formatMsg = numFormatExc.getMessage();
                // A NumberFormatException with no message, such as the length-limit one, only
                // beeps.
                if (formatMsg != null && formatMsg.length() > 0) {
                    POptionPane.showMessageDialog(getTopLevelAncestor(), numFormatExc.getMessage(), "Input Error", JOptionPane.ERROR_MESSAGE);
                }

                // After displaying message set the text to old value that did
                // not throw exception
                //
                if (oldValue != null) {
                    // But first save the caret position
                    //
                    int caretPos = floatField.getCaretPosition();

                    // now reset the old value
                    //
                    floatField.setText(oldValue);

                    // Set the caret position to min(caretPos, oldValue.length())
                    // to follow convention of other components with restricted
                    // text fields
                    //
                    caretPos = Math.min(caretPos, oldValue.length());
                    floatField.setCaretPosition(caretPos);
                } else {
                    // Clear out the value
                    //
                    floatField.setText("");
                }
            }
        }

        public void remove(int off, int len) throws BadLocationException {
            // If len = 0 simply call the super implementation, nothing will be
            // removed
            //
            if (len > 0) {
                String oldValue = floatField.getText();
                StringBuffer strBuf = new StringBuffer(oldValue);
                strBuf.replace(off, off + len, "");
                String newValue = strBuf.toString();

                // Allow the entire value to be removed without validation
                //
                if (newValue == null || newValue.length() <= 0) {
                    super.remove(off, len);
                    return;
                }

                try {
                    // See if the value after removal is valid
                    //
                    validateString(newValue);

                    // If it is let super call here to do the real removing
                    //
                    super.remove(off, len);
                } catch (NumberFormatException numFormatExc) {
                    Toolkit.getDefaultToolkit().beep();

                    String formatMsg = numFormatExc.getMessage();
                    if (formatMsg != null && formatMsg.length() > 0) {
                        // If validateString throws an exception display the
                        // message to user
                        //
                        POptionPane.showMessageDialog(getTopLevelAncestor(), numFormatExc.getMessage(), "Input Error", JOptionPane.ERROR_MESSAGE);
                    }

                    // But first save the caret position
                    //
                    int caretPos = floatField.getCaretPosition();

                    // now reset the old value
                    //
                    floatField.setText(oldValue);

                    // Set the caret position to min(caretPos, oldValue.length())
                    // to follow convention of other components with restricted
                    // text fields
                    //
                    caretPos = Math.min(caretPos, oldValue.length());
                    floatField.setCaretPosition(caretPos);
                }
            } else {
                super.remove(off, len);
            }
        }

        private void validateString(String value) throws NumberFormatException {
            // Determine how many characters the text may have; a decimal
            // point allows more characters.
            int columnLimit = PFloatField.this.getColumns() - 2;
            if (value.indexOf(".") >= 0) {
                if (value.endsWith(".") || value.startsWith(".")) {
                    columnLimit = PFloatField.this.getColumns() - 1;
                } else {
                    columnLimit = PFloatField.this.getColumns();
                }
            }
            if (value.length() > columnLimit) {
                throw new NumberFormatException();
            }

            char[] source = value.toCharArray();

            // A leading minus sign only when negative values are allowed
            if (PFloatField.this.isNegativeValueAllowed() == false) {
                // source[0] is safe here only because callers never pass an empty string.
                if (source[0] == '-') {
                    StringBuffer strBuf = new StringBuffer();
                    strBuf.append("The value '");
                    strBuf.append(source[0]);
                    strBuf.append("' is not allowed; only positive numeric values ");
                    strBuf.append("are allowed in this field.");
                    throw new NumberFormatException(strBuf.toString());
                }
            }

            int decPtCnt = 0;

            // a number can only have one decimal point

            for (int srcInd = 0; srcInd < source.length; srcInd++) {
                if (source[srcInd] == '.') {
                    decPtCnt++;
                }
                if (decPtCnt > 1) {
                    break;
                }
            }

            if (decPtCnt > 1) {
                throw new NumberFormatException("Only one decimal point is allowed in this field.");
            }

            // Anything in text field must be a number
            for (int srcInd = 0; srcInd < source.length; srcInd++) {
                if (Character.isDigit(source[srcInd]) == false && source[srcInd] != '.') {
                    // A '-' passes only as the first character and only when negatives are
                    // allowed.
                    if (!PFloatField.this.isNegativeValueAllowed() || source[srcInd] != '-' || srcInd != 0) {
                        StringBuffer strBuf = new StringBuffer();
                        strBuf.append("The value '");
                        strBuf.append(source[srcInd]);
                        strBuf.append("' is not allowed; only numeric values ");
                        strBuf.append("are allowed in this field.");
                        throw new NumberFormatException(strBuf.toString());
                    }
                }
            }
            // A lone ".", "-" or "-." would make Double.valueOf throw, so range checks are
            // skipped for them.
            if (value != null && !value.equals(".") && !value.equals("-") && !value.equals("-.")) {
                // Range checks apply to each partial value during typing. The minimum holds only a
                // negative value, which further digits cannot raise: with a minimum of 10, the
                // first digit "1" of "15" is let through.
                if (!Double.isNaN(maxAllowedValue) && value != null && !value.equals("") && (Double.valueOf(value).compareTo(new Double(maxAllowedValue)) > 0)) {
                    StringBuffer strBuf = new StringBuffer();
                    strBuf.append("The value '");
                    strBuf.append(value);
                    strBuf.append("' is greater than the maximum accepted value of '");
                    strBuf.append(maxAllowedValue);
                    strBuf.append("'.");
                    throw new NumberFormatException(strBuf.toString());
                }

                if (!Double.isNaN(minAllowedValue) && value != null && value.startsWith("-") && (Double.valueOf(value).compareTo(new Double(minAllowedValue)) < 0)) {
                    StringBuffer strBuf = new StringBuffer();
                    strBuf.append("The value '");
                    strBuf.append(value);
                    strBuf.append("' is less than the minimum accepted value of '");
                    strBuf.append(minAllowedValue);
                    strBuf.append("'.");
                    throw new NumberFormatException(strBuf.toString());
                }
            }

        }
    }
}
