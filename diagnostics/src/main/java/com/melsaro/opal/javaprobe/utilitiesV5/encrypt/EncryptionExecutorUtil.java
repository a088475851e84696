/*
 * Reads a user and a password from the command line and finds the onboarding properties file in
 * the etc directory that sits one level above the directory holding this class's code source. It
 * sets proxy.user to the user and proxy.password to an encrypted form of the password.
 * SetupUtilities loads the file, changes it in memory and writes it back, in that order, and the
 * user and encrypted value are then printed. Any failure prints a message and ends the process
 * with status -1.
 */
package com.melsaro.opal.javaprobe.utilitiesV5.encrypt;

import com.hpe.javaprobe.encrypt.EncryptionUtil;
import com.melsaro.opal.javaprobe.setupModule.SetupModule;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.io.File;
import java.net.URLDecoder;
import java.util.LinkedHashSet;
import java.util.Set;

/** Command line entry point that writes the given proxy user and the encrypted proxy password
 *  into the probe onboarding properties file located in the "etc" directory of the installation.
 */
public class EncryptionExecutorUtil {

    public static final String KEY_FILE_NAME = "proxy.key";
    private static final String USER_PROP = "proxy.user";
    private static final String PASSWORD_PROP = "proxy.password";

    private static final String ETC = "etc";

    private static String user = "";
    private static String password = "";

    private static String filePath = null;

    /**
	 * main hook
	 * 
	 * @param args
	 *            user password
	 */
    public static void main(String[] args){
        try {
            // At least two arguments are needed, and any beyond the second are ignored.
            if (args == null || args.length <= 1) {
                System.err.println("Missing parameters. Expected parameters: <user> <password>");
                System.exit(-1);
            }
            user = args[0];
            password = args[1];


            // get the JavaProbe directory
            filePath = new File(EncryptionExecutorUtil.class.getProtectionDomain().getCodeSource().getLocation().getFile())
                    .getParentFile().getParent() + File.separator + ETC + File.separator + SetupModule.DIAG_PROBE_ONBOARD_PROP_FILE;

            // The code source location is URL-encoded (a space shows as %20), so the path is
            // decoded before the existence check, while the messages print the undecoded filePath.
            // For a class loaded from <install>/lib/x.jar the path becomes <install>/etc/ plus the
            // properties file name.
            File confFile = new File(URLDecoder.decode(filePath,"utf-8"));
            if(!confFile.exists())
            {
                System.err.println("Properties file not found :" + filePath);
                System.exit(-1);
            }

            // The file must be loaded before the modify calls below, which name it only by its
            // file name.
            SetupUtilities.loadPropertyFile(confFile.getParent() + File.separator,confFile.getName());
            Set<String> credSet = encryptPasswordInPropertiesFile(confFile,user,password);

            SetupUtilities.writeModifiedPropertyFileText(true,confFile.getName());
            if (credSet != null) {
                System.out.println("The file: " + filePath + " was updated with the following " +
                        "credentials:");
                for (String s : credSet) {
                    System.out.println(s);
                }
            }
        } catch (Exception e) {
            System.err.println("Error on encrypt: " + e);
            System.exit(-1);
        }

    }

    private static Set<String> encryptPasswordInPropertiesFile(File propFile, String key,
                                                           String initStringValue) throws Exception {

        SetupUtilities.modifyLoadedPropertyFileText(
                propFile.getName(), USER_PROP, key);
        // This runs after proxy.user is set and is passed the user, the plain password and the
        // proxy.key name; its result is the value stored as proxy.password.
        String password = EncryptionUtil.encrypt(propFile, key, initStringValue, KEY_FILE_NAME);
        SetupUtilities.modifyLoadedPropertyFileText(
                propFile.getName(), PASSWORD_PROP, password);

        // The LinkedHashSet prints the user before the encrypted value, and if the two strings
        // were equal only one line would be printed.
        Set credSet = new LinkedHashSet();

        credSet.add(key);
        credSet.add(password);

        return credSet;
    }

}
