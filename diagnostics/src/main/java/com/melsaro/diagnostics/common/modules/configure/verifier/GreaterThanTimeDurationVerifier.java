package com.melsaro.diagnostics.common.modules.configure.verifier;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.VerificationResult;

import java.util.List;

/**
 * Verifies that an item specifying a time duration is greater than another
 * item that is also specifying a time duration.
 * <p>
 * The syntax is:
 * <blockquote>
 * <i>verifier="GreaterThanTimeDurationVerifier:&lt;a key&gt;"</i>
 * </blockquote>
 * OR
 * <blockquote>
 * <i>verifier="GreaterThanTimeDurationVerifier:&lt;a key including variable
 * substitutions&gt;"</i>
 * </blockquote>
 * </p>
 */
public class GreaterThanTimeDurationVerifier extends AbstractTimeDurationVerifier
{
        
    /**
     * Verify that the item is numeric and greater than the item specified in the
     * parameter.
     *
     * @param thisValue The value of the item under consideration.
     * @param otherValue The value of the item to compare against.
     * @param arguments Any additional arguments specified.
     * @param thisItem The item under consideration.
     * @param otherItem The item being compared against.
     * @return The result of the verification.
     */
    protected VerificationResult doRealVerification(long thisValue,
                                                    long otherValue,
                                                    List<String> arguments,
                                                    IConfigurationItem thisItem,
                                                    IConfigurationItem otherItem)
    {
        // The comparison is strictly greater, so equal durations fail: 31 against 30 passes, 30
        // against 30 fails. The message arguments go in the order this value, the other item's
        // short description, the other value, and the resource string's placeholders rely on that
        // order.
        VerificationResult result;
         
        if (thisValue > otherValue)
        {
            // On success the reason is an empty string, not null.
            result = new VerificationResult(true, "");
        }
        else
        {
            result = new VerificationResult(false, 
                    getResourceManager().getFormattedString("GreaterThanTimeDurationVerifier.not_greater_than", //$NON-NLS-1$
                    new String[] { Long.toString(thisValue),otherItem.getShortDescription(),Long.toString(otherValue) }));
        }
        
        return(result);
    }
}
