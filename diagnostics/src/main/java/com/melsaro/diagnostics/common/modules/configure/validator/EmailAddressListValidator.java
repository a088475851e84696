/*
 * Accepts an item's proposed value when JavaMailHelper.isValidAddressList judges its text a valid
 * address list. Null values and invalid lists are rejected with a reason message.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;
import com.melsaro.diagnostics.common.util.JavaMailHelper;

import java.util.List;

/**
 * Validator for an email address list.
 */
public class EmailAddressListValidator extends AbstractItemValidator {

    /** {@inheritDoc} */
    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = new ValidationResult();

        Object value = item.getProposedNewValue();

        if (null == value) {
            theResult.setResult(false);
            theResult.setReason(getResourceManager().getString("validator.null_value"));
        } else {
            String addressList = value.toString();

            // The whole text is checked in one call; the outcome is stored as is, and a reason is
            // added only on failure.
            boolean valid = JavaMailHelper.isValidAddressList(addressList);

            theResult.setResult(valid);

            if (!valid) {
                theResult.setReason(getResourceManager().getString("email_address_list_validator.invalid_email_list"));
            }
        }


        return theResult;
    }
}
