/*
 * Fails an item whose proposed value is null, giving the null-value reason. For any other value it
 * leaves the new ValidationResult as constructed and sets no reason.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;

import java.util.List;

public class NotNullValidator extends AbstractItemValidator {

    /** {@inheritDoc} */
    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = new ValidationResult();

        Object value = item.getProposedNewValue();

        if (null == value) {
            theResult.setResult(false);
            theResult.setReason(getResourceManager().getString("validator.null_value"));
        }

        return theResult;
    }
}
