/*
 * Describes a probe component: it passes "probe", an id and a version to ComponentInfo, keeps the
 * process id and a later-recorded profile, and renders all four through a localized template.
 */
package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.util.Locale;

public class ProbeComponentInfo extends ComponentInfo
{
	private final int processId;
	/**
	 * Stays 0 until recordEffectiveProfile is called, so getText shows 0 before then.
	 */
	private short runningProfile;

	protected ProbeComponentInfo(String componentId, String componentVersion,
										int pid)
	{
		super("probe", componentId,
				componentVersion);

		this.processId = pid;
	}

	public void recordEffectiveProfile(short profile)
	{
		this.runningProfile = profile;
	}

	public String getText(Locale locale)
	{
		IResourceManager resourceManager =
				ResourceManager.getResourceManager(ResourceManagerKey.class,
							locale);
		// The template key ends with the inherited resourceSuffix; its arguments are id, version,
		// pid and profile, in that order.
		return resourceManager.getFormattedString(
									"html.component_info." + this.resourceSuffix,
									new String[]
									{
										this.componentId,
										this.componentVersion,
										Integer.toString(this.processId),
										Short.toString(this.runningProfile),
									});
	}

	public static ProbeComponentInfo createProbeInfo(String probeId,
										String probeVersion, int pid)
	{
		return new ProbeComponentInfo(probeId, probeVersion, pid);
	}
}
