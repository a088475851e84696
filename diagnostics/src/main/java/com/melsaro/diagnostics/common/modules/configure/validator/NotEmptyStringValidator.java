/*
 * Extends the not-null check by also rejecting values whose text is empty or only whitespace.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IItemValidator;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;

import java.util.List;

public class NotEmptyStringValidator extends NotNullValidator implements IItemValidator {

    /** {@inheritDoc} */
    @Override
    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = super.validate(item, arguments);

        // The parent always fails a null value, so value is non-null here; for example "   " trims
        // to length 0 and fails with the empty-value reason.
        if (theResult.getResult()) {
            Object value = item.getProposedNewValue();

            String stringValue = value.toString();

            if (0 == stringValue.trim().length()) {
                theResult.setResult(false);
                theResult.setReason(getResourceManager().getString("validator.empty_value"));
            }
        }

        return theResult;
    }
}
