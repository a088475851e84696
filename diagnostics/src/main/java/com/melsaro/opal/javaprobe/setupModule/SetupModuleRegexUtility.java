/*
 * Tests whether an expression matches some content by loading common.jar from the agent lib
 * directory and calling ExpressionList.testExpressionList through reflection. The Boolean it
 * returns is passed back. Any exception is printed, appended to errorMessage, and yields false.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.io.File;
import java.net.URLClassLoader;

public class SetupModuleRegexUtility {
    public static boolean testRegex(String theExpression, String theContent, StringBuffer errorMessage)
    {
        boolean status = false;
        
        String launchClass = "com.melsaro.diagnostics.common.util.ExpressionList";
        String launchMethod = "testExpressionList";
        
        try
        {
          // SetupModuleLocations.diagnosticsAgentLib must already be set. The cast needs the
          // system class loader to be a URLClassLoader; otherwise the ClassCastException is caught
          // below and false is returned.
          SetupUtilities.addFileToCP(SetupModuleLocations.diagnosticsAgentLib + File.separator + "common.jar", (URLClassLoader)ClassLoader.getSystemClassLoader());

					Object myObject  = SetupUtilities.executeLaunchClassThrowsExceptionReturnVal (true, launchClass, launchMethod, new Class[]{theExpression.getClass(), theContent.getClass()}, new Object[]{theExpression, theContent});
					return ((Boolean)myObject).booleanValue();          
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage.append("Error: " + e.toString() + " Full: " + SetupUtilities.getStackTrace(e));
        }
        return status;
    }   
}
