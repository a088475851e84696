package com.melsaro.diagnostics.common.modules.configure.base;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItemStore;
import com.melsaro.diagnostics.common.modules.configure.api.IItemValidator;
import com.melsaro.diagnostics.common.modules.configure.api.IItemVerifier;
import com.melsaro.diagnostics.common.modules.configure.api.IReference;
import com.melsaro.diagnostics.common.modules.configure.api.Result;
import com.melsaro.diagnostics.common.modules.configure.api.ValidationResult;
import com.melsaro.diagnostics.common.modules.configure.api.VerificationResult;
import com.melsaro.diagnostics.common.util.ReflectionHelper;
import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An item is a named value spread over several references; writes go to all of them, reads come
 * from the primary one.
 */
class ConfigurationItem implements IConfigurationItem {

    private IResourceManager resourceManager;

    private IConfigurationItemStore itemStore;

    // The key used to refer to this item in the configuration item store.
    private String itemKey;

    // The description of this item.
    private String description;

    // The short description of this item.
    private String shortDescription;

    // The default value for this item.
    private Object defaultValue;

    // The references that compose this item.
    private HashMap<String, IReference> references;

    // The name of the primary reference.  The value of the primary reference
    // is considered the current value of this item for display purposes.
    private String primaryReferenceKey;

    // The item level validator.
    private IItemValidator validator;

    // The arguments for the item level validator.
    private List<String> validatorArgs;

    // The item level verifier description.
    private String verifierDescription;

    // The item level verifier.
    private IItemVerifier verifier;

    // The arguments for the item level verifier.
    private List<String> verifierArgs;

    // Indicates whether or not the underlying references can be disabled.
    // If this flag is true, the user will be allowed to disable this item
    // (i.e. all it's references). A flag of false indicates that the underlying
    // items cannot be disabled and thus the user should not be allowed
    // to disable them.
    private boolean canDisable;

    // Indicates whether or not this item requires the agent to be
    // restarted for item changes to take effect.  If the flag is
    // false, this item does not require a restart.  If the flag is
    // true, items do require a restart.
    private boolean requiresRestart;

    // For collection of tools that provide some type of configuration on top of this, the simple tool may
    // just want to display expert_level=0. This allows different subsets of the properties to be seen in
    // different tools built on top of this.
    private int expertLevel;

    // Value proposed to be associated with this item, type is determined by the value it is being compared against.
    private Object proposedNewValue;

    /**
     * Everything is read from the store once, here. Store changes made later are not seen by this
     * instance.
     */
    public ConfigurationItem(IConfigurationItemStore store, String key) {

        itemStore = store;
        itemKey = key;

        // Create the item name and item description
        description = getItemStore().getResolvedProperty(getKey() + ".description", null);
        shortDescription = getItemStore().getResolvedProperty(getKey() + ".short_description", null);
        defaultValue = getItemStore().getResolvedProperty(getKey() + ".default_value", null);
        expertLevel = getItemStore().getProperty(getKey() + ".expert_level", 0);

        // Extract the references from the store (as a String) and convert them
        // to an object.
        String referencesProperty = getItemStore()
            .getResolvedProperty(getKey() + ".references", null);
        references = new HashMap<String, IReference>();
        if (referencesProperty != null) {
            // References that cannot be resolved or created are left out, so the map may be empty.
            references.putAll(getReferences(referencesProperty));
        } else {
            LoggerManager
                .warning(ReflectionHelper.getPackageName(this.getClass()), "Unable to locate any references for "
                                                                           + getKey());
        }

        // Set the name of the primary reference.  This will get resolved to a
        // reference at the time it is used.
        primaryReferenceKey = getItemStore().getResolvedProperty(getKey() + ".primary_reference",
                                                                 null);

        // Create the validator.  This may be null.
        createValidator();

        // Create the verifier.  This may be null.
        createVerifier();

        // Set the canDisable flag.
        canDisable = getItemStore()
            .getResolvedProperty(getKey() + ".can_disable", false);

        // Set the requiresRestart flag.  If this flag is not defined, the default is true,
        // meaning all configuration items require a restart to take effect.
        requiresRestart = getItemStore()
            .getResolvedProperty(getKey() + ".requires_restart", true);

        // Starts with no pending value; commitProposedNewValue does nothing until one is set.
        proposedNewValue = null;
    }

