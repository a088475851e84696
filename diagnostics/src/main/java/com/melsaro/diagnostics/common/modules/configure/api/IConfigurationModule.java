/*
 * Describes a group of configuration items and nested sub-modules, with descriptive text, an
 * expert level, a resource manager and a verification step. The constants are property key
 * suffixes naming where each of these settings is read from.
 */
package com.melsaro.diagnostics.common.modules.configure.api;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

public interface IConfigurationModule {

	final String DESCRIPTION = ".description";
	final String VERIFIER_CLASS = ".verifier";
	final String VERIFIER_ARGS = ".verifier_args";
	final String VERIFIER_DESCRIPTION = ".verifier_description";
	final String SHORT_DESCRIPTION = ".short_description";
	final String SUB_MODULES = ".sub_modules";
	final String ITEMS = ".items";
	final String EXPERT_LEVEL = ".expert_level";

	IResourceManager getResourceManager();
	void setResourceManager(IResourceManager resourceManager);
	
	String getDescription();
	int getExpertLevel();
	String getShortDescription();

	IConfigurationModule[] getSubModules();

	IConfigurationItem[] getItems();

	VerificationResult verify();
}
