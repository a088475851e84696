/*
 * Accepts an item's proposed value when its text is empty or resolves as a host name through
 * InetAddress.getByName. Null values and names that fail to resolve are rejected with a reason.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class HostNameValidator extends AbstractItemValidator {

    /** {@inheritDoc} */
    public ValidationResult validate(IConfigurationItem item, List<String> arguments) {
        ValidationResult theResult = new ValidationResult();

        Object value = item.getProposedNewValue();

        if (null == value) {
            theResult.setResult(false);
            theResult.setReason(getResourceManager().getString("validator.null_value"));
        } else {
            String hostName = value.toString();

            // An empty host name is accepted without resolving it
            if (hostName.length() == 0) {
                theResult.setResult(true);
            } else {
                try {
                    InetAddress.getByName(hostName);

                    theResult.setResult(true);
                } catch (UnknownHostException e) {
                    theResult.setResult(false);
                    theResult.setReason(getResourceManager().getFormattedString("host_name_validator.unable_to_resolve_host", new String[] {hostName}));
                }
            }
        }

        return theResult;
    }
}
