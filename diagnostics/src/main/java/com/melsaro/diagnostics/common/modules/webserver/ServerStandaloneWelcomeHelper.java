/*
 * Supplies the server variant of the welcome page text: a null header, resource keys with a
 * .server suffix, and a footer that links to the license page using the license engine's
 * registration text. The footer is built only when the license engine reports the license as user
 * visible or licensed. Otherwise null is returned and StandaloneWelcome shows a non-breaking
 * space.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.modules.license.LicenseEngine;

public class ServerStandaloneWelcomeHelper implements StandaloneWelcome.Helper
{
	private final LicenseEngine licenseEngine;

	public ServerStandaloneWelcomeHelper(LicenseEngine licenseEngine)
	{
		this.licenseEngine = licenseEngine;
	}
	
	// ----------------------------------------
	// StandaloneWelcome.Helper Methods
	// ----------------------------------------
	public synchronized String getHeaderText(String languages)
	{
		return null;
	}

	public synchronized String getFooterText(String languages)
	{
		String retVal = null;
		if(showInformation())
		{
			String registrationText = licenseEngine.getRegistrationText(languages);
			retVal = "<a href='license' class='footer_link'>" + registrationText + "</a>";
		}

		return retVal;
	}
	
	public String getResourceKeyForComponent(String baseKey)
	{
		return baseKey+".server";
	}

	public String getNonL10NStringForComponentName()
	{
		return "Server";
	}

	/**
	 * @return <code>true</code> if this license is user visible or licensed, false if it should not be shown
	 */
	private boolean showInformation()
	{
		return licenseEngine.isUserVisible() || licenseEngine.isLicensed();
	}
}
