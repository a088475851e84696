package com.melsaro.diagnostics.common.modules.configure.api;

import java.util.List;

/**
 * Checks a whole module against both the module store and the item store.
 */
public interface IModuleVerifier {

    /**
     * Verifies the specified <code>IConfigurationModule</code>.
     * 
     * @param moduleToVerify The <code>IConfigurationModule</code> object to be verified.
     * @param verifierArgs Optional arguments used in the verification.  These are defined for
     *                     the module in the configuration module store.
     * @param moduleStore A reference to the <code>IConfigurationModuleStore</code> that contains
     *                    all <code>IConfigurationModule</code> definitions for this configuration.
     * @param itemStore A reference to the <code>IConfigurationItemStore</code> that contains all
     *                  <code>IConfigurationItem</code> definitions for this configuration.
     * @return A <code>VerificationResult</code> containing the result of the verification.
     */
    public VerificationResult verify(IConfigurationModule moduleToVerify, List<String> verifierArgs,
                                     IConfigurationModuleStore moduleStore, IConfigurationItemStore itemStore);
    
}
