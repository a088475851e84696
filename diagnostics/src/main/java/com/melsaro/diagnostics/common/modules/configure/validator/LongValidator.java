/*
 * Accepts an item's proposed value when it is a Long or when its text parses as a Java long. Null
 * values and text that does not parse fail with a reason that includes the text.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;

import java.util.List;

public class LongValidator extends AbstractItemValidator {

    /** {@inheritDoc} */
    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = new ValidationResult();

        Object value = item.getProposedNewValue();

        if (null == value) {
            theResult.setResult(false);
            theResult.setReason(getResourceManager().getString("validator.null_value"));
        } else if (value instanceof Long) {
            theResult.setResult(true);
        } else {
            String strVal = value.toString();

            try {
                // An Integer value is not a Long, so it is checked by its text: 5 passes via "5",
                // while "9223372036854775808" overflows and fails.
                Long.parseLong(strVal);

                theResult.setResult(true);
            } catch (NumberFormatException notALong) {
                theResult.setResult(false);
                theResult.setReason(getResourceManager().getFormattedString("long_validator.invalid_long_value", new String[] {strVal}));
            }
        }

        return theResult;
    }
}
