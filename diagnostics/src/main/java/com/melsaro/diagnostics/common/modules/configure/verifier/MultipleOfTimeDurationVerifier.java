package com.melsaro.diagnostics.common.modules.configure.verifier;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.VerificationResult;

import java.util.List;

/**
 * Implementation of a verifier that verifies this time duration string property
 * is an exact multiple of another time duration string property.
 * <p>
 * The syntax is:
 * <blockquote> <i>verifier="MultipleOfTimeDurationVerifier:
 * &lt;other time duration property&gt;[:&lt;multiple&gt;]" </i>
 * </blockquote>
 *
 * ...where the multiple is optional, and defaults to 2.
 */
public class MultipleOfTimeDurationVerifier extends
    AbstractTimeDurationVerifier
{
    /**
     * Verifies that the item is an exact multiple of another time duration string
     * property.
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
        // Only the first argument is read as the multiplier and any further arguments are ignored.
        // A non-integer argument silently keeps the default of 2.
        int multiplier;
        VerificationResult result;
        
        // default multiplier is 2
        multiplier = 2;
        
        if (arguments.size() > 0)
        {
            try
            {
                multiplier = Integer.parseInt(arguments.get(0));
            }
            catch (NumberFormatException NotANumber)
            {
                // keep the default multiplier
            }
        }
        
        // The zero tests come first so that the % and / below never divide by zero. A zero value
        // here fails, even though 0 is divisible by anything.
        if (0 == thisValue || 0 == otherValue || 0 != (thisValue % otherValue))
        {
            // not an even multiple (or 0, in which case can't possibly be an even multiple
            result = new VerificationResult(false, this.createErrorMessage(thisItem,otherItem));
        }
        else
        {
            // is an exact multiple, or greater...need to check if greater
            long quotient;

            // For example, 90 against 30 has remainder 0 and quotient 3, which is at least 2, so
            // it passes. 30 against 30 gives quotient 1 and fails under the default. 45 against 30
            // leaves remainder 15 and fails above.
            quotient = (thisValue / otherValue);

            if (quotient >= multiplier)
            {
                // high enough multiplier
                result = new VerificationResult(true, "");
            }
            else
            {
                // not a high enough multiplier
                result = new VerificationResult(false, this.createErrorMessage(thisItem,otherItem));
            }
        }

        return(result);
    }


    // Private Implementation Details:


    /**
     * Creates a formatted error message for this verifier.
     *
     * @param thisItem The item under consideration.
     * @param otherItem The item being compared against.
     * @return The formatted error message.
     */
    private String createErrorMessage(IConfigurationItem thisItem,
                                      IConfigurationItem otherItem)
    {
        String thisVerificationValue;
        String otherVerificationValue;

        // The message shows the raw configured values (proposed, else existing) rather than the
        // parsed longs. Each item therefore needs a non-null proposed or existing value, or
        // toString throws NullPointerException.
        thisVerificationValue = this.getVerificationValue(thisItem).toString();
        otherVerificationValue = this.getVerificationValue(otherItem).toString();

        return(
            getResourceManager().getFormattedString("MultipleOfVerifier.not_multiple_of", //$NON-NLS-1$
            new String[] { thisVerificationValue,otherItem.getShortDescription(),otherVerificationValue }));
    }

}
