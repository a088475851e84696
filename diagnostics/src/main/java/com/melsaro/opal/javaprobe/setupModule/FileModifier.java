package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.resource.ResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Modifies the Application Server scripts that are used to start and stop processes.
 * Adds Probe options to the script and injects the correct commands into the
 * scripts.
 */
public abstract class FileModifier {
    protected IResourceManager resourceManager = null;
    File fileToModify;    // script file to modify
    String relativePath;   // the relative path from start dir
    String diagHome = null;

    /**
     * Default pattern meant to match no script line; subclasses replace it with a real anchor.
     */
    String patternToLookFor = "Never+ever-to_match-anything %#813fh!g";
    static final String STACKATO_FLAG = "Stackato";
    boolean isStackato;

    public FileModifier(File fileToModify,
                        File startRelativePathFrom,
                        IResourceManager resourceManager) {
        this.fileToModify = fileToModify;
        // Assumes fileToModify's path begins with startRelativePathFrom's path; the remainder,
        // e.g. "/bin/run.sh" from "/opt/jboss/bin/run.sh" and "/opt/jboss", is shown on the
        // console.
        this.relativePath = this.fileToModify.getPath().substring(
                startRelativePathFrom.getPath().length());

        this.resourceManager = resourceManager;
        // With no resource manager given, one is built from the JVM's user.language and
        // user.country, defaulting to en_US.
        if (resourceManager == null) {
            String currentLocale = System.getProperty("user.language", "en");
            String currentCountry = System.getProperty("user.country", "US");
            this.resourceManager =
                    ResourceManager.getResourceManager("com.melsaro.opal.javaprobe.setupModule.resource",
                            "Resource", new Locale(currentLocale, currentCountry));
        }
        // Stackato mode turns on from either the system property or the STACKATO_APP_ROOT
        // environment variable.
        isStackato = System.getProperty(STACKATO_FLAG, "false").equalsIgnoreCase("true");
        if (!isStackato) {
            String stackatoAppRoot = System.getenv("STACKATO_APP_ROOT");
            if (stackatoAppRoot != null) {
                isStackato = true;
            }
        }
    }

    /**
     * Modifies the script file such that the probe is instrumented to the
     * target Java processes.
     * @return Returns true if the script file was successfully modified;
     *         false otherwise
     */
    public abstract boolean modifyFile();

    /**
     * Inserts instrumentation lines into script file
     * @return Returns true if instrumentation successfully inserted
     */
    public abstract boolean insertInstrumentation();

    public abstract ArrayList<String> getInstrumentationLines();

    public void setDiagHome(String diagHome) {
        this.diagHome = diagHome;
    }

    /**
     * Backup the original file before make any changes
     */
    public void backupFile() {
        String backupFileName;
        FilenameFilterEx filter = new FilenameFilterEx();
        // Lists earlier backups made today of this script; a null result, when the directory
        // cannot be read, is handled like no backups.
        String[] existingBackupFiles = fileToModify.getParentFile().list(filter);

        // Get a unique name for the file
        if (null != existingBackupFiles &&
                0 != existingBackupFiles.length) {
            // The next number is one past the highest numeric suffix found; the first backup has
            // no number, so the second becomes _1, e.g. "HPbackup_2024_01_31_run_1.sh" after which
            // comes _2.
            int maxOrder = 1;
            for (String backupName : existingBackupFiles) {
                int lastPeriod = backupName.lastIndexOf('.');
                int lastUnderscore = backupName.lastIndexOf('_');
                try {
                    Integer currentOrder = Integer.valueOf(
                            backupName.substring(lastUnderscore + 1, lastPeriod));
                    if (currentOrder >= maxOrder) {
                        maxOrder = currentOrder + 1;
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
                    // Don't handle this exception
                }
            }
            backupFileName = filter.getBackupPrefix() +
                    filter.getFileNameNoExtension() + "_" +
                    maxOrder + "." +
                    filter.getFileExtension();
        } else {
            backupFileName = filter.getBackupPrefix() + fileToModify.getName();
        }

        // The backup sits next to the script in the same directory.
        writeToFile(new File(fileToModify.getParent() + File.separator + backupFileName));
    }

    public abstract boolean isFileModified();

    /**
     * @param out file to write the contents to
     * @return Returns true if the write operation was successful
     */
    protected abstract boolean writeToFile(File out);

    /**
     * Returns true only when the script carries no instrumentation; otherwise it logs that probe
     * options would be overwritten and returns false without removing anything.
     */
    public boolean removeInstrumentation() {
        if (! isFileModified()) {
            return true;
        }

        SetupUtilities.logMessage(resourceManager.getString("auto.deploy.module.name"),
                                      resourceManager.getFormattedString("auto.deploy.overwrite.probe.options",
                                              new String[]{fileToModify.toString()}));
        return false;
    }

    class FilenameFilterEx implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            // Matches on today's date prefix plus the base name, so backups from earlier days do
            // not affect numbering and names sharing the prefix are also counted.
            String baseFileName = getBackupPrefix() + getFileNameNoExtension();
            return name.startsWith(baseFileName);
        }

        public String getBackupPrefix() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
            return "HPbackup_" + sdf.format(new Date()) + "_";
        }

        public String getFileNameNoExtension() {
            String filename = fileToModify.getName();
            int lastPeriod = filename.lastIndexOf('.');
            if (lastPeriod == -1) {
                // no file extension found
                return filename;
            }
            return filename.substring(0, lastPeriod);
        }

        //it returns the extension of the appServer script file
        public String getFileExtension() {
             String filename = fileToModify.getName();
             int lastPeriod = filename.lastIndexOf('.');
             // A script without extension gives "", so numbered backups end with a trailing
             // period.
             if(lastPeriod == -1) return "";
             return filename.substring(lastPeriod + 1);
        }
    }
}
