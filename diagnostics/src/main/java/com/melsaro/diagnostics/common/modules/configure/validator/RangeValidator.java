/*
 * Checks that an item's proposed value is an integer within an inclusive range whose bounds come
 * from the first two arguments. It first runs the integer check it extends and adds the range
 * checks only when that check passes.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IItemValidator;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;

import java.util.List;

public class RangeValidator extends IntegerValidator implements IItemValidator {

    /** {@inheritDoc} */
    @Override
    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = super.validate(item, arguments);

        if (theResult.getResult()) {
            // A null list or fewer than two arguments fails with its own reason; arguments beyond
            // the second are ignored.
            if ((null == arguments) || (arguments.size() < 2)) {
                theResult.setResult(false);
                theResult.setReason(getResourceManager().getString("range_validator.not_enough_args"));
            } else {
                Object value = item.getProposedNewValue();

                String strVal = value.toString();

                try {
                    // The value is parsed again because the parent reports only success or
                    // failure; that success came from the same parse or from an Integer value,
                    // whose text also parses.
                    int theValue = Integer.parseInt(strVal);

                    try {
                        int lowerBoundry = Integer.parseInt(arguments.get(0));
                        int upperBoundry = Integer.parseInt(arguments.get(1));

                        // Both ends are inclusive: with arguments ["1", "10"], values 1 and 10
                        // pass while 0 and 11 fail. A lower bound above the upper bound makes
                        // every value fail.
                        boolean isValid = ((theValue >= lowerBoundry) && (theValue <= upperBoundry));

                        if (!isValid) {
                            theResult.setResult(false);
                            theResult.setReason(getResourceManager().getFormattedString(
                                                    "range_validator.not_in_range",
                                                    new String[] {Integer.toString(lowerBoundry), Integer.toString(upperBoundry)}));
                        }
                    } catch (NumberFormatException e) {
                        // A bound that is not an int makes the range itself invalid, and this is
                        // reported separately from a bad value.
                        theResult.setResult(false);
                        theResult.setReason(getResourceManager().getString("range_validator.invalid_range"));
                    }
                } catch (NumberFormatException nfe) {
                    theResult.setResult(false);
                    theResult.setReason(getResourceManager().getFormattedString("integer_validator.invalid_integer_value", new String[] {value.toString()}));
                }
            }
        }

        return theResult;
    }
}
