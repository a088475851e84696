/*
 * Accepts an item's proposed value only when its text exactly equals one of the argument strings;
 * otherwise it builds a reason that lists the allowed choices.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;

import java.util.List;

public class ChoiceValidator extends AbstractItemValidator {

    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = new ValidationResult();

        Object value = item.getProposedNewValue();

        if (null != value) {
            String strValue = value.toString();
            // Starts as a failure; only a match in the loop below turns it into a success.
            theResult.setResult(false);

            StringBuilder reason = new StringBuilder(getResourceManager().getString("choice_validator.invalid_choice_intro"));
            int numElems = arguments.size();

            for (int index = 0; index < numElems; index++) {
                String elemValue = arguments.get(index);

                // The match is case-sensitive, and a null argument never matches.
                if (strValue.equals(elemValue)) {
                    theResult.setResult(true);
                    theResult.setReason(null);

                    break;
                }

                // Every non-matching argument is appended, with a comma after each but the last,
                // so arguments [a, b, c] with value "x" give the intro text followed by "a, b, c".
                reason.append(elemValue);

                if (index < numElems - 1) {
                    reason.append(", ");
                }
            }

            if (false == theResult.getResult()) {
                theResult.setReason(reason.toString());
            }
        } else {
            theResult.setResult(false);
            theResult.setReason(getResourceManager().getString("validator.null_value"));
        }

        return theResult;
    }
}
