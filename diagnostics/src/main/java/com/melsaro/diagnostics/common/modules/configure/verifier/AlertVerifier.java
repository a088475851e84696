package com.melsaro.diagnostics.common.modules.configure.verifier;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItemStore;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModuleStore;
import com.melsaro.diagnostics.common.modules.configure.api.VerificationResult;

import java.util.List;

/**
 * Verification for the alert module.
 */
public class AlertVerifier extends AbstractModuleVerifier
{
    /**
     * Verifies the following rules:
     * <p>
     * - either all of the SNMP configuration items are specified (at least proposed new value),
     * or none of the SNMP configuration items are specified;
     * </p>
     * <p>
     * - either all of the SMTP configuration items are specified (at least proposed new value),
     * or none of the SMTP configuration items are specified;
     * </p>
     *
     * @param module The module being verified; may not be <code>null</code>.
     * @param arguments Not used.
     * @param moduleStore Not used.
     * @param itemStore Unused.
     * @return The result of the verification.
     */
    public VerificationResult verify(IConfigurationModule module, List<String> arguments, IConfigurationModuleStore moduleStore, IConfigurationItemStore itemStore)
    {
        // The result starts as passing. The SMTP check runs only if the SNMP check passed, so at
        // most one reason is reported and an SNMP problem hides any SMTP problem. The module must
        // be non-null.
        VerificationResult result;
        IConfigurationItem[] items;

        result = new VerificationResult();
        result.setResult(true);

        items = module.getItems();

        // A module that lacks either SNMP item makes this throw IllegalStateException instead of
        // returning a failed result.
        this.verifySnmpConfiguration(items,result);

        if (result.getResult())
        {
            this.verifySmtpConfiguration(items,result);
        }

        return(result);
    }


    // Private Implementation details:


    /**
     * Verifies that none or all of the SNMP-related properties are specified.
     *
     * @param items The items in the module.
     * @param result To put the verification result in.
     */
    private void verifySnmpConfiguration(IConfigurationItem[] items,
                                         VerificationResult result)
    {
        IConfigurationItem serverItem;
        IConfigurationItem communityItem;

//TODO: the string literals in this method, and in the method below, should be defined in a constants file somewhere.
        serverItem = null;
        communityItem = null;

        // Every item key must be non-null because equals is called on it. If a key occurs more
        // than once, the last matching item is the one used.
        for (int index = 0, numItems = items.length; index < numItems; index++)
        {
            IConfigurationItem curItem;
            String key;

            curItem = items[index];
            key = curItem.getKey();

            if (key.equals("alerts.snmp_server")) //$NON-NLS-1$
            {
                serverItem = curItem;
            }
            else if (key.equals("alerts.snmp_community")) //$NON-NLS-1$
            {
                communityItem = curItem;
            }
        }

        // A missing item is treated as a broken module definition, not a user error, so it is
        // thrown rather than reported.
        if (serverItem == null)
        {
            throw new IllegalStateException("No configuration item for property alerts.snmp_server."); //$NON-NLS-1$
        }

        if (communityItem == null)
        {
            throw new IllegalStateException("No configuration item for property alerts.snmp_community."); //$NON-NLS-1$
        }

        {
            String server;
            String community;

            server = (String) serverItem.getProposedNewValue();
            community = (String) communityItem.getProposedNewValue();

            // When neither item is being changed, the check passes without looking at the existing
            // values, even if those are inconsistent.
            if (server == null && community == null)
            {
                // neither has a proposed new value, pass the test
                result.setResult(true);
                return;
            }

            // When only one side has a proposed value, it is paired with the other item's current
            // value. For example, a proposed server "h" with an existing empty community fails.
            if (server == null)
            {
                server = (String) serverItem.getValue();
            }

            if (community == null)
            {
                community = (String) communityItem.getValue();
            }

            {
                boolean serverSet;
                boolean communitySet;

                // A null value and an empty string both count as unset. Both values must be
                // Strings, or the casts above throw ClassCastException.
                serverSet = (server != null && server.length() > 0);
                communitySet = (community != null && community.length() > 0);

                // A server of "" with a community of "x" fails. Both empty passes, which lets both
                // be cleared together.
                if (serverSet != communitySet)
                {
                    // one of them is set, while the other isn't (including null values.
                    // this isn't allowed.
                    result.setResult(false);
                    result.setReason(getResourceManager().getString("AlertVerifier.snmp_config_invalid"));
                    return;
                }
            }
        }


        // Reached only when both values are set or both are unset.
        result.setResult(true);
    }


    /**
     * Verifies that none or all of the SMTP-related properties are specified.
     *
     * @param items The items in the module.
     * @param result To put the verification result in.
     */
    private void verifySmtpConfiguration(IConfigurationItem[] items,
                                         VerificationResult result)
    {
        // The same all-or-nothing rule as the SNMP check, applied to the server and from-address
        // pair, with the same exceptions for missing items.
        IConfigurationItem serverItem;
        IConfigurationItem fromAddressItem;

        serverItem = null;
        fromAddressItem = null;

        for (int index = 0, numItems = items.length; index < numItems; index++)
        {
            IConfigurationItem curItem;
            String key;

            curItem = items[index];
            key = curItem.getKey();

            if (key.equals("alerts.smtp_server")) //$NON-NLS-1$
            {
                serverItem = curItem;
            }
            else if (key.equals("alerts.smtp_from_address")) //$NON-NLS-1$
            {
                fromAddressItem = curItem;
            }
        }

        if (serverItem == null)
        {
            throw new IllegalStateException("No configuration item for property alerts.smtp_server."); //$NON-NLS-1$
        }

        if (fromAddressItem == null)
        {
            throw new IllegalStateException("No configuration item for property alerts.smtp_from_address."); //$NON-NLS-1$
        }

        {
            String server;
            String fromAddress;

            server = (String) serverItem.getProposedNewValue();
            fromAddress = (String) fromAddressItem.getProposedNewValue();

            if (server == null && fromAddress == null)
            {
                // neither has a proposed new value, pass the test
                result.setResult(true);
                return;
            }

            if (server == null)
            {
                server = (String) serverItem.getValue();
            }

            if (fromAddress == null)
            {
                fromAddress = (String) fromAddressItem.getValue();
            }

            {
                boolean serverSet;
                boolean fromAddressSet;

                serverSet = (server != null && server.length() > 0);
                fromAddressSet = (fromAddress != null && fromAddress.length() > 0);

                if (serverSet != fromAddressSet)
                {
                    // one of them is set, while the other isn't (including null values.
                    // this isn't allowed.
                    result.setResult(false);
                    result.setReason(getResourceManager().getString("AlertVerifier.smtp_config_invalid"));
                    return;
                }
            }
        }


        result.setResult(true);
    }


}
