/*
 * Checks that an item's proposed value can be read as a boolean: a Boolean object passes, and any
 * other non-null value passes only if its text is one of six words, compared without regard to
 * case.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;

import java.util.List;

public class BooleanValidator extends AbstractItemValidator {

    /** {@inheritDoc} */
    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = new ValidationResult();

        Object value = item.getProposedNewValue();

        if (null == value) {
            theResult.setResult(false);
            theResult.setReason(getResourceManager().getString("validator.null_value"));
        } else if (value instanceof Boolean) {
            theResult.setResult(true);
        } else {
            // Non-Boolean values are judged by their toString text, so for example "YES" or "Off"
            // pass while "1" or "y" fail.
            String strVal = value.toString();

            if (strVal.equalsIgnoreCase("on") || strVal.equalsIgnoreCase("off")
                    || strVal.equalsIgnoreCase("yes") || strVal.equalsIgnoreCase("no")
                    || strVal.equalsIgnoreCase("true") || strVal.equalsIgnoreCase("false")) {
                theResult.setResult(true);
            } else {
                theResult.setResult(false);
                // The rejected text is passed as the format argument of the reason message.
                theResult.setReason(getResourceManager().getFormattedString("boolean_validator.invalid_boolean_value", new String[] {strVal}));
            }
        }

        return theResult;
    }
}
