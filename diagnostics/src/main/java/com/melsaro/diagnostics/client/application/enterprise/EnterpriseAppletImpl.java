/*
 * Runs the enterprise client inside an applet, using the same EnterpriseApplication with the
 * session registered by the base class. After the base class opens the view, openView copies
 * applet parameters into the default solution's startup parameters. The applet's code base serves
 * as the base URL, and the class acts as its own ExternalEnvironment.
 */
package com.melsaro.diagnostics.client.application.enterprise;

import com.melsaro.diagnostics.client.application.AppletAppImpl;
import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.net.bac.DrillParameterCollector;

import java.net.URL;
import java.util.HashMap;

import javax.swing.JApplet;

public class EnterpriseAppletImpl extends AppletAppImpl implements ExternalEnvironment {
    public EnterpriseAppletImpl(JApplet applet) {
        super(applet);
    }

    protected Application createApplication() {
        final Application application = new EnterpriseApplication();
        registerSessionWithApplication(application);
        return application;
    }

    /**
     * Renames applet parameters: run_id becomes runId, time_frame timeFrame and transaction_name
     * txnName; a missing parameter is stored as null. When flavor is missing, blank or the literal
     * "null", the registered session's integrating application type is used instead. The
     * collector's values are added last and replace matching keys.
     */
    protected void openView() {
        super.openView();

        HashMap startupArgs = new HashMap();
        startupArgs.put("group_by", applet.getParameter("group_by"));
        startupArgs.put("runId", applet.getParameter("run_id"));
        startupArgs.put("timeFrame", applet.getParameter("time_frame"));
        startupArgs.put("txnName", applet.getParameter("transaction_name"));
        String flavor = applet.getParameter("flavor");
        if ((null == flavor) || (0 == flavor.trim().length()) || "null".equals(flavor)) {
            SessionData session = (SessionData) application.getComponentInstance(SessionDataWrapper.class);
            startupArgs.put("flavor", session.getIntegratingApplication().toString());
        }
        else {
            startupArgs.put("flavor", applet.getParameter("flavor"));
        }

        DrillParameterCollector collector = DrillParameterCollector.getAppletCollector(applet);
        startupArgs.putAll(collector.collect());

        ApplicationNavigator appNavigator = getApplicationNavigator();
        Solution solution = appNavigator.getDefaultSolution();
		solution.setParameters(startupArgs);
    }

    protected URL getBaseURL() {
        return applet.getCodeBase();
    }

}
