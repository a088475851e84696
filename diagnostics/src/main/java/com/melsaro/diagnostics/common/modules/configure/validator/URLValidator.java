/*
 * Accepts an item's proposed value when its non-empty text forms a java.net.URL. A null or empty
 * value passes only when the arguments are exactly "empty-okay"; otherwise it fails with the
 * empty-value reason.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class URLValidator extends AbstractItemValidator {

    /** {@inheritDoc} */
    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = new ValidationResult();

        Object value = item.getProposedNewValue();

        if (value != null) {
            String strVal = value.toString();

            if (!StringHelper.isEmpty(strVal)) {
                try {
                    new URL(strVal);

                    theResult.setResult(true);

                    return theResult;
                } catch (MalformedURLException mue) {
                    theResult.setResult(false);
                    theResult.setReason(getResourceManager().getFormattedString("url_validator.invalid_url_value", new String[] {strVal}));

                    return theResult;
                }
            }
        }

        // A missing or empty value is accepted only when the single argument is "empty-okay"
        boolean emptyOkay = ((arguments.size() == 1) && (arguments.get(0).equals("empty-okay")));

        if (emptyOkay) {
            theResult.setResult(true);

            return theResult;
        }

        // Reached for a null value, or for text that StringHelper.isEmpty reports as empty, when
        // the arguments are not exactly ["empty-okay"].
        theResult.setResult(false);
        theResult.setReason(getResourceManager().getString("validator.empty_value"));
        return theResult;
    }
}
