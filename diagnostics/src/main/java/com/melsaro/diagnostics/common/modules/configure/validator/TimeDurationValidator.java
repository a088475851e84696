/*
 * Accepts an item's proposed value when it is a String that PropertiesUtil reads as a time
 * duration. Non-String values, null included, fail with the null-value reason.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.List;

public class TimeDurationValidator extends AbstractItemValidator {

    /**
     * Each validator has one PropertiesUtil instance; every call overwrites its "value" entry
     * before reading it back.
     */
    private PropertiesUtil props = new PropertiesUtil();

    /** {@inheritDoc} */
    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = new ValidationResult();

        Object value = item.getProposedNewValue();

        if (value instanceof String) {
            props.put("value", (String) value);

            // -1 is passed as the default and then treated as failure, so any text the util maps
            // to -1 fails.
            long duration = props.getTimeDurationProperty("value", -1L);

            if (-1L == duration) {
                theResult.setResult(false);
                theResult.setReason(getResourceManager().getFormattedString("time_validator.invalid_time_duration", new String[] {(String) value}));
            }
        } else {
            theResult.setResult(false);
            theResult.setReason(getResourceManager().getString("validator.null_value"));
        }

        return theResult;
    }
}
