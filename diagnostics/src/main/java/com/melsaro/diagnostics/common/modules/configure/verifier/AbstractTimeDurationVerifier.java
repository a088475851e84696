package com.melsaro.diagnostics.common.modules.configure.verifier;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItemStore;
import com.melsaro.diagnostics.common.modules.configure.api.VerificationResult;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for verifiers that compare the time duration value of an item
 * against the time duration value of another item named by the first argument.
 */
public abstract class AbstractTimeDurationVerifier extends AbstractItemVerifier
{
    /**
     * Verifies that the value of the item and the value of the item named in
     * <i>arguments</i> are valid time durations, and then passes both values to
     * <tt>doRealVerification</tt>.
     */
    public VerificationResult verify(IConfigurationItem item, List<String> arguments, IConfigurationItemStore itemStore)
    {
        long thisValue;
        long otherValue;
        VerificationResult result;
        
        // default reason is that we don't know what to make of this...
        result = new VerificationResult(false, "UNKNOWN PROBLEM");
        
        // get compare value
        if (null != arguments && arguments.size() > 0)
        {
            String propName;
            String otherValueString;
            IConfigurationItem otherItem;
            Object newValue;
            
            // get the value of this item
            newValue = this.getVerificationValue(item);
            
            props.put(this.toString(),newValue.toString());
            thisValue = props.getTimeDurationProperty(this.toString(),-1);
            
            if (-1 == thisValue)
            {
                result.setReason(
                        getResourceManager().getFormattedString("TimeDurationVerifier.not_a_time_duration", //$NON-NLS-1$
                        new String[] { newValue.toString() }));
            }
            else
            {
                // get the value of the item under consideration
                propName = arguments.get(0);
                otherItem = itemStore.loadConfigurationItem(propName);
                Object otherNewValue = this.getVerificationValue(otherItem);
                otherValueString = (null == otherNewValue) ? null : otherNewValue.toString();
                
                if (null == otherValueString)
                {
                    result.setReason(
                            getResourceManager().getFormattedString("TimeDurationVerifier.not_a_time_duration", //$NON-NLS-1$
                            new String[] { null }));
                }
                else
                {
                    props.put(this.toString(),otherValueString);
                    otherValue = props.getTimeDurationProperty(this.toString(),-1);
                                    
                    if (-1 == otherValue)
                    {
                        result.setReason(
                                getResourceManager().getFormattedString("TimeDurationVerifier.not_a_time_duration", //$NON-NLS-1$
                                new String[] { otherValueString }));
                    }
                    else
                    {
                        List<String> otherArgs;
                        
                        otherArgs = new ArrayList<String>(arguments);
                        otherArgs.remove(0);

                        // get the actual verification
                        result = this.doRealVerification(thisValue,otherValue,otherArgs,item,otherItem);
                    }
                }
            }
        }
        else
        {
            result.setReason(getResourceManager().getString("TimeDurationVerifier.no_other_property")); //$NON-NLS-1$
        }
        
        return(result);
    }


    // Protected Implementation details:



    /**
     * Implementations must implement this method to perform the actual verification.
     *
     * @param thisValue The value of the item under consideration.
     * @param otherValue The value of the item to compare against.
     * @param arguments Any additional arguments specified.
     * @param thisItem The item under consideration.
     * @param otherItem The item being compared against.
     * @return The result of the verification.
     */
    protected abstract VerificationResult doRealVerification(long thisValue,
                                                             long otherValue,
                                                             List<String> arguments,
                                                             IConfigurationItem thisItem,
                                                             IConfigurationItem otherItem);


    // Private Implementation details:

    private static final PropertiesUtil props = new PropertiesUtil();
}
