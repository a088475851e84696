package com.hpe.javaprobe.encrypt;

/**
 * Stand-in for the agent maker's password encryption library (com.hpe.javaprobe.encrypt), which
 * no public registry serves: where the key files of a properties file live.
 */
public class PropertyEncryptionImpl {

    /** Folder, beside the properties file, that holds the key files. */
    public static final String KEY = "keys";
}