    /**
     * Writes the value to each reference in map order. If one fails, those already written are
     * restored to the value read before the loop.
     */
    public void setValue(Object value) throws ConfigurationException {
        // Set the value in all references.
        Iterator<IReference> referenceIterator = references.values().iterator();
        ArrayList<IReference> alreadySet = new ArrayList<IReference>();
        // Taken before any write, so a rollback restores the prior primary value rather than a
        // partly written one.
        Object originalValue = getValue();

        while (referenceIterator.hasNext()) {

            IReference reference = referenceIterator.next();
            try {
                reference.setValue(value);
                alreadySet.add(reference);
            } catch (ConfigurationException ce) {

                // Unable to set the value of this reference, let's restore those references
                // that have been set.
                Iterator alreadySetIterator = alreadySet.iterator();
                if (alreadySetIterator.hasNext()) {
                    while (alreadySetIterator.hasNext()) {
                        IReference ref = (IReference)alreadySetIterator.next();
                        try {
                            ref.setValue(originalValue);
                        } catch (ConfigurationException e) {
                            LoggerManager.warning(ReflectionHelper.getPackageName(getClass())
                                                  , "unable to reset value!", e);
                        }
                    }
                }

                // Thrown after the rollback, so the remaining references are never tried.
                throw new ConfigurationException("Unable to set all references");
            }
        }
    }

    public void resetToDefaultValue() throws ConfigurationException {

        Object defaultValue = getDefaultValue();
        setValue(defaultValue);
    }

    // Returns the default value defined for this item in the configuration store.
    public Object getDefaultValue() {
        return defaultValue;
    }

    // This returns the value of the primary reference.  If there is no primary
    // reference, the default value is returned; if its value cannot be read,
    // null is returned.
    public Object getValue() {

        // Looked up on every read; if the key is null or not among the references, the default
        // value is used.
        IReference primaryReference = references.get(primaryReferenceKey);
        Object returnValue = null;

        if (primaryReference != null) {
            try {
                returnValue = primaryReference.getValue();
            } catch (ConfigurationException ce) {
                LoggerManager.severe(ReflectionHelper.getPackageName(this.getClass())
                    , "Unable to obtain current value for " + getShortDescription(), ce);
            }
        } else {
            LoggerManager.severe(ReflectionHelper.getPackageName(this.getClass()),
                                 "Unable to locate primary reference for " + getShortDescription()
                                     + ". Primary reference key is '" + primaryReferenceKey + "'.");
            returnValue = defaultValue;
        }

        return returnValue;
    }

    public void setProposedNewValue(Object newValue) {
        this.proposedNewValue = newValue;
    }

    public Object getProposedNewValue() {
        return proposedNewValue;
    }

    /**
     * A null proposal means there is nothing to commit, so null can never be written through this
     * path.
     */
    public void commitProposedNewValue() throws ConfigurationException {
        if (null != this.getProposedNewValue()) {
            setValue(this.getProposedNewValue());
            setProposedNewValue(null);
        }
    }

    public void abortProposedNewValue() {
        setProposedNewValue(null);
    }

    public String getKey() {
        return itemKey;
    }

    public IReference getPrimaryReference() {
        return references.get(primaryReferenceKey);
    }

    public IResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * A localized description, when found, replaces the stored description for later calls too.
     */
    public String getDescription() {
        // See if we have a localized description we can use.
        String localizedDescription = null;
        if (resourceManager != null) {
            localizedDescription = resourceManager.getString(getKey() + ".description");
        }

        if (localizedDescription != null) {
            description = localizedDescription;
        }
        return description;
    }

