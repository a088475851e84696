/*
 * Accepts an item's proposed value when it is an Integer or when its text parses as a Java int.
 * Null values and text that does not parse are rejected with a reason naming the text.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;

import java.util.List;

public class IntegerValidator extends AbstractItemValidator {

    /** {@inheritDoc} */
    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = new ValidationResult();

        Object value = item.getProposedNewValue();

        if (null == value) {
            theResult.setResult(false);
            theResult.setReason(getResourceManager().getString("validator.null_value"));
        } else if (value instanceof Integer) {
            theResult.setResult(true);
        } else {
            String strVal = value.toString();

            try {
                // Parsing checks both form and range, so for example "42" and "-7" pass, while
                // "4.2", " 42" and "2147483648" throw and fail.
                Integer.parseInt(strVal);

                theResult.setResult(true);
            } catch (NumberFormatException notAnInteger) {
                theResult.setResult(false);
                theResult.setReason(getResourceManager().getFormattedString("integer_validator.invalid_integer_value", new String[] {strVal}));
            }
        }

        return theResult;
    }
}
