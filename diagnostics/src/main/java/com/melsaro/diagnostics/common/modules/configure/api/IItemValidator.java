package com.melsaro.diagnostics.common.modules.configure.api;

import java.util.List;

/**
 * Checks a proposed value on its own, without looking at other items.
 */
public interface IItemValidator {

    /**
     * Validates the proposed new value for the specified <code>IConfigurationItem</code>.  The
     * value to validate can be retrieved from the item.
     * 
     * @param itemToValidate The <code>IConfigurationItem</code> to be validated.
     * @param validatorArgs Optional arguments defined for the validator in the configuration store.
     * @return A <code>ValidationResult</code> containing the result of the validation.
     */
    public ValidationResult validate(IConfigurationItem itemToValidate, List<String> validatorArgs);
    
}
