package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.bootstrap.InstallUtil;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Properties kept in a file (the principal file), read with load() and written with save().
 * A value is looked up first in the online configuration, then in the overrides file
 * (<code>-Doverrides=&lt;file&gt;</code> or <code>etc/overrides/&lt;diag.config.override&gt;.settings</code>),
 * then in the onboard file (<code>etc/app-pulse-agent.properties</code>), and last in the
 * principal file.  save() writes only the principal file's own entries.
 */
public class DiagProperties extends PropertiesUtil {

    /** the file these properties are loaded from and saved to */
    protected File principalFile;

    /** the overrides file, or null when none is configured */
    protected File overridesFile;

    /** the entries of the overrides file */
    protected Properties overrideProperties;

    /** the onboard file, or null when there is none */
    protected File onboardFile;

    /** the entries of the onboard file */
    protected Properties onboardProperties;

    protected OnlineConfiguration onlineConfiguration;

    public DiagProperties(File propertiesFile) {
        this(propertiesFile, LoggerManager.getLogFactory(), NO_LISTENER);
    }

    public DiagProperties(File propertiesFile, Logger logger) {
        super(logger, NO_LISTENER);
        init(propertiesFile);
    }

    public DiagProperties(File propertiesFile, LogFactory logFactory, NonDefaultListener logNonDefault) {
        super(logFactory, logNonDefault);
        init(propertiesFile);
    }

    private void init(File propertiesFile) {
        principalFile = propertiesFile;
        overridesFile = InstallUtil.getEtcOverridesFile();
        overrideProperties = createProperties();
        onboardFile = InstallUtil.getOnboardFile();
        onboardProperties = createProperties();
        onlineConfiguration = OnlineConfiguration.getOnlineConfiguration();
        // the resolvers set up by the super constructor could not see the files yet
        setResolvers();
    }

    /**
     * Own entries are consulted last, after the online configuration, the overrides and the
     * onboard entries.
     */
    protected void setResolvers() {
        super.setResolvers();
        if (onlineConfiguration != null) {
            resolvingChain = new CompositeResolver(new IResolver[] {
                    new PropertiesResolver(onlineConfiguration.getProperties()),
                    new PropertiesResolver(overrideProperties),
                    new PropertiesResolver(onboardProperties),
                    resolvingChain });
        }
    }

    /**
     * Reads the principal file into these properties (keeping entries it does not name) and
     * reads the overrides and onboard files.
     *
     * @throws IOException if the principal file cannot be read.
     */
    public void load() throws IOException {
        FileInputStream in = new FileInputStream(principalFile);
        try {
            _props.load(in);
        } finally {
            in.close();
        }
        scanPropertiesForReloads(0L, overridesFile, overrideProperties);
        scanPropertiesForReloads(0L, onboardFile, onboardProperties);
    }

    /**
     * Writes the principal file's own entries back to it.
     */
    public void save() throws IOException {
        FileOutputStream out = new FileOutputStream(principalFile);
        try {
            store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * @return the full path of the principal file.
     */
    public String getPropertiesFileName() {
        return principalFile.getAbsolutePath();
    }

    /**
     * @return the name of the principal file without its directory, e.g. "common.properties".
     */
    public String getPropertiesShortFileName() {
        return principalFile.getName();
    }

    /**
     * Reloads properties from file if the file was modified after timestamp.
     *
     * @return the file's modification time, or 0 if there is no such file.
     */
    protected long scanPropertiesForReloads(long timestamp, File file, Properties properties) {
        if (file == null) {
            return 0L;
        }
        long lastModified = file.lastModified();
        if (lastModified > timestamp) {
            Properties newProperties = createProperties();
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    newProperties.load(in);
                } finally {
                    in.close();
                }
                synchronized (properties) {
                    properties.clear();
                    properties.putAll(newProperties);
                }
            } catch (IOException ioe) {
                logger.warning("Unable to read properties file " + file, ioe);
            }
        }
        return lastModified;
    }

    /**
     * Looks values up in a Properties table.
     */
    private static class PropertiesResolver implements IResolver {
        private final Properties properties;

        PropertiesResolver(Properties properties) {
            this.properties = properties;
        }

        public String getValue(String property) {
            return properties.getProperty(property);
        }

        public void getValuesForPrefix(String prefix, Properties matchingProps) {
            synchronized (properties) {
                Enumeration keys = properties.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    if (key.startsWith(prefix))
                        matchingProps.put(key.substring(prefix.length()), properties.get(key));
                }
            }
        }
    }
}
