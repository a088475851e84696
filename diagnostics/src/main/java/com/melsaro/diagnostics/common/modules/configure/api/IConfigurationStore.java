package com.melsaro.diagnostics.common.modules.configure.api;

/**
 * Typed lookups against configuration, each returning the caller's default when the key is absent.
 */
public interface IConfigurationStore {
    /** Get a property from the configuration
     * @param key the configuration key to retrieve
     * @param defaultIfNotSpecifiedInConfiguration value if this key is not specified
     * @return the found or supplied value
     */
        String getProperty( String key, String defaultIfNotSpecifiedInConfiguration );

    /** Get a property from the configuration
     * @param key the configuration key to retrieve
     * @param defaultIfNotSpecifiedInConfiguration value if this key is not specified
     * @return the found or supplied value
     */
        boolean getProperty( String key, boolean defaultIfNotSpecifiedInConfiguration );

    /** Get a property from the configuration
     * @param key the configuration key to retrieve
     * @param defaultIfNotSpecifiedInConfiguration value if this key is not specified
     * @return the found or supplied value
     */
        double getProperty( String key, double defaultIfNotSpecifiedInConfiguration );

    /** Get a property from the configuration
     * @param key the configuration key to retrieve
     * @param defaultIfNotSpecifiedInConfiguration value if this key is not specified
     * @return the found or supplied value
     */
        int getProperty( String key, int defaultIfNotSpecifiedInConfiguration );

    /** Get a property from the configuration
     * @param key the configuration key to retrieve
     * @param defaultIfNotSpecifiedInConfiguration value if this key is not specified
     * @return the found or supplied value
     */
        long getProperty( String key, long defaultIfNotSpecifiedInConfiguration );

    /** Get a property from the configuration as a list of values
     * @param key the configuration key to retrieve
     * @param defaultIfNotSpecifiedInConfiguration values if this key is not specified
     * @return the found or supplied value array
     */
        String[] getPropertyList( String key, String[] defaultIfNotSpecifiedInConfiguration );

    /** Get a property from the configuration after resolving any embedded configuration references
     * @param key the configuration key to retrieve
     * @param defaultIfNotSpecifiedInConfiguration value if this key is not specified
     * @return the found or supplied value
     */
    String getResolvedProperty( String key, String defaultIfNotSpecifiedInConfiguration );

    /** Get a property from the configuration after resolving any embedded configuration references
     * @param key the configuration key to retrieve
     * @param defaultIfNotSpecifiedInConfiguration value if this key is not specified
     * @return the found or supplied value
     */
    boolean getResolvedProperty( String key, boolean defaultIfNotSpecifiedInConfiguration );

}
