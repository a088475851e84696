package com.melsaro.diagnostics.common.modules.configure.api;

import java.util.List;

/**
 * Unlike validation, verification may look at other items in the store to detect conflicts.
 */
public interface IItemVerifier {

    /**
     * Verifies that the proposed new value for the specified <code>IConfigurationItem</code> is valid
     * and does not interfere with any other <code>IConfigurationItem</code> objects.
     * 
     * @param itemToVerify The <code>IConfigurationItem</code> to be verified.
     * @param verifierArgs Optional arguments using during verification of the <code>IConfigurationItem</code>
     *                     as defined in the configuration item store.
     * @param itemStore A reference to the <code>IConfigurationItemStore</code> which contains
     *                  all <code>IConfigurationItem</code> definitions for this configuration.
     * @return A <code>VerificationResult</code> that contains the result of the verification.
     */
    public VerificationResult verify(IConfigurationItem itemToVerify, List<String> verifierArgs,
                                     IConfigurationItemStore itemStore);
    
}