    /**
     * Get the expert level of this configuration item for controlling which may be
     * visible in a particular tool implementation.
     * @return The expert level, 0 by default, 100 is more expert than 0.
     */
    public int getExpertLevel() {
        return expertLevel;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getVerifierDescription() {
        return verifierDescription;
    }

    public boolean canDisable() {
        return canDisable;
    }

    /**
     * Errors from single references are ignored, so disabling is best effort and the remaining
     * references are still tried.
     */
    public void disable() {
        if (canDisable) {
            // Disable the underlying references.
            Iterator<IReference> referenceIterator = references.values().iterator();
            while (referenceIterator.hasNext()) {
                IReference reference = referenceIterator.next();
                try {
                    reference.disable();
                } catch (ConfigurationException ce) {
                }
            }
        }
    }

    public boolean getRequiresRestart() {
        return requiresRestart;
    }

    /**
     * With no validator or no proposal the result comes from the no-argument constructor, which is
     * a success.
     */
    public ValidationResult validate() {

        ValidationResult result;

        if (null != validator && null != getProposedNewValue()) {
            result = validator.validate(this, validatorArgs);
        } else {
            result = new ValidationResult();
        }

        return result;
    }

    public VerificationResult verify() {

        VerificationResult result;

        if (null == verifier) {
            result = new VerificationResult(true, "");
        } else {
            result = verifier.verify(this, verifierArgs, this.getItemStore());
        }

        return result;
    }

    /**
     * Verification runs only when validation passed, so a validation failure is returned as it is.
     */
    public Result validateAndVerify() {
        Result result = this.validate();

        if (result.getResult()) {
            result = this.verify();
        }

        return result;
    }

    /**
     * A commit can still throw ConfigurationException after a successful result has been computed.
     */
    public Result validateVerifyAndCommit() throws ConfigurationException {

        Result result = this.validateAndVerify();

        if (result.getResult()) {
            this.commitProposedNewValue();
        }

        return result;
    }

    /**
     * Converts the string representation of a list of references into an object
     * representation.
     */
    private HashMap<String, IReference> getReferences(String referencesProperty) {

        HashMap<String, IReference> references = new HashMap<String, IReference>();
        // Keys are split on commas only; surrounding spaces stay part of the key.
        StringTokenizer st = new StringTokenizer(referencesProperty, ",");

        while (st.hasMoreTokens()) {
            String referenceKey = st.nextToken();

            // Extract the full reference value.  This contains the class name for 
            // the reference object, as well as initialization arguments for the 
            // reference instance.
            String referenceValue = getItemStore().getResolvedProperty(referenceKey, null);

            if (referenceValue != null) {

                // Create an instance of the reference.
                IReference reference = createReference(referenceValue);
                if (reference != null) {
                    references.put(referenceKey, reference);
                }
            }
        }

        return references;
    }

    /**
     * Format: class name, then comma-separated arguments passed to a public String[] constructor.
     */
    private IReference createReference(String referenceValue) {

        StringTokenizer st = new StringTokenizer(referenceValue, ",");

        // The first token is the name of the class for the reference
        String referenceClassName = null;
        Class referenceClass = null;
        // With an empty value referenceClass stays null; the resulting NullPointerException is
        // caught below and logged.
        if (st.hasMoreTokens()) {

            referenceClassName = st.nextToken();
            try {
                referenceClass = Class.forName(referenceClassName);
            } catch (ClassNotFoundException cnfe) {
                LoggerManager.severe(ReflectionHelper.getPackageName(this.getClass()),
                                     "Unable to create reference from class "
                                            + referenceClassName, cnfe);
                return null;
            }
        }

        // The remaining arguments for the constructor.
        ArrayList<String> args = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            args.add(st.nextToken());
        }
        String[] argStrings = args.toArray(new String[args.size()]);

        try {

            Constructor constructor = referenceClass.getConstructor(argStrings.getClass());
            // The array is wrapped in Object[] so it is passed as one argument and not spread as
            // varargs.
            return (IReference)constructor.newInstance(new Object[] {argStrings});
        } catch (Exception e) {
            LoggerManager.warning(ReflectionHelper.getPackageName(this.getClass()),
                                  "Unable to create reference. Class name '" + referenceClassName
                                      + "'.", e);
        }
        return null;
    }

    /**
     * The validator needs a public no-argument constructor. validatorArgs stays null when no
     * arguments are configured.
     */
    private void createValidator() {

        String validatorName = getItemStore()
            .getResolvedProperty(getKey() + ".validator", null);

        if ((null == validatorName) || (0 == validatorName.trim().length())) {
            validator = null;
        } else {
            try {
                Class<?> validatorClass = Class.forName(validatorName);
                Constructor<?> validatorConstructor = validatorClass
                    .getConstructor((Class[])null);
                validator = (IItemValidator)validatorConstructor.newInstance((Object[])null);

                String validatorStringArgs = getItemStore()
                    .getResolvedProperty(getKey() + ".validator_args", null);

                if (null != validatorStringArgs) {
                    validatorArgs = new ArrayList<String>();
                    StringTokenizer parser = new StringTokenizer(validatorStringArgs, ",");
                    while (parser.hasMoreTokens()) {
                        validatorArgs.add(parser.nextToken());
                    }
                }
            } catch (Exception e) {
                LoggerManager.severe(ReflectionHelper.getPackageName(this.getClass()),
                                     "Unable to create validator from class name '"
                                         + validatorName + "'.", e);
            }
        }
    }

    /**
     * Unlike validatorArgs, verifierArgs is an empty list rather than null when no arguments are
     * configured, as long as the verifier was created.
     */
    private void createVerifier() {

        verifierDescription = getItemStore().getResolvedProperty(
            getKey() + ".verifier_description", null);

        String verifierName = getItemStore()
            .getResolvedProperty(getKey() + ".verifier", null);

        if ((null == verifierName) || (0 == verifierName.trim().length())) {
            verifier = null;
        } else {
            try {
                Class<?> verifierClass = Class.forName(verifierName);
                Constructor<?> verifierConstructor = verifierClass.getConstructor((Class[])null);
                verifier = (IItemVerifier)verifierConstructor.newInstance((Object[])null);

                verifierArgs = new ArrayList<String>();
                String verifierStringArgs = getItemStore().getResolvedProperty(
                    getKey() + ".verifier_args", null);
                if (null != verifierStringArgs) {
                    StringTokenizer parser = new StringTokenizer(verifierStringArgs, ",");
                    while (parser.hasMoreTokens()) {
                        verifierArgs.add(parser.nextToken());
                    }
                }
            } catch (Exception e) {
                LoggerManager.severe(ReflectionHelper.getPackageName(this.getClass()),
                                     "Unable to create verifier from class name " + verifierName
                                         + ".", e);
            }
        }
    }

    private IConfigurationItemStore getItemStore() {
        return itemStore;
    }

}
