/*
 * Builds the probe's welcome page footer: a name plate, then optional registration and mediator
 * communication lines whose status values come in through the two setters. Each status enum holds
 * a key suffix that is appended to a fixed resource prefix to look up a localized status word.
 * That word is then inserted into a formatted message. A status left at NONE, the starting value,
 * adds nothing to the footer, the header is always null, and resource keys get a probe suffix.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

public class ProbeStandaloneWelcomeHelper implements StandaloneWelcome.Helper
{
	/**
	 * Registration states. Each key is a resource name suffix: toString() gives the bare suffix,
	 * while toString(IResourceManager) gives the localized text, e.g. OK looks up
	 * registration.status_ok.
	 */
	public enum RegStatus
	{
		NO_URL("_no_url"),
		NO_REG("_no_registration"),
		DISABLED("_disabled"),
		OK("_ok"),
		NONE("_none");
		
		private final String key;
		private RegStatus(String key)
		{
			this.key = key;
		}
		@Override
		public String toString()
		{
			return key;
		}
		public String toString(IResourceManager resourceManager)
		{
			return resourceManager.getString("registration.status" + key);
		}
	}
	
	/**
	 * Mediator communication states, using the same suffix scheme, e.g. CONNECTION_REFUSED looks
	 * up communication.status_no_conn.
	 */
	public enum CommStatus
	{
		OK("_ok"),
		CONNECTION_REFUSED("_no_conn"),
		IO_EXCEPTION("_io_exc"),
		INTERRUPTED_IO("_io_int"),
		INTERNAL_ERROR("_error"),
		NONE("_none");
		
		private final String key;
		private CommStatus(String key)
		{
			this.key = key;
		}
		@Override
		public String toString()
		{
			return key;
		}
		public String toString(IResourceManager resourceManager)
		{
			return resourceManager.getString("communication.status" + key);
		}		
	}
	
	/**
	 * Both fields start at NONE, which the footer treats as nothing to report. A footer built
	 * before either setter is called therefore holds only the name plate.
	 */
	private RegStatus probeRegistrationStatus = RegStatus.NONE;
	private CommStatus mediatorCommunicationStatus = CommStatus.NONE;

	public ProbeStandaloneWelcomeHelper()
	{
	}

	// ----------------------------------------
	// StandaloneWelcome.Helper Methods
	// ----------------------------------------
	public synchronized String getHeaderText(String languages)
	{
		// Returning null leaves the header to the non-breaking-space fallback in
		// StandaloneWelcome.
		return null;
	}

	public synchronized String getFooterText(String languages)
	{				
		// The resource manager is chosen on each call from the languages argument, so the same
		// helper can render the footer in different languages.
		IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, languages);
		StringBuilder footer = new StringBuilder();

		footer.append(HtmlHelper.getNamePlate());
		footer.append(getProbeRegistrationMessage(resourceManager));
		footer.append(getMediatorCommunicationMessage(resourceManager));

		return footer.toString();
	}
	
	public String getResourceKeyForComponent(String baseKey)
	{
		// For example, standalone.welcomepage.title becomes standalone.welcomepage.title.probe.
		return baseKey+".probe";
	}

	public String getNonL10NStringForComponentName()
	{
		return "Java Agent";
	}

	/**
	 * @param resourceManager
	 * @return probe registration status info HTML
	 */
	private String getProbeRegistrationMessage(IResourceManager resourceManager)
	{
		if(probeRegistrationStatus != RegStatus.NONE){
			String status = probeRegistrationStatus.toString(resourceManager);
			// The localized status word becomes argument 0 of the probe.registration.status
			// message, and the leading <br> puts it on its own line below the name plate.
			return "<br>" + resourceManager.getFormattedString("probe.registration.status", new String[]{status});
		}
		
		return "";
	}
	
	/**
	 * @param resourceManager
	 * @return mediator communication status info HTML
	 */
	private String getMediatorCommunicationMessage(IResourceManager resourceManager)
	{
		if(mediatorCommunicationStatus != CommStatus.NONE){
			String status = mediatorCommunicationStatus.toString(resourceManager);
			// Same pattern as the registration line; with both statuses set, the footer is name
			// plate, registration line, then communication line.
			return "<br>" + resourceManager.getFormattedString("mediator.communication.status", new String[]{status});
		}
		return "";
	}
	
	public void setRegStatus(RegStatus status)
	{
		probeRegistrationStatus = status;
	}
	
	public void setCommStatus(CommStatus status)
	{
		mediatorCommunicationStatus = status;
	}

}
