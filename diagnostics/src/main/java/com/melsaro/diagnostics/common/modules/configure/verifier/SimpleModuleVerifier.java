package com.melsaro.diagnostics.common.modules.configure.verifier;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItemStore;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModuleStore;
import com.melsaro.diagnostics.common.modules.configure.api.VerificationResult;

import java.util.List;

/**
 * An <tt>IModuleVerfier</tt> that verifies that all of the items in the module
 * report verification success.
 */
public class SimpleModuleVerifier extends AbstractModuleVerifier
{
    /**
     * Verifies that all of the items in the module report verification success.
     * 
     * @param module The module being verified.
     * @param arguments Not used.
     * @param moduleStore Not used.
     * @param itemStore Not used.
     * @return The result of the verification of all of the items in the module.
     */
    public VerificationResult verify(IConfigurationModule module, List<String> arguments, IConfigurationModuleStore moduleStore, IConfigurationItemStore itemStore)
    {
        // Every item is verified even after one fails, so a reason is added for each failing item
        // and not only the first.
        VerificationResult result;
        IConfigurationItem[] items;
        
        // A module with no items passes with an empty reason.
        result = new VerificationResult(true,"");
        
        items = module.getItems();
        
        for (IConfigurationItem curItem : items)
        {
            VerificationResult itemResult;
            
            itemResult = curItem.verify();
            
            if (!itemResult.getResult())
            {
                // Each item's own reason is wrapped with that item's short description, so the
                // user can see which item failed.
                result.addAnotherReason(
                        getResourceManager().getFormattedString("SimpleModuleVerifier.item_interdependencies_not_satisfied", //$NON-NLS-1$ 
                        new String[] { curItem.getShortDescription(),itemResult.getReason() }));
                
                result.setResult(false);
            }
        }
        
        return(result);
    }
}
