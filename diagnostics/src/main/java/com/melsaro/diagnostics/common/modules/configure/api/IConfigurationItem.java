package com.melsaro.diagnostics.common.modules.configure.api;

import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

public interface IConfigurationItem {

	/** 
	 * Property key suffixes for the settings of a configuration item
	 */
	final String DEFAULT_VALUE_PROPERTY = ".default_value";
	final String EXPERT_LEVEL_PROPERTY = ".expert_level";
	final String SHORT_DESCRIPTION_PROPERTY = ".short_description";
	final String PRIMARY_REFERENCE_PROPERTY = ".primary_reference";
	final String REFERENCES_PROPERTY = ".references";
	final String DESCRIPTION_PROPERTY = ".description";
	final String TYPE = ".type";
	final String REQUIRES_RESTART = ".requires_restart";
	
	final String VERIFIER_CLASS = ".verifier";
	final String VERIFIER_ARGS = ".verifier_args";
	final String VERIFIER_DESCRIPTION = ".verifier_description";
	final String VALIDATOR_CLASS = ".validator";
	final String VALIDATOR_ARGS = ".validator_args";
	final String CAN_DISABLE = ".can_disable";
	/**
	 * Unlike the others, these suffix names carry no _PROPERTY ending, though they are used the
	 * same way.
	 */
	final String DO_VERIFY=".verify";

	/**
	 * Sets the live value directly, without going through the proposed-value steps.
	 */
	void setValue( Object value ) throws ConfigurationException;

	Object getValue();

	Object getDefaultValue();

	/**
	 * Store the supplied newValue in a 'proposed value' location.
	 * This value can be validated and verified and then either 'commited' back to 'value' or
	 * discarded.
	 */
	void setProposedNewValue( Object newValue );

	/**
	 * Get the proposed new value
	 */
	Object getProposedNewValue();

	/**
	 * Get rid of the proposed new value
	 */
	void abortProposedNewValue();

	/**
	 * Set value now set to proposedValue and discard proposedValue
	 */
	void commitProposedNewValue() throws ConfigurationException;

	void resetToDefaultValue() throws ConfigurationException;

	/**
	 * Run the validation predicates on the current value
	 */
	ValidationResult validate();

	/**
	 * Checks the current value against its surroundings using the configured verifier. Compare
	 * with validate, which runs only the item's own predicates.
	 */
	VerificationResult verify();

	/**
	 * Combines the outcomes of validate and verify into one Result.
	 */
	Result validateAndVerify();

	/**
	 * Verify the current value at commit time and discard the value if it fails, otherwise commit it.
	 */
	Result validateVerifyAndCommit() throws ConfigurationException;


	/**
	 * Tells whether disable() may be called for this item.
	 */
	boolean canDisable();

	void disable() throws ConfigurationException;

	IResourceManager getResourceManager();
	void setResourceManager(IResourceManager resourceManager);
	
	String getKey();
	String getDescription();
	String getShortDescription();
	String getVerifierDescription();
	int getExpertLevel();
	IReference getPrimaryReference();
	boolean getRequiresRestart();
}
